/*
 * Holds the page layouts, buttons, fields, pages and related lists being compared, along with one
 * usage record for each placement of an item on a layout. Callers register each placement with an
 * add method. They later query it with the matching get...Usage method, which rebuilds the same
 * "layout-item" key from the MetadataResource name and the item name. A lookup returns null when
 * no placement was added for that pair. Setters replace a whole list and getters return the stored
 * list itself, so the model and its caller share the same list instances.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.UiBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ComparePageLayoutsModel {
  private List<MetadataResource> pageLayouts = new ArrayList<>();
  private List<CustomButton> PageLayoutButtons = new ArrayList<>();
  private List<CustomButton> standardButtons = new ArrayList<>();
  private List<SobjectField> fields = new ArrayList<>();
  private List<String> pages = new ArrayList<>();
  private List<String> relatedLists = new ArrayList<>();
  
  
  private Map<String, PageLayoutCustomButton> PageLayoutButtonsMap = Dtils.newMapIgnoreCase();
  private Map<String, PageLayoutCustomButton> standardButtonsMap = Dtils.newMapIgnoreCase();
  private Map<String, PageLayoutField> fieldsMap = Dtils.newMapIgnoreCase();
  private Map<String, PageLayoutPage> pagesMap = Dtils.newMapIgnoreCase();
  private Map<String, PageLayoutRelatedList> relatedListsMap = Dtils.newMapIgnoreCase();
  
  public void addPageLayoutButton(String layoutName, String buttonName) {
    // The key joins the layout and button names with "-", so layout "Sales" and button "Approve"
    // give "Sales-Approve". The record is marked as assigned.
    PageLayoutButtonsMap.put(layoutName + "-" + buttonName, new PageLayoutCustomButton().setAssigned(true).setButton(buttonName).setPageLayout(layoutName));
  }
  
  public void setPageLayoutButtons(List<CustomButton> PageLayoutButtons) {
    this.PageLayoutButtons = PageLayoutButtons;
  }

  public List<CustomButton> getPageLayoutButtons() {
    return PageLayoutButtons;
  }

  public void setPageLayouts(List<MetadataResource> pageLayouts) {
    this.pageLayouts = pageLayouts;
  }

  public List<MetadataResource> getPageLayouts() {
    return pageLayouts;
  }

  public PageLayoutCustomButton getPageLayoutButtonUsage(CustomButton PageLayoutButton, MetadataResource pageLayout) {
    // Only the part of the layout name after its first "-" is used, so layout "Account-Sales"
    // looks up "Sales-Approve". If the name has no "-", StringUtils.substringAfter returns an
    // empty string and the key becomes "-Approve".
    return PageLayoutButtonsMap.get(StringUtils.substringAfter(pageLayout.getName(), "-") + "-" + PageLayoutButton.getName());
  }

  public List<SobjectField> getFields() {
    return fields;
  }

  /**
   * Returns this so that calls can be chained.
   */
  public ComparePageLayoutsModel setFields(List<SobjectField> fields) {
    this.fields = fields;
    return this;
  }

  public void addField(String layoutName, String field, UiBehavior type) {
    // Adding the same layout and field again replaces the earlier record, so only the last
    // UiBehavior given is kept.
    this.fieldsMap.put(layoutName + "-" + field, new PageLayoutField().setField(field).setPageLayout(layoutName).setType(type));
  }

  public PageLayoutField getFieldUsage(SobjectField field, MetadataResource pageLayout) {
    return fieldsMap.get(pageLayout.getName() + "-" + field.getName());
  }

  public void setStandardButtons(List<CustomButton> standardButtons) {
    this.standardButtons = standardButtons;
  }

  public List<CustomButton> getStandardButtons() {
    return standardButtons;
  }

  public void addStandardButton(String layoutName, String buttonName) {
    // The assigned flag is not set here, so a non-null result from getStandardButtonUsage only
    // shows that the pair was added.
    standardButtonsMap.put(layoutName + "-" + buttonName, new PageLayoutCustomButton().setButton(buttonName).setPageLayout(layoutName));
  }
  
  public PageLayoutCustomButton getStandardButtonUsage(CustomButton PageLayoutButton, MetadataResource pageLayout) {
    // Unlike the custom-button lookup, the full layout name is used in the key.
    return standardButtonsMap.get(pageLayout.getName() + "-" + PageLayoutButton.getName());
  }

  public ComparePageLayoutsModel setPages(List<String> pages) {
    this.pages = pages;
    return this;
  }

  public List<String> getPages() {
    return pages;
  }
  
  public void addPage(String layoutName, String page) {
    this.pagesMap.put(layoutName + "-" + page, new PageLayoutPage().setPage(page).setPageLayout(layoutName));
  }

  public PageLayoutPage getPageUsage(String page, MetadataResource pageLayout) {
    // Returns null when addPage was never called for this layout and page.
    return pagesMap.get(pageLayout.getName() + "-" + page);
  }

  
  public List<String> getRelatedLists() {
    return relatedLists;
  }

  public ComparePageLayoutsModel setRelatedLists(List<String> relatedLists) {
    this.relatedLists = relatedLists;
    return this;
  }

  public void addRelatedList(String layoutName, String rlist) {
    relatedListsMap.put(layoutName + "-" + rlist, new PageLayoutRelatedList().setRelatedList(rlist).setPageLayout(layoutName));
  }
  
  public PageLayoutRelatedList getRelatedListUsage(String relatedList, MetadataResource pageLayout) {
    // Returns null when addRelatedList was never called for this layout and related list.
    return relatedListsMap.get(pageLayout.getName() + "-" + relatedList);
  }

  
}
