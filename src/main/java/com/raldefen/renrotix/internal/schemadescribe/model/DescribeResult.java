/*
 * Collects the rows of one describe run for a profile, with one list for each kind of row listed
 * in DescribeFields.
 */
package com.raldefen.renrotix.internal.schemadescribe.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DescribeResult {
  public SchemaDescribeProfile profile;
  /**
   * Each list is wrapped by Collections.synchronizedList, so a single call such as add takes the
   * list's lock. Iterating while other threads add still needs a synchronized block on the list
   * itself.
   */
  public List<DescribeResultItem> overview = Collections.synchronizedList(new ArrayList<>());
  public List<DescribeResultItem> objects = Collections.synchronizedList(new ArrayList<>());
  public List<DescribeResultItem> fields = Collections.synchronizedList(new ArrayList<>());
  public List<DescribeResultItem> picklistValues = Collections.synchronizedList(new ArrayList<>());
  public List<DescribeResultItem> recordTypes = Collections.synchronizedList(new ArrayList<>());
  public List<DescribeResultItem> pvsByRecordTypes = Collections.synchronizedList(new ArrayList<>());
  public List<DescribeResultItem> valRules = Collections.synchronizedList(new ArrayList<>());
}
