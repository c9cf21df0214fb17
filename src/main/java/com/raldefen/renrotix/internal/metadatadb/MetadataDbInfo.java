/*
 * Declares the table layouts of the metadata database as MetadataDbObject values: one for
 * connections, one each for object details, object fields, child relationships and picklist
 * values, and one for metadata components. Each column pairs a Java property name with a column
 * name and a type, so one description drives both row building in MetadataDbService.saveEntities
 * and table creation in MetadtataDbDdlGen. Every table except conn starts with a conn column that
 * references conn(rid) and is marked to cascade deletes. Columns built with a null first argument
 * have no source property and are filled from the per-call common values instead. getInfo picks a
 * layout by a case-insensitive source class name.
 */
package com.raldefen.renrotix.internal.metadatadb;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

public class MetadataDbInfo {
  /**
   * Columns of the conn table, filled from each connection's config object with no common values.
   * In the DDL this table alone gets a varchar(50) rid key instead of an integer identity, and the
   * other tables' conn columns reference that key.
   */
  public static MetadataDbObject getConnInfo() {
    List<MetadataDbField> fields = Dtils.listOf(
              new MetadataDbField("orgType", FieldType.string)
             ,new MetadataDbField("name", FieldType.string)
             ,new MetadataDbField("username", FieldType.string)
             ,new MetadataDbField("version", FieldType.string)
             ,new MetadataDbField("readonly", FieldType.string)
             ,new MetadataDbField("authType", FieldType.string)
        );
        
        // Every getter builds new MetadataDbField instances on each call, so a layout changed by
        // one caller does not affect the next call.
        return new MetadataDbObject("conn", fields);
   }
  
  /**
   * Columns of the object table, one row per cached object description. The leading conn column
   * has a null property name, so saveEntities skips it and the value comes from the common values
   * map, which recreateDb fills with the connection name.
   */
  public static MetadataDbObject getObjectInfo() {
      // Column order here is the column order of the generated create table statement. description
      // and documentation get length 10000 to hold long text, while the other string columns keep
      // whatever length MetadataDbField gives by default.
      List<MetadataDbField> fields = Dtils.listOf(
                 new MetadataDbField(null, "conn", FieldType.string).setRefTable("conn").setDeleteCascades(true)
                ,new MetadataDbField("id", FieldType.string)
                ,new MetadataDbField("name", FieldType.string)
                ,new MetadataDbField("namespace", FieldType.string)
                ,new MetadataDbField("createdById", FieldType.string)
                ,new MetadataDbField("createdByName", FieldType.string)
                ,new MetadataDbField("createddate", FieldType.datetime)
                ,new MetadataDbField("lastModifiedById", FieldType.string)
                ,new MetadataDbField("lastModifiedByName", FieldType.string)
                ,new MetadataDbField("lastModifiedDate", FieldType.datetime)

                ,new MetadataDbField("label", FieldType.string)
                ,new MetadataDbField("activateable", FieldType.boolean_)
                ,new MetadataDbField("compactLayoutable", FieldType.boolean_)
                ,new MetadataDbField("createable", FieldType.boolean_)
                ,new MetadataDbField("custom", FieldType.boolean_)
                ,new MetadataDbField("customSetting", FieldType.boolean_)
                ,new MetadataDbField("deletable", FieldType.boolean_)
                ,new MetadataDbField("deprecatedAndHidden", FieldType.boolean_)
                ,new MetadataDbField("feedEnabled", FieldType.boolean_)
                ,new MetadataDbField("hasSubtypes", FieldType.boolean_)
                ,new MetadataDbField("isSubtype", FieldType.boolean_)
                ,new MetadataDbField("keyPrefix", FieldType.string)
                ,new MetadataDbField("labelPlural", FieldType.string)
                ,new MetadataDbField("layoutable", FieldType.boolean_)
                ,new MetadataDbField("lookupLayoutable", FieldType.boolean_)
                ,new MetadataDbField("mergeable", FieldType.boolean_)
                ,new MetadataDbField("mruEnabled", FieldType.boolean_)
                ,new MetadataDbField("networkScopeFieldName", FieldType.string)
                ,new MetadataDbField("queryable", FieldType.boolean_)
                ,new MetadataDbField("replicateable", FieldType.boolean_)
                ,new MetadataDbField("retrieveable", FieldType.boolean_)
                ,new MetadataDbField("searchLayoutable", FieldType.boolean_)
                ,new MetadataDbField("searchable", FieldType.boolean_)
                ,new MetadataDbField("triggerable", FieldType.boolean_)
                ,new MetadataDbField("undeletable", FieldType.boolean_)
                ,new MetadataDbField("updateable", FieldType.boolean_)
                ,new MetadataDbField("workflowEnabled", FieldType.boolean_)
                ,new MetadataDbField("customizable", FieldType.boolean_)
                ,new MetadataDbField("processEnabled", FieldType.boolean_)
                ,new MetadataDbField("internalSharingModel", FieldType.string)
                ,new MetadataDbField("externalSharingModel", FieldType.string)
                ,new MetadataDbField("autoActivityCaptureEnabled", FieldType.boolean_)
                ,new MetadataDbField("everCreatable", FieldType.boolean_)
                ,new MetadataDbField("everUpdatable", FieldType.boolean_)
                ,new MetadataDbField("everDeletable", FieldType.boolean_)
                
                ,new MetadataDbField("description", FieldType.string).setLength(10000)
                ,new MetadataDbField("documentation", FieldType.string).setLength(10000)
          );
          
          return new MetadataDbObject("object", fields);
     }
  
  /**
   * Columns of the field table, one row per field of an object. Both conn and object come from
   * common values because their property names are null. Only conn references another table, so
   * object is a plain string column holding the object name.
   */
  public static MetadataDbObject getFieldInfo() {
    // Two properties are renamed on the way to the database through the three-argument
    // constructor: type goes to the fieldtype column and unique to isunique. The formula, default
    // value and description texts are widened to 10000.
    List<MetadataDbField> fields = Dtils.listOf(
               new MetadataDbField(null, "conn", FieldType.string).setRefTable("conn").setDeleteCascades(true)
              ,new MetadataDbField(null, "object", FieldType.string)
              ,new MetadataDbField("id", FieldType.string)
              ,new MetadataDbField("name", FieldType.string)
              ,new MetadataDbField("namespace", FieldType.string)
              ,new MetadataDbField("createdById", FieldType.string)
              ,new MetadataDbField("createdByName", FieldType.string)
              ,new MetadataDbField("createddate", FieldType.datetime)
              ,new MetadataDbField("lastModifiedById", FieldType.string)
              ,new MetadataDbField("lastModifiedByName", FieldType.string)
              ,new MetadataDbField("lastModifiedDate", FieldType.datetime)
              
              ,new MetadataDbField("label", FieldType.string) 
              ,new MetadataDbField("aggregatable", FieldType.boolean_)
              ,new MetadataDbField("autoNumber", FieldType.boolean_)
              ,new MetadataDbField("byteLength", FieldType.int_)
              ,new MetadataDbField("calculated", FieldType.boolean_)
              ,new MetadataDbField("calculatedFormula", FieldType.string).setLength(10000)
              ,new MetadataDbField("cascadeDelete", FieldType.boolean_)
              ,new MetadataDbField("caseSensitive", FieldType.boolean_)
              ,new MetadataDbField("compoundFieldName", FieldType.string)
              ,new MetadataDbField("controllerName", FieldType.string)
              ,new MetadataDbField("createable", FieldType.boolean_)
              ,new MetadataDbField("custom", FieldType.boolean_)
              ,new MetadataDbField("defaultedOnCreate", FieldType.boolean_)
              ,new MetadataDbField("defaultValue", FieldType.string).setLength(10000)
              ,new MetadataDbField("defaultValueFormula", FieldType.string).setLength(10000)
              ,new MetadataDbField("dependentPicklist", FieldType.boolean_)
              ,new MetadataDbField("deprecatedAndHidden", FieldType.boolean_)
              ,new MetadataDbField("digits", FieldType.int_)
              ,new MetadataDbField("displayLocationInDecimal", FieldType.boolean_)
              ,new MetadataDbField("encrypted", FieldType.boolean_)
              ,new MetadataDbField("externalId", FieldType.boolean_)
              ,new MetadataDbField("extraTypeInfo", FieldType.string)
              ,new MetadataDbField("filterable", FieldType.boolean_)
              ,new MetadataDbField("groupable", FieldType.boolean_)
              ,new MetadataDbField("highScaleNumber", FieldType.boolean_)
              ,new MetadataDbField("htmlFormatted", FieldType.boolean_)
              ,new MetadataDbField("idLookup", FieldType.boolean_)
              ,new MetadataDbField("inlineHelpText", FieldType.string)
              ,new MetadataDbField("length", FieldType.int_)
              ,new MetadataDbField("mask", FieldType.string)
              ,new MetadataDbField("maskType", FieldType.string)
              ,new MetadataDbField("nameField", FieldType.boolean_)
              ,new MetadataDbField("namePointing", FieldType.boolean_)
              ,new MetadataDbField("nillable", FieldType.boolean_)
              ,new MetadataDbField("permissionable", FieldType.boolean_)
              ,new MetadataDbField("polymorphicForeignKey", FieldType.boolean_)
              ,new MetadataDbField("precision", FieldType.int_)
              ,new MetadataDbField("queryByDistance", FieldType.boolean_)
              ,new MetadataDbField("referenceTargetField", FieldType.string)
              ,new MetadataDbField("relationshipName", FieldType.string)
              ,new MetadataDbField("relationshipOrder", FieldType.int_)
              ,new MetadataDbField("restrictedDelete", FieldType.boolean_)
              ,new MetadataDbField("restrictedPicklist", FieldType.boolean_)
              ,new MetadataDbField("scale", FieldType.int_)
              ,new MetadataDbField("searchPrefilterable", FieldType.boolean_)
              ,new MetadataDbField("soapType", FieldType.string)
              ,new MetadataDbField("sortable", FieldType.boolean_)
              ,new MetadataDbField("type", "fieldtype", FieldType.string)
              ,new MetadataDbField("unique", "isunique", FieldType.boolean_)
              ,new MetadataDbField("updateable", FieldType.boolean_)
              ,new MetadataDbField("writeRequiresMasterRead", FieldType.boolean_)
              ,new MetadataDbField("compactLayoutable", FieldType.boolean_)
              ,new MetadataDbField("fieldHistoryTracked", FieldType.boolean_)
              ,new MetadataDbField("indexed", FieldType.boolean_)
              ,new MetadataDbField("listFilterable", FieldType.boolean_)
              ,new MetadataDbField("listSortable", FieldType.boolean_)
              ,new MetadataDbField("listVisible", FieldType.boolean_)
              ,new MetadataDbField("workflowFilterable", FieldType.boolean_)
              ,new MetadataDbField("description", FieldType.string).setLength(10000)
              ,new MetadataDbField("documentation", FieldType.string).setLength(10000)

        );
        
        return new MetadataDbObject("field", fields);
   }
  
  /**
   * Columns of the picklistvalue table. conn, object and field all come from common values, so one
   * saveEntities call stores every picklist value of a single field. The order property lands in
   * the valueorder column.
   */
  public static MetadataDbObject getPicklistValueInfo() {
    List<MetadataDbField> fields = Dtils.listOf(
             new MetadataDbField(null, "conn", FieldType.string).setRefTable("conn").setDeleteCascades(true)
            ,new MetadataDbField(null, "object", FieldType.string)
            ,new MetadataDbField(null, "field", FieldType.string)
            ,new MetadataDbField("active", FieldType.boolean_)
            ,new MetadataDbField("defaultValue", FieldType.boolean_)
            ,new MetadataDbField("label", FieldType.string)
            ,new MetadataDbField("validFor", FieldType.string)
            ,new MetadataDbField("value", FieldType.string)
            ,new MetadataDbField("order", "valueorder", FieldType.int_)

      );
      
      return new MetadataDbObject("picklistvalue", fields);
 }
  
  /**
   * Columns of the childfield table, one row per child relationship of an object. Unlike in the
   * picklist table, field here is a two-argument column read from each relationship's own field
   * property, and only conn and object come from common values.
   */
  public static MetadataDbObject getChildFieldInfo() {
    List<MetadataDbField> fields = Dtils.listOf(
            new MetadataDbField(null, "conn", FieldType.string).setRefTable("conn").setDeleteCascades(true)
           ,new MetadataDbField(null, "object", FieldType.string)
           ,new MetadataDbField("field", FieldType.string)
           ,new MetadataDbField("label", FieldType.string)
           ,new MetadataDbField("relationshipName", FieldType.string)
           ,new MetadataDbField("cascadeDelete", FieldType.boolean_)
           ,new MetadataDbField("childSObject", FieldType.string)
           ,new MetadataDbField("junctionIdListNames", FieldType.string)
           ,new MetadataDbField("junctionReferenceTo", FieldType.string)
           ,new MetadataDbField("restrictedDelete", FieldType.boolean_)
           

     );
     
     return new MetadataDbObject("childfield", fields);
}
  
  /**
   * Looks up a layout by the simple name of the class whose instances fill it, ignoring case, so
   * getInfo("sobjectfield") returns the field table. A name matching none of the six checks throws
   * UnsupportedOperationException. A null name fails on the first equalsIgnoreCase call with a
   * NullPointerException.
   */
  public static MetadataDbObject getInfo(String name) {
    // The keys are source names, not table names: "connection" maps to conn and "SobjectDetails"
    // maps to object.
    if (name.equalsIgnoreCase("connection")) {
      return getConnInfo();
    }
    if (name.equalsIgnoreCase("SobjectDetails")) {
      return getObjectInfo();
    }
    if (name.equalsIgnoreCase("SobjectField")) {
      return getFieldInfo();
    }
    if (name.equalsIgnoreCase("ChildField")) {
      return getChildFieldInfo();
    }
    if (name.equalsIgnoreCase("PicklistValue")) {
      return getPicklistValueInfo();
    }
    if (name.equalsIgnoreCase("Metadata")) {
      return getMetadataInfo();
    }
    
    throw new UnsupportedOperationException("Getting schema info for class name " 
        + name + " not supported!");
  }

  /**
   * Columns of the metadata table, one row per component of a cached metadata list.
   * namespacePrefix is stored in the namespace column. Only conn is filled from common values; the
   * type column is read from each component's own type property.
   */
  public static MetadataDbObject getMetadataInfo() {
    List<MetadataDbField> fields = Dtils.listOf(
           new MetadataDbField(null, "conn", FieldType.string).setRefTable("conn").setDeleteCascades(true)
          ,new MetadataDbField("type", FieldType.string)
          ,new MetadataDbField("namespacePrefix", "namespace", FieldType.string)
          ,new MetadataDbField("folder", FieldType.string)
          ,new MetadataDbField("fullName", FieldType.string)
          ,new MetadataDbField("fileName", FieldType.string)
          ,new MetadataDbField("id", FieldType.string)
          ,new MetadataDbField("parentName", FieldType.string)
          ,new MetadataDbField("retrievedAt", FieldType.datetime)
          ,new MetadataDbField("createdById", FieldType.string)
          ,new MetadataDbField("createdByName", FieldType.string)
          ,new MetadataDbField("createdDate", FieldType.datetime)
          ,new MetadataDbField("lastModifiedById", FieldType.string)
          ,new MetadataDbField("lastModifiedByName", FieldType.string)
          ,new MetadataDbField("lastModifiedDate", FieldType.datetime)

    );
    
    return new MetadataDbObject("metadata", fields);
  }

}
