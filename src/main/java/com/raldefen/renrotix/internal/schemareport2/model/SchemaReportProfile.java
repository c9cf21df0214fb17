/*
 * Options for one schema report: whether to include objects and fields, which columns each shows,
 * which kinds of field to cover, and whether to add picklist values. getUILabel returns name, so a
 * profile built with the no-argument constructor has a null label until name is set.
 */
package com.raldefen.renrotix.internal.schemareport2.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SchemaReportProfile implements UILabelProvider {
  /**
   * A new id is generated for each instance, including those made by the no-argument constructor.
   */
  public String        id = Utils.generateId();
  public String        name;
  private String       name2;
  public boolean       includeObjects = true;
  public List<String>  objectColumns = new ArrayList<>();
  public boolean       includeFields = true;
  public List<String>  fieldColumns = new ArrayList<>();
  
  public boolean       standardFields = true;
  public boolean       customFields = true;
  public boolean       systemFields = true;
  public boolean       orgLocalFields = true;
  /**
   * Unlike the four other field-kind flags, packaged app fields default to off.
   */
  public boolean       packagedAppsFields = false;
  public boolean       includePicklistValues = true;
  
  public SchemaReportProfile() {
  }
  
  public SchemaReportProfile(String name) {
    this.name = name;
  }
  
  @Override
  public String getUILabel() {
    return name;
  }
    
}
