/*
 * Holds one table layout: its name, its ordered columns and a list of unique column names, which
 * starts empty and is not filled by MetadataDbInfo. Setters return the object for chaining and
 * store the given list itself, so later changes to that list show through.
 */
package com.raldefen.renrotix.internal.metadatadb;

import java.util.ArrayList;
import java.util.List;

public class MetadataDbObject {
  
  private String name;
  
  private List<MetadataDbField> fields = new ArrayList<>();
  
  private List<String> uniqueFields = new ArrayList<>();

  public MetadataDbObject() {
  }

  public MetadataDbObject(String name, List<MetadataDbField> fields) {
    setName(name);
    setFields(fields);
  }

  public String getName() {
    return name;
  }

  public MetadataDbObject setName(String name) {
    this.name = name;
    return this;
  }

  public List<MetadataDbField> getFields() {
    return fields;
  }

  public MetadataDbObject setFields(List<MetadataDbField> fields) {
    this.fields = fields;
    return this;
  }

  public List<String> getUniqueFields() {
    return uniqueFields;
  }

  public MetadataDbObject setUniqueFields(List<String> uniqueFields) {
    this.uniqueFields = uniqueFields;
    return this;
  }
  
}
