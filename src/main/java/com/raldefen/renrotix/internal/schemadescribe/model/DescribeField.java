/*
 * Holds one column definition for describe output: a key name, a display label and a datatable
 * column type.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import com.raldefen.renrotix.internal.common.datatable.DatatableColType;

public class DescribeField {
  public String name;
  public String label;
  public DatatableColType type;
  public DescribeField(String name, String label, DatatableColType type) {
    this.name = name;
    this.label = label;
    this.type  = type;
  }
}
