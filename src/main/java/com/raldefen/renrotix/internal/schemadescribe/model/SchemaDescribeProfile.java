package com.raldefen.renrotix.internal.schemadescribe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.UILabelProvider;

/**
 * A saved describe configuration: which objects and fields to describe (categories plus comma
 * separated wildcard patterns; blank field patterns match all) and which sheets to output.
 */
public class SchemaDescribeProfile implements UILabelProvider {
  public String name;

  public boolean includeDataObjects = true;
  public boolean includeMetadataObjects = false;
  public boolean includeOtherObjects = false;
  public String includeObjectNames = "*";

  public boolean includeCustomFields = true;
  public boolean includeStandardFields = true;
  public boolean includeSystemFields = true;
  public boolean includePackagedAppsFields = false;
  public boolean includeChildFields = false;
  public String includeFieldNames;
  public String includeFieldTypes;

  public boolean outputObjects = true;
  public boolean outputFields = true;
  public boolean outputPicklistValues = true;
  public boolean outputPvByRecordTypes = false;
  public boolean outputRecordTypes = false;
  public boolean outputValRules = false;

  public boolean exportFieldsInSingleSheet = true;
  public boolean exportPicklistValuesInSingleSheet = true;

  /**
   * For example "Sales Objects (Objects: Account, Opportunity)".
   */
  @JsonIgnore
  public String getInfo() {
    return name + " (Objects: " + (includeObjectNames == null ? "" : includeObjectNames) + ")";
  }

  @Override
  public String getUILabel() {
    return name;
  }
}
