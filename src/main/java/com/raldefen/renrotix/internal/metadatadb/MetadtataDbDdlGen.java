/*
 * Builds a create table statement from a MetadataDbObject layout. Each table gets a rid primary
 * key: varchar(50) for conn and an auto-numbered integer for every other table. One line per
 * column follows in layout order, with its mapped SQL type and, for columns that have a reference
 * table, a references clause to that table's rid. main prints the statement for the childfield
 * layout.
 */
package com.raldefen.renrotix.internal.metadatadb;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Stringer;

import java.util.List;

public class MetadtataDbDdlGen {

  public String genDdl(MetadataDbObject info) {
    Stringer sb = new Stringer();
    String tabName = info.getName();
    sb.appendln("create table ", tabName,  " (");
    sb.setSpaces(4);
    
    if (tabName.equalsIgnoreCase("conn")) {
      sb.appendln("rid varchar(50) primary key,");
    } else {
      sb.appendln("rid integer identity primary key,");
    }
    
    List<MetadataDbField> fields = info.getFields();
    for (int i = 0; i < fields.size(); i++) {
      MetadataDbField field = fields.get(i);
      // Every column line but the last ends with a comma. For the childfield layout the first line
      // is conn varchar (length) references conn(rid), and the last is restrictedDelete boolean
      // with no comma.
      sb.appendln(field.getDbName(), " ", getDbField(field), 
          Dtils.isBlank(field.getRefTable()) ? "" : " references " + field.getRefTable() + "(rid)",
          i == fields.size() - 1 ? "" : ","); 
    }

    sb.setSpaces(0);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Maps the four column types to SQL. String columns use the length set on the column, such as
   * varchar (10000) for description, and any other type throws.
   */
  private String getDbField(MetadataDbField fld) {
    FieldType type = fld.getType();
    if (type == FieldType.boolean_) {
      return "boolean";
    }
    if (type == FieldType.int_) {
      return "integer";
    }
    if (type == FieldType.string) {
      return "varchar (" + fld.getLength() + ")";
    }
    if (type == FieldType.datetime) {
      return "timestamp with time zone";
    }
    throw new UnsupportedOperationException("Field type " + type + " is not supported in Metadata Db");
  }
  
  public static void main(String[] args) {
    System.out.println(new MetadtataDbDdlGen().genDdl(MetadataDbInfo.getChildFieldInfo()));
  }

}
