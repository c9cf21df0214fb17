/*
 * Pairs one sheet's name with its column definitions and row records. The constructor stores both
 * lists by reference and does not copy them.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import java.util.List;

public class ExportSheet {
  public String name;
  public List<DescribeField> fields;
  public List<DescribeResultItem> records;
  public ExportSheet(String name, List<DescribeField> fields, List<DescribeResultItem> records) {
    super();
    this.name = name;
    this.fields = fields;
    this.records = records;
  }

}
