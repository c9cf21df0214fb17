/*
 * Defines the column sets for schema describe output as static lists of DescribeField, one list
 * per kind of row: org overview, objects, fields, picklist values, picklist values by record type,
 * record types and validation rules. Four factory methods pair a key and a label with a
 * DatatableColType, so each list gives every column's key, heading and type in one place. The
 * lists are public, static and not final, so any code can reassign one and every later reader sees
 * the new list.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;

import java.util.List;

public class DescribeFields {
  /**
   * Each factory only fixes the column type; name and label pass through unchanged, so
   * integer("totalFields", "Total Fields") yields a field with that key, that label and type int_.
   */
  public static DescribeField integer(String name, String label) {
    return new DescribeField(name, label, DatatableColType.int_);
  }

  /**
   * Boolean columns map to DatatableColType.boolean_.
   */
  public static DescribeField bool(String name, String label) {
    return new DescribeField(name, label, DatatableColType.boolean_);
  }

  /**
   * Text columns map to DatatableColType.text, the type used for most keys below, including ids,
   * names, namespaces and descriptions.
   */
  public static DescribeField string(String name, String label) {
    return new DescribeField(name, label, DatatableColType.text);
  }

  /**
   * Date-time columns map to DatatableColType.datetime, used for generatedAt and for the created
   * and last-modified dates in the other lists.
   */
  public static DescribeField datetime(String name, String label) {
    return new DescribeField(name, label, DatatableColType.datetime);
  }

  /**
   * Columns for the overview: the org name, the user name and when the describe was generated, the
   * last typed as datetime rather than text.
   */
  public static List<DescribeField> overviewFields = Dtils.listOf(
    string("orgName", "Org Name"),
    string("userName", "User Name"),
    datetime("generatedAt", "Generated At"));

  /**
   * Columns for one row per object: text identity and sharing settings, then boolean capability
   * flags, then hasX flags named after standard fields such as Id and SystemModstamp, then integer
   * counts of fields and record types, then id and audit columns. Record Count is typed as text,
   * while the counts that follow it are integers.
   */
  public static List<DescribeField> objectFields = Dtils.listOf(
    string("name", "Name"),
    string("label", "Label"),
    string("namespace", "Namespace"),
    string("category", "Category"),
    string("crud", "CRUD"),
    string("description", "Description"),
    string("recordCount", "Record Count"),
    string("pluralLabel", "Plural Label"),
    string("keyPrefix", "Key Prefix"),
    string("masterLabel", "Master Label"),
    string("internalSharingModel", "Internal Sharing Model"),
    string("externalSharingModel", "External Sharing Model"),
    bool("activateable", "Activateable"),
    bool("autoActivityCaptureEnabled", "Auto Activity Capture Enabled"),
    bool("compactLayoutable", "Compact Layoutable"),
    bool("customizable", "Customizable"),
    bool("deletable", "Deletable"),
    bool("everCreatable", "Ever Creatable"),
    bool("everDeletable", "Ever Deletable"),
    bool("everUpdatable", "Ever Updatable"),
    bool("feedEnabled", "Feed Enabled"),
    bool("hasSubtypes", "Has Subtypes"),
    bool("isSubtype", "Is Subtype"),
    bool("layoutable", "Layoutable"),
    bool("listviewable", "Listviewable"),
    bool("lookupLayoutable", "Lookup Layoutable"),
    bool("mergeable", "Mergeable"),
    bool("mruEnabled", "MRU Enabled"),
    bool("processEnabled", "Process Enabled"),
    bool("queryable", "Queryable"),
    bool("replicateable", "Replicateable"),
    bool("retrieveable", "Retrieveable"),
    bool("searchable", "Searchable"),
    bool("searchLayoutable", "Search Layoutable"),
    bool("triggerable", "Triggerable"),
    bool("undeletable", "Undeletable"),
    bool("updateable", "Updateable"),
    bool("workflowEnabled", "Workflow Enabled"),
    bool("hasId", "Has Id"),
    bool("hasName", "Has Name"),
    bool("hasIsDeleted", "Has IsDeleted"),
    bool("hasCreatedBy", "Has CreatedBy"),
    bool("hasCreatedDate", "Has CreatedDate"),
    bool("hasLastModifiedBy", "Has LastModifiedBy"),
    bool("hasLastModifiedDate", "Has LastModifiedDate"),
    bool("hasSystemModstamp", "Has SystemModstamp"),
    integer("totalFields", "Total Fields"),
    integer("standardFields", "Standard Fields"),
    integer("customFields", "Custom Fields"),
    integer("parentFields", "Parent Fields"),
    integer("childFields", "Child Fields"),
    integer("recordTypes", "Record Types"),
    string("id", "Id"),
    string("createdById", "Created By Id"),
    string("createdByName", "Created By Name"),
    datetime("createdDate", "Created Date"),
    string("lastModifiedById", "Last Modified By Id"),
    string("lastModifiedByName", "Last Modified By Name"),
    datetime("lastModifiedDate", "Last Modified Date"));

  //Field attributes
  public static List<DescribeField> fieldFields = Dtils.listOf(
    string("object", "Object"),
    string("name", "Name"),
    string("label", "Label"),
    string("namespace", "Namespace"),
    string("typeExtended", "Type (Extended)"),
    string("type", "Type"),
    integer("length", "Length"),
    integer("precision", "Precision"),
    integer("scale", "Scale"),
    bool("required", "Required"),
    integer("picklistValues", "Picklist Values"),
    string("crud", "CRUD"),
    bool("Custom", "Custom"),
    string("description", "Description"),
    string("helptext", "Helptext"),
    string("formula", "Formula"),
    bool("defaultedOnCreate", "Defaulted on Create"),
    string("defaultValue", "Default Value"),
    string("defaultValueFormula", "Default Value Formula"),
    bool("dependentPicklist", "Dependent Picklist"),
    string("compoundFieldName", "Compound Field Name"),
    string("controllingField", "Controlling Field"),
    string("mask", "Mask"),
    string("maskType", "Mask Type"),
    string("relationshipName", "Parent Field Name"),
    integer("relationshipOrder", "Relationship Order"),
    string("referenceTargetField", "Reference Target Field"),
    string("summaryOperation", "Summary Operation"),
    string("summaryForeignKey", "Summary Foreign Key"),
    string("summarizedField", "Summarized Field"),
    string("lookupFilterInfo", "Lookup Filter"),
    bool("autoNumber", "Auto Number"),
    bool("createable", "Createable"),
    bool("displayLocationInDecimal", "Display Location in Decimal"),
    bool("encrypted", "Encrypted"),
    bool("externalId", "External Id"),
    bool("fieldHistoryTracked", "Field History Tracked"),
    bool("filterable", "Filterable"),
    bool("groupable", "Groupable"),
    bool("highScaleNumber", "High Scale Number"),
    bool("htmlFormatted", "Html Formatted"),
    bool("idLookup", "Id Lookup"),
    bool("indexed", "Indexed"),
    bool("listFilterable", "List Filterable"),
    bool("listSortable", "List Sortable"),
    bool("listVisible", "List Visible"),
    bool("nameField", "Name Field"),
    bool("namePointing", "Name Pointing"),
    bool("polymorphicForeignKey", "Polymorphic Foreign Key"),
    bool("permissionable", "Permissionable"),
    bool("queryByDistance", "Query by Distance"),
    bool("restrictedDelete", "Restricted Delete"),
    bool("restrictedPicklist", "Restricted Picklist"),
    bool("searchPrefilterable", "Search Prefilterable"),
    bool("sortable", "Sortable"),
    bool("unique", "Unique"),
    bool("updateable", "Updateable"),
    bool("aggregatable", "Aggregatable"),
    bool("calculated", "Calculated"),
    bool("cascadeDelete", "Cascade Delete"),
    bool("caseSensitive", "Case Sensitive"),
    bool("compactLayoutable", "Compact Layoutable"),
    bool("workflowFilterable", "Workflow Filterable"),
    bool("writeRequiresMasterRead", "Write Requires Master Read"),
    string("id", "Id"),
    string("createdById", "Created By Id"),
    string("createdByName", "Created By Name"),
    datetime("createdDate", "Created Date"),
    string("lastModifiedById", "Last Modified By Id"),
    string("lastModifiedByName", "Last Modified By Name"),
    datetime("lastModifiedDate", "Last Modified Date")
  );

  /**
   * Columns for one row per picklist value: its object and field, the field's label, the value,
   * whether it is active or the default, its integer order and its controlling values as text. The
   * key default is a Java keyword, but here it is only a string, so it is accepted.
   */
  public static List<DescribeField> pvFields = Dtils.listOf(
    string("object", "Object"),
    string("field", "Field"),
    string("fieldLabel", "Field Label"),
    string("value", "Value"),
    bool("active", "Active"),
    bool("default", "Default"),
    integer("order", "Order"),
    string("controllingValues", "Controlling Values")
  );

  /**
   * Columns for picklist values by record type: all four are text and are keyed by object, record
   * type name, field and value, so each row ties one value to one record type.
   */
  public static List<DescribeField> pvByRtFields = Dtils.listOf(
    string("object", "Object"),
    string("rtName", "Record Type"),
    string("field", "Field"),
    string("value", "Value")
  );

  /**
   * Columns for one row per record type. The labels read Modified Date and Modified by, while the
   * keys, such as lastModifiedDate, are the same as in objectFields.
   */
  public static List<DescribeField> rtFields = Dtils.listOf(
    string("object", "Object"),
    string("name", "Name"),
    string("description", "Description"),
    string("label", "Label"),
    string("id", "Id"),
    string("namespace", "Namespace"),
    datetime("createdDate", "Created Date"),
    string("createdById", "Created by Id"),
    string("createdByName", "Created by Name"),
    datetime("lastModifiedDate", "Modified Date"),
    string("lastModifiedById", "Modified by Id"),
    string("lastModifiedByName", "Modified by Name")
  );

  /**
   * Columns for one row per validation rule: object, name, active flag, description, error
   * condition, the field the error is shown on, and the message, then the same id and audit
   * columns as rtFields.
   */
  public static List<DescribeField> valRulesFields = Dtils.listOf(
    string("object", "Object"),
    string("name", "Name"),
    bool("active", "Active"),
    string("description", "Description"),
    string("errorCondition", "Error Condition"),
    string("errorDisplayField", "Error Display Field"),
    string("errorMessage", "Error Message"),
    string("id", "Id"),
    datetime("createdDate", "Created Date"),
    string("createdById", "Created by Id"),
    string("createdByName", "Created by Name"),
    datetime("lastModifiedDate", "Modified Date"),
    string("lastModifiedById", "Modified by Id"),
    string("lastModifiedByName", "Modified by Name")
  );
}
