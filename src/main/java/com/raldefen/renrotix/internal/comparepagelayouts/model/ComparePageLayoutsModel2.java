/*
 * Base for one comparison grid of items against page layouts. It keeps the full layout list and
 * the subset whose names match the layout query. Subclasses walk that subset through getLayouts()
 * when they decide whether a row differs, so a new layout filter changes the outcome of row
 * filtering done after it. Subclasses report the item label and counts, and getStatus joins them
 * with the layout counts.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class ComparePageLayoutsModel2 {

  private List<MetadataResource> layouts = new ArrayList<>();
  private List<MetadataResource> layoutsShown = new ArrayList<>();
  private boolean highlightDifferences = false;
  private Searcher layoutsSearcher = new Searcher(true);

  protected ProsetCompareViewMode viewMode;

  protected Searcher itemsSearcher = new Searcher(true);

  public ComparePageLayoutsModel2(List<MetadataResource> layouts) {
    this.layouts = layouts;
    // Both fields start as the same list, so every layout counts as shown until filterLayouts is
    // called.
    this.layoutsShown = layouts;
  }

  /**
   * Removes duplicates and sorts in natural String order, which is case-sensitive. For example,
   * ["b","a","b"] becomes ["a","b"], and "B" sorts before "a".
   */
  protected List<String> cleanup(List<String> items) {
    return items.stream()
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  public List<MetadataResource> getLayouts() {
    // Returns the filtered layouts, not the full list.
    return layoutsShown;
  }

  public String getStatus() {
    int all = getAllItemsSize();
    int shown = getShownItemsSize();
    String itemStatus = Utils.getStatusString(getItemName(), all, shown);
    String layoutStatus = Utils.getStatusString("Layouts", layouts.size(), layoutsShown.size());
    return itemStatus + " and " + layoutStatus;
  }

  public void setHighlightDifferences(boolean highlightDifferences) {
  }

  public boolean isHighlightDifferences() {
    return highlightDifferences;
  }

  public void filterLayouts(String layoutQuery) {
    this.layoutsSearcher.setQuery(layoutQuery);
    // The filter always starts from the full list, so a new query replaces the previous one
    // instead of narrowing it further.
    this.layoutsShown = this.layouts.stream().filter(it -> this.layoutsSearcher.isMatches(it.getName())).collect(Collectors.toList());
  }

  public abstract String getItemName();

  public abstract int getAllItemsSize();

  public abstract int getShownItemsSize();
}
