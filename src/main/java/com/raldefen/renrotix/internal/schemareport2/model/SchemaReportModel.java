/*
 * Holds the report's objects in a private list that starts empty.
 */
package com.raldefen.renrotix.internal.schemareport2.model;

import java.util.ArrayList;
import java.util.List;

public class SchemaReportModel {
  private List<SchemaReportObject> objects = new ArrayList<>();
}
