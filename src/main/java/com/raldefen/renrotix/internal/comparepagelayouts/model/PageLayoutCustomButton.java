/*
 * Holds one button, layout and assigned flag record. The setters return this so a record can be
 * built in one chained expression.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

public class PageLayoutCustomButton {

  private String button;
  private String pageLayout;
  /**
   * Stays false until setAssigned(true) is called.
   */
  private boolean assigned;

  public String getButton() {
    return button;
  }

  public PageLayoutCustomButton setButton(String button) {
    this.button = button;
    return this;
  }

  public String getPageLayout() {
    return pageLayout;
  }

  public PageLayoutCustomButton setPageLayout(String pageLayout) {
    this.pageLayout = pageLayout;
    return this;
  }

  public boolean isAssigned() {
    return assigned;
  }

  public PageLayoutCustomButton setAssigned(boolean assigned) {
    this.assigned = assigned;
    return this;
  }
}
