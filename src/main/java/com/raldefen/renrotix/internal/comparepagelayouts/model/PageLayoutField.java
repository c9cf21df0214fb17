/*
 * Pairs a field with a layout and the field's UiBehavior from the metadata API, built through
 * chained setters.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

import com.sforce.soap.metadata.UiBehavior;

public class PageLayoutField {

  private String field;
  private String pageLayout;

  /**
   * Null until setType is called; the setter stores the value as given.
   */
  private UiBehavior type;

  public String getField() {
    return field;
  }

  public PageLayoutField setField(String field) {
    this.field = field;
    return this;
  }

  public String getPageLayout() {
    return pageLayout;
  }

  public PageLayoutField setPageLayout(String pageLayout) {
    this.pageLayout = pageLayout;
    return this;
  }

  public UiBehavior getType() {
    return type;
  }

  public PageLayoutField setType(UiBehavior type) {
    this.type = type;
    return this;
  }
}
