/*
 * Grid model for buttons. It records which buttons sit on which layouts in itemsMap, keyed
 * "layout-button", and filters rows by a label query and a view mode. The view-mode checks look at
 * the layouts currently shown. In standard mode, addItem also collects button names, and init()
 * turns them into a sorted list of distinct CustomButton rows, so init must run after the last
 * addItem. In custom mode, the rows come from setItems.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComparePageLayoutsModelButtons extends ComparePageLayoutsModel2 {

  private Map<String, PageLayoutCustomButton> itemsMap = Dtils.newMapIgnoreCase();
  private List<CustomButton> items = new ArrayList<>();
  private List<String> itemsStandard = new ArrayList<>();
  private List<CustomButton> itemsShown = new ArrayList<>();
  private boolean standard;

  public ComparePageLayoutsModelButtons(List<MetadataResource> layouts, boolean standard) {
    super(layouts);
    this.standard = standard;
    // Shown rows start as the same list as all rows until filterItems is called.
    this.itemsShown = this.items;
  }

  public void addItem(String layout, String button) {
    this.itemsMap.put(layout + "-" + button, new PageLayoutCustomButton().setAssigned(true).setButton(button).setPageLayout(layout));

    if (standard) {
      // Duplicates are kept here because one button appears once per layout; cleanup in init
      // removes them.
      this.itemsStandard.add(button);
    }
  }

  public void setItems(List<CustomButton> items) {
    this.items = items;
    this.itemsShown = items;
  }

  public void init() {
    if (standard) {
      // For example, adding (A, Edit), (B, Edit) and (B, Delete) produces the rows [Delete, Edit].
      this.items = cleanup(this.itemsStandard).stream()
          .map(it -> new CustomButton().setName(it))
          .collect(Collectors.toList());
      // Rebuilding the rows clears any earlier item filter.
      this.itemsShown = this.items;
    }
  }

  @Override
  public String getItemName() {
    return standard ? "Standard Buttons (Hidden)" : "Custom Buttons";
  }

  @Override
  public int getAllItemsSize() {
    return items.size();
  }

  @Override
  public int getShownItemsSize() {
    return itemsShown.size();
  }

  public List<CustomButton> getItems() {
    return itemsShown;
  }

  public boolean getItemUsage(CustomButton button, MetadataResource pageLayout) {
    PageLayoutCustomButton usage = this.itemsMap.get(pageLayout.getName() + "-" + button.getName());
    // A pair that was never added counts as not assigned.
    return usage != null && usage.isAssigned();
  }

  public void filterItems(ProsetCompareViewMode viewMode, String itemsQuery) {
    this.viewMode = viewMode;
    this.itemsSearcher.setQuery(itemsQuery);
    // Filters the full item list, so the outcome depends on the current query, the view mode and
    // the layouts shown.
    this.itemsShown = this.items.stream().filter(this::isItemMatches).collect(Collectors.toList());
  }

  private boolean isItemMatches(CustomButton fld) {
    boolean match = this.itemsSearcher.isMatches(fld.getUILabel());
    // A label that does not match is rejected in every mode; in mode all, the label match alone
    // decides.
    if (match && this.viewMode != ProsetCompareViewMode.all) {
      switch (this.viewMode) {
      case difference:
        return isRowDiffers(fld);
      case same:
        return !isRowDiffers(fld);

      case anyaccess:
        return !isNoAccess(fld);

      case noaccess:
        return isNoAccess(fld);

      // Modes not listed here, such as the field-access modes, let every row that matches the
      // label through.
      default:
        return true;
      }
    }

    return match;
  }

  private boolean isNoAccess(CustomButton fld) {
    // True only when none of the shown layouts has the button. With no layouts shown the map is
    // empty, so this is false.
    return isSingleAccess(fld, "unassigned");
  }

  private boolean isSingleAccess(CustomButton fld, String access) {
    Map<String, Boolean> fieldViewModes = getAccess(fld);

    if (fieldViewModes.size() == 1 && fieldViewModes.containsKey(access)) {
      return true;
    }

    return false;
  }

  public boolean isRowDiffers(CustomButton fld) {
    Map<String, Boolean> fieldViewModes = getAccess(fld);

    // Both keys are present only when some shown layouts have the button and others do not; with
    // zero or one layout this is false.
    if (fieldViewModes.size() > 1) {
      return true;
    }

    return false;
  }

  private Map<String, Boolean> getAccess(CustomButton fld) {
    // The map is used as a set of states seen; every value stored in it is true.
    Map<String, Boolean> fieldViewModes = new HashMap<>();
    for (MetadataResource layout : getLayouts()) {
      boolean assigned = getItemUsage(fld, layout);
      if (assigned) {
        fieldViewModes.put("assigned", true);
      } else {
        fieldViewModes.put("unassigned", true);
      }
    }

    return fieldViewModes;
  }

}
