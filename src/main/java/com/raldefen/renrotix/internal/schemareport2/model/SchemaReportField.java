/*
 * Record subtype pairing an object name with one of its field names.
 */
package com.raldefen.renrotix.internal.schemareport2.model;

import com.raldefen.common.core.model.Record;

@SuppressWarnings("serial")
public class SchemaReportField extends Record {
  public String  sobject;
  public String  field;
}
