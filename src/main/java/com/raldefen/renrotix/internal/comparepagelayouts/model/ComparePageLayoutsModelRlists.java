/*
 * Records which related lists appear on which compared layouts and filters that list by a text
 * query and a view mode. addItem fills the pair map, init cleans the item list, and filterItems
 * rebuilds the shown list. Row classification asks getItemUsage once per layout from getLayouts
 * and reduces the answers to the distinct values seen.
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

@SuppressWarnings("UnusedReturnValue")
public class ComparePageLayoutsModelRlists extends ComparePageLayoutsModel2 {

  /**
   * The key joins layout name and related-list name with a hyphen; it must be built the same way
   * in addItem and getItemUsage or lookups miss.
   */
  private Map<String, PageLayoutRelatedList> itemsMap = Dtils.newMapIgnoreCase();
  private List<String> items = new ArrayList<>();
  private List<String> itemsShown = new ArrayList<>();

  public ComparePageLayoutsModelRlists(List<MetadataResource> layouts) {
    super(layouts);
    // items and itemsShown share one list here, so additions before init appear in getItems.
    itemsShown = items;
  }

  /**
   * Repeated related lists across layouts add repeated entries to items; only init's cleanup step
   * touches that list afterwards.
   */
  public void addItem(String layout, String rlist) {
    items.add(rlist);
    itemsMap.put(layout + "-" + rlist, new PageLayoutRelatedList().setRelatedList(rlist).setPageLayout(layout));
  }

  public void init() {
    items = cleanup(items);
    // Any filter applied before this call is lost, because the shown list becomes the whole
    // cleaned list again.
    itemsShown = items;
  }

  public List<String> getItems() {
    return itemsShown;
  }

  @Override
  public String getItemName() {
    return "Related Lists";
  }

  @Override
  public int getAllItemsSize() {
    return items.size();
  }

  @Override
  public int getShownItemsSize() {
    return itemsShown.size();
  }

  /**
   * True exactly when addItem was called with this layout's name and this related list.
   */
  public boolean getItemUsage(String item, MetadataResource pageLayout) {
    PageLayoutRelatedList usage = itemsMap.get(pageLayout.getName() + "-" + item);
    return usage != null;
  }

  public void filterItems(ProsetCompareViewMode viewMode, String itemsQuery) {
    this.viewMode = viewMode;
    this.itemsSearcher.setQuery(itemsQuery);
    this.itemsShown = items.stream().filter(this::isItemMatches).collect(Collectors.toList());
  }

  private boolean isItemMatches(String item) {
    boolean match = this.itemsSearcher.isMatches(item);
    // An item that fails the text search is excluded whatever the mode, and in the all mode every
    // search match is kept.
    if (match && this.viewMode != ProsetCompareViewMode.all) {
      switch (this.viewMode) {
        case difference:
          // True when some layouts use the item and others don't
          return isRowDiffers(item);
        case same:
          // Return only if view is all one permission and same
          return !isRowDiffers(item);
        case anyaccess:
          return !isNoAccess(item);
        case noaccess:
          return isNoAccess(item);
        default:
          return true;
      }
    }

    return match;
  }

  //  values = [unassigned]
  private boolean isNoAccess(String fld) {
    return isSingleAccess(fld, "unassigned");
  }

  private boolean isSingleAccess(String fld, String access) {
    Map<String, Boolean> fieldViewModes = getAccess(fld);

    if (fieldViewModes.size() == 1 && fieldViewModes.containsKey(access)) {
      return true;
    }
    return false;
  }

  public boolean isRowDiffers(String fld) {
    Map<String, Boolean> fieldViewModes = getAccess(fld);
    if (fieldViewModes.size() > 1) {
      return true;
    }
    return false;
  }

  /**
   * Example: two layouts that both hold the list give {assigned}, so the row is the same and not
   * no-access. If neither holds it, the result is {unassigned}, which isNoAccess accepts.
   */
  private Map<String, Boolean> getAccess(String fld) {
    Map<String, Boolean> fieldViewModes = new HashMap<>();
    for (MetadataResource layout : getLayouts()) {
      boolean assigned = getItemUsage(fld, layout);
      if (assigned) {
        fieldViewModes.put("assigned", true);
        continue;
      }
      fieldViewModes.put("unassigned", true);
    }
    return fieldViewModes;
  }
}
