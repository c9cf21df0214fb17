/*
 * Links one related list to one layout. ComparePageLayoutsModelRlists stores an instance per
 * addItem call, and only checks whether an instance exists for the pair.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

public class PageLayoutRelatedList {

  private String relatedList;
  private String pageLayout;

  public String getRelatedList() {
    return relatedList;
  }

  public PageLayoutRelatedList setRelatedList(String relatedList) {
    this.relatedList = relatedList;
    return this;
  }

  public String getPageLayout() {
    return pageLayout;
  }

  public PageLayoutRelatedList setPageLayout(String pageLayout) {
    this.pageLayout = pageLayout;
    return this;
  }
}
