package com.raldefen.renrotix.internal.schemadescribe.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a describe sheet: values keyed by column name (see DescribeField.name), in the
 * order they were set.
 */
public class DescribeResultItem {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public DescribeResultItem set(String name, Object value) {
    values.put(name, value);
    return this;
  }

  public Object get(String name) {
    return values.get(name);
  }

  /**
   * The value converted to the Java type of the column type, for export.
   */
  public Object get(String name, DatatableColType type) {
    Object value = get(name);
    if (value == null || type == null) {
      return value;
    }
    switch (type) {
    case number:
    case percent:
      return TypeUtils.toDouble(value);
    case int_:
      return TypeUtils.toInteger(value);
    case boolean_:
      return TypeUtils.toBoolean(value);
    case date:
      return TypeUtils.toDate(value);
    case datetime:
      return TypeUtils.toDateTime(value);
    default:
      return TypeUtils.toString(value);
    }
  }
}
