/*
 * Holds the saved describe profiles in a plain ArrayList that starts empty.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import java.util.ArrayList;
import java.util.List;

public class SchemaDescribeContent {
  public List<SchemaDescribeProfile> profiles = new ArrayList<>();
}
