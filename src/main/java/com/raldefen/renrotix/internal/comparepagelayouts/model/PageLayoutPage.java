/*
 * Pairs a page name with a layout name. ComparePageLayoutsModelPages creates one per addItem call
 * through the chained setters.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

public class PageLayoutPage {

  private String page;
  private String pageLayout;

  public String getPage() {
    return page;
  }

  public PageLayoutPage setPage(String page) {
    this.page = page;
    return this;
  }

  public String getPageLayout() {
    return pageLayout;
  }

  public PageLayoutPage setPageLayout(String pageLayout) {
    this.pageLayout = pageLayout;
    return this;
  }
}
