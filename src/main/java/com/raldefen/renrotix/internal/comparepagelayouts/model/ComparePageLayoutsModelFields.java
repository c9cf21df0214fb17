/*
 * Grid model for fields. It records each field's UiBehavior per layout in itemsMap, keyed
 * "layout-field", and filters rows by a label query and a view mode. For each row,
 * getFieldViewModes collects the behaviors the field has across the shown layouts, using "none"
 * where it is absent, and every mode check reads that set. items and itemsShown start null, so
 * setItems must run before the counts, getItems or filterItems are used.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.UiBehavior;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComparePageLayoutsModelFields extends ComparePageLayoutsModel2 {

  private Map<String, PageLayoutField> itemsMap = Dtils.newMapIgnoreCase();
  private List<SobjectField> items;
  private List<SobjectField> itemsShown;

  public ComparePageLayoutsModelFields(List<MetadataResource> layouts) {
    super(layouts);
  }

  public void addItem(String layoutName, String field, UiBehavior type) {
    // Adding the same layout and field again replaces the earlier behavior.
    this.itemsMap.put(layoutName + "-" + field, new PageLayoutField().setField(field).setPageLayout(layoutName).setType(type));
  }

  public void setItems(List<SobjectField> items) {
    this.items = items;
    this.itemsShown = items;
  }

  public List<SobjectField> getItems() {
    return itemsShown;
  }

  public PageLayoutField getItemUsage(SobjectField field, MetadataResource pageLayout) {
    // Null means the field is not on that layout.
    return itemsMap.get(pageLayout.getName() + "-" + field.getName());
  }

  @Override
  public int getAllItemsSize() {
    return items.size();
  }

  @Override
  public int getShownItemsSize() {
    return itemsShown.size();
  }

  @Override
  public String getItemName() {
    return "Fields";
  }

  public void filterItems(ProsetCompareViewMode viewMode, String itemsQuery) {
    this.viewMode = viewMode;
    this.itemsSearcher.setQuery(itemsQuery);
    // Filters the full item list, so clearing the query together with mode all restores every row.
    this.itemsShown = this.items.stream().filter(this::isItemMatches).collect(Collectors.toList());
  }

  private boolean isItemMatches(SobjectField fld) {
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

      case read:
        // True if at least one shown layout gives the field this behavior, even when other layouts
        // differ.
        return isHasAccess(fld, "Readonly");

      case edit:
        return isHasAccess(fld, "Edit");

      case edit_required:
        return isHasAccess(fld, "Required");

      default:
        return true;
      }
    }

    return match;
  }

  private boolean isNoAccess(SobjectField fld) {
    // True only when the field is absent from every shown layout; with no layouts shown this is
    // false.
    return isSingleAccess(fld, "none");
  }

  private boolean isSingleAccess(SobjectField fld, String access) {
    Map<String, Boolean> fieldViewModes = getFieldViewModes(fld);

    if (fieldViewModes.size() == 1 && fieldViewModes.containsKey(access)) {
      return true;
    }

    return false;
  }

  private boolean isHasAccess(SobjectField fld, String access) {
    Map<String, Boolean> fieldViewModes = getFieldViewModes(fld);

    return fieldViewModes.containsKey(access);
  }

  public boolean isRowDiffers(SobjectField fld) {
    Map<String, Boolean> fieldViewModes = getFieldViewModes(fld);

    // For example, Edit on layout A and absent on layout B gives {Edit, none}, so the row differs,
    // counts as anyaccess and matches edit.
    if (fieldViewModes.size() > 1) {
      return true;
    }

    return false;
  }

  private Map<String, Boolean> getFieldViewModes(SobjectField fld) {
    Map<String, Boolean> fieldViewModes = new HashMap<>();
    for (MetadataResource layout : getLayouts()) {
      PageLayoutField value = getItemUsage(fld, layout);
      if (value != null) {
        // The key is the behavior's text, which the checks above compare with "Readonly", "Edit"
        // and "Required".
        fieldViewModes.put(value.getType().toString(), true);
      } else {
        fieldViewModes.put("none", true);
      }
    }

    return fieldViewModes;
  }

}
