/*
 * Wraps a list of report profiles that starts empty.
 */
package com.raldefen.renrotix.internal.schemareport2.model;

import java.util.ArrayList;
import java.util.List;

public class SchemaReportProfiles {
  public List<SchemaReportProfile> entries = new ArrayList<>();
}
