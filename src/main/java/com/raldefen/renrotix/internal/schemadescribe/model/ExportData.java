/*
 * Names an export and holds its sheets in a synchronized list, where each single call takes the
 * list's lock.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExportData {
  public String name;
  public List<ExportSheet> sheets = Collections.synchronizedList(new ArrayList<>());
}
