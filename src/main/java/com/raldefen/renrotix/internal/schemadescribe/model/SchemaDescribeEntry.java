/*
 * Holds one entry's values, keyed by name, in the map that Dtils.newMapIgnoreCase creates.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class SchemaDescribeEntry {
  private Map<String, Object> values = Dtils.newMapIgnoreCase();
}
