/*
 * Record subtype holding the name of one object in the schema report.
 */
package com.raldefen.renrotix.internal.schemareport2.model;

import com.raldefen.common.core.model.Record;

@SuppressWarnings("serial")
public class SchemaReportObject extends Record {
  public String                    sobject;
}
