/*
 * Holds the editable state of a grid comparing permission fields, as rows, against profiles and
 * permission sets, as columns. Assignments live in one map keyed by connection id, proset id and
 * field name. Each assignment remembers an initial enabled value, so a cell counts as updated when
 * its current value differs from that baseline. Filtering replaces the visible lists fields and
 * prosets with subsets of the full lists, and all index-based methods resolve against those
 * visible lists, so indices shift after each filter. View-mode field filtering looks only at the
 * prosets visible when filterFields runs. Entries missing from the map are created disabled on
 * first read and kept.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PermissionsSecurityModel {

  /**
   * Keys are case-insensitive. Besides the loaded assignments, the map gains an entry for every
   * cell read through getCurrentValue, so it grows as the grid is viewed.
   */
  private Map<String, PermissionsAssignment> assignsMap = Dtils.newMapIgnoreCase();
  private List<Proset> allProsets;
  /**
   * Visible subset of allProsets; when unfiltered it is the same list object as allProsets.
   */
  private List<Proset> prosets;
  private List<SobjectField> allFields;
  /**
   * Visible subset of allFields, kept in allFields' label order because the filter streams
   * preserve order.
   */
  private List<SobjectField> fields;
  private GlobalPermissionsAccessInfo info;
  private ProsetCompareViewMode viewMode;
  /**
   * Matches field UI labels, while prosetSearcher matches the multi-line proset display labels.
   */
  protected Searcher entitySearcher = new Searcher(true);
  protected Searcher prosetSearcher = new Searcher(true);

  public PermissionsSecurityModel(GlobalPermissionsAccessInfo info) {
    this.info = info;
    allFields = Dtils.listOf(info.getPermissionFieldsMap().values());
    // Fields are sorted by UI label once here; later filters never re-sort.
    Collections.sort(allFields, TypeUtils.compare(v -> v.getUILabel()));
    fields = allFields;

    allProsets = info.getProsets();
    prosets = allProsets;

    // Assignment
    for (PermissionsAssignment assignment : info.getAssignments()) {
      String key =
          getMapKey(
              assignment.getConnection().getId(), assignment.getProsetId(), assignment.getField());
      assignsMap.put(key, assignment);
      assignment.setInitialValue(assignment.isEnabled());
    }
  }

  public void filterProsets(String query) {
    // The query is stored even when blank, so the searcher always reflects the last call.
    prosetSearcher.setQuery(query);
    if (Dtils.isBlank(query)) {
      prosets = allProsets;
    } else {
      prosets =
          allProsets
              .stream()
              .filter(proset -> isProsetMatches(getProsetDisplayLabel(proset)))
              .collect(Collectors.toList());
    }
  }

  protected boolean isProsetMatches(String label) {
    return prosetSearcher.isMatches(label);
  }

  public void filterFields(ProsetCompareViewMode viewMode, String query) {
    // Blank query in 'all' mode simply restores every field without consulting the searcher.
    if (Dtils.isBlank(query) && viewMode == ProsetCompareViewMode.all) {
      fields = allFields;
      return;
    }
    entitySearcher.setQuery(query);
    this.viewMode = viewMode;
    // Mode checks below iterate the current prosets, so only visible columns decide whether a row
    // stays.
    fields = allFields.stream().filter(this::isFieldMatches).collect(Collectors.toList());
  }

  private boolean isFieldMatches(SobjectField field) {
    boolean match = entitySearcher.isMatches(field.getUILabel());
    // Text must match first; the view mode can only narrow the result further.
    if (!match || viewMode == ProsetCompareViewMode.all) {
      return match;
    }
    switch (viewMode) {
      case modified:
        return isRowModified(field);
      case difference:
        return isRowDiffers(field);
      case same:
        return !isRowDiffers(field);
      case error:
        return isRowError(field);
      case assigned:
        return isRowAssigned(field);
      case unassigned:
        return !isRowAssigned(field);
    }
    // Reached for any mode not handled by the switch, which keeps the field.
    return true;
  }

  private boolean isRowAssigned(SobjectField entity) {
    // decided by the first applicable proset
    for (Proset proset : prosets) {
      if (!isValueApplicable(proset, entity)) continue;
      PermissionsAssignment value = getCurrentValue(proset, entity);
      return value.isEnabled();
    }
    return false;
  }

  private boolean isRowModified(SobjectField entity) {
    // True as soon as any visible column has a pending change for this field.
    for (Proset proset : prosets) {
      if (!isUpdated(proset, entity)) continue;
      return true;
    }
    return false;
  }

  private boolean isRowError(SobjectField entity) {
    for (Proset proset : prosets) {
      PermissionsAssignment value = getCurrentValue(proset, entity);
      if (value == null) continue;
      if (value.isErrored()) {
        return true;
      }
    }
    return false;
  }

  public boolean isRowDiffers(int rowIndex) {
    return isRowDiffers(getField(rowIndex));
  }

  public SobjectField getField(int rowIndex) {
    return fields.get(rowIndex);
  }

  public boolean isRowDiffers(SobjectField entity) {
    // The map works as a set of the codes seen: "A" for enabled, "U" for disabled. For example,
    // three applicable prosets that are enabled, enabled and disabled give {A, U}, size 2, so the
    // row differs. All enabled gives {A}, and no applicable proset gives an empty map; both return
    // false.
    Map<String, Boolean> accessCodes = new HashMap<>();
    for (Proset proset : prosets) {
      if (!isValueApplicable(proset, entity)) continue;
      PermissionsAssignment value = getCurrentValue(proset, entity);
      if (value.isEnabled()) {
        accessCodes.put("A", true);
      } else {
        accessCodes.put("U", true);
      }
    }
    if (accessCodes.size() > 1) {
      return true;
    }
    return false;
  }

  public String getFieldDisplayLabel(SobjectField fld) {
    return fld.getUILabel();
  }

  public AssignType getAssign(int colIndex, int rowIndex) {
    // Both indices refer to the filtered lists, not to allFields or allProsets.
    SobjectField field = getField(rowIndex);
    Proset proset = prosets.get(colIndex);
    return getAssignment(proset, field);
  }

  private AssignType getAssignment(Proset proset, SobjectField field) {
    PermissionsAssignment assign = getCurrentValue(proset, field);
    return assign.isEnabled() ? AssignType.assigned : AssignType.unassigned;
  }

  /**
   * A missing entry is created disabled with the proset's type and id and the field name, then
   * stored, so later edits to the same cell reach the same object.
   */
  private PermissionsAssignment getCurrentValue(Proset proset, SobjectField field) {
    String key = getMapKey(proset, field);
    PermissionsAssignment assign = assignsMap.get(key);
    if (assign == null) {
      assign = new PermissionsAssignment(proset.getType(), proset.getId(), field.getName(), false);
      assignsMap.put(key, assign);
    }

    return assign;
  }

  private String getMapKey(Proset proset, SobjectField field) {
    return getMapKey(proset.getConnectionId(), proset.getId(), field.getName());
  }

  private String getMapKey(String connId, String prosetId, String fieldName) {
    // Example: connection "c1", proset "p9" and field "Name" give the key "c1-p9-Name".
    return connId + "-" + prosetId + "-" + fieldName;
  }

  public void setAssignment(int colIndex, int rowIndex, AssignType type) {
    // Applicability is checked here and custom status in the overload below, so either failure
    // silently leaves the value unchanged.
    if (!isApplicable(colIndex, rowIndex)) {
      return;
    }
    Proset proset = prosets.get(colIndex);
    SobjectField field = getField(rowIndex);
    setAssignment(proset, field, type);
  }

  private void setAssignment(Proset proset, SobjectField field, AssignType type) {
    if (!proset.isCustom()) {
      return;
    }
    PermissionsAssignment assign = getCurrentValue(proset, field);
    // Writing a value also clears the cell's errors, so a corrected cell drops its error
    // highlight.
    assign.setEnabled(type == AssignType.assigned);
    if (assign != null) assign.clearErrors();
  }

  public boolean isUpdated(int colIndex, int rowIndex) {
    return isUpdated(prosets.get(colIndex), getField(rowIndex));
  }

  public boolean isUpdated(Proset proset, SobjectField field) {
    String key = getMapKey(proset, field);
    return isUpdated(key);
  }

  private boolean isUpdated(String key) {
    PermissionsAssignment currentAssign = assignsMap.get(key);
    if (currentAssign == null) {
      return false;
    }
    // Example: initial true, set to false, gives false ^ true = true, so the cell is updated;
    // setting it back to true gives false again. Keys never read or loaded count as not updated.
    return currentAssign.isEnabled() ^ currentAssign.isInitialValue();
  }

  public String getTooltip(int colIndex, int rowIndex) {
    // Inapplicable cells explain why, naming the field, the proset type and label, and the
    // connection; applicable cells show their error list, or nothing.
    if (!isApplicable(colIndex, rowIndex)) {
      Proset proset = getProset(colIndex);
      return getField(rowIndex).getUILabel()
          + " is not applicable for "
          + proset.getType().getLabel()
          + " "
          + proset.getLabel()
          + " in connection "
          + proset.getConnection().getName();
    }
    PermissionsAssignment assign = getCurrentValue(colIndex, rowIndex);
    if (assign == null) return null;
    if (!assign.getErrors().isEmpty()) {
      return assign.getErrors().toString();
    }
    isUpdated(colIndex, rowIndex);
    return null;
  }

  private PermissionsAssignment getCurrentValue(int colIndex, int rowIndex) {
    SobjectField field = getField(rowIndex);
    Proset proset = prosets.get(colIndex);
    return getCurrentValue(proset, field);
  }

  /**
   * Boxed indices are unboxed by isApplicable, so a null index throws NullPointerException.
   */
  public void resetAssignment(Integer colIndex, Integer rowIndex) {
    if (!isApplicable(colIndex, rowIndex)) {
      return;
    }
    SobjectField field = fields.get(rowIndex);
    Proset proset = prosets.get(colIndex);
    PermissionsAssignment assign = getCurrentValue(proset, field);
    // Restores the loaded or last committed baseline and drops errors, so the cell is neither
    // updated nor errored afterwards.
    assign.setEnabled(assign.isInitialValue());
    assign.clearErrors();
  }

  public boolean anyUpdated() {
    // Checks every stored entry, including cells hidden by the current filters.
    Iterator<String> iterator = assignsMap.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      if (isUpdated(key)) {
        return true;
      }
    }
    return false;
  }

  public void clearErrors() {
    for (PermissionsAssignment assign : assignsMap.values()) {
      assign.clearErrors();
    }
  }

  public void clearUpdateFlags() {
    for (PermissionsAssignment assign : Dtils.listOf(assignsMap.values())) {
      // Only successful entries take their current value as the new baseline; errored ones stay
      // updated and keep their errors.
      if (!assign.isErrored()) {
        assign.setInitialValue(assign.isEnabled());
      }
    }
  }

  public List<Proset> getProsets() {
    return prosets;
  }

  public List<SobjectField> getFields() {
    return fields;
  }

  public boolean isCustom(int colIndex, int rowIndex) {
    Proset proset = prosets.get(colIndex);
    return proset.isCustom();
  }

  /**
   * Returns every stored assignment, including lazily created ones and those outside the filters.
   */
  public List<PermissionsAssignment> getCurrentValue() {
    return Dtils.listOf(assignsMap.values());
  }

  public boolean hasErrors(int colIndex, int rowIndex) {
    // Negative indices return false before any list is indexed.
    if (rowIndex < 0 || colIndex < 0) return false;
    Proset proset = prosets.get(colIndex);
    SobjectField field = getField(rowIndex);
    PermissionsAssignment currentAssign = getCurrentValue(proset, field);
    if (currentAssign != null && !currentAssign.getErrors().isEmpty()) return true;
    return false;
  }

  public boolean hasAnyErrors() {
    return assignsMap
        .values()
        .stream()
        .filter(assign -> !assign.getErrors().isEmpty())
        .findFirst()
        .isPresent();
  }

  public List<String> getErrors(int colIndex, int rowIndex) {
    PermissionsAssignment permAssign = getCurrentValue(colIndex, rowIndex);
    return permAssign == null ? new ArrayList<>() : permAssign.getErrors();
  }

  public boolean isApplicable(int colIndex, int rowIndex) {
    Proset proset = prosets.get(colIndex);
    SobjectField field = getField(rowIndex);
    return isValueApplicable(proset, field);
  }

  public boolean isValueApplicable(Proset proset, SobjectField field) {
    return info.isFieldApplicable(proset, field);
  }

  /**
   * Relies on each assignment's own isUpdated and covers all entries regardless of the filters.
   */
  public List<PermissionsAssignment> getUpdated() {
    return this.assignsMap
        .values()
        .stream()
        .filter(a -> a.isUpdated())
        .collect(Collectors.toList());
  }

  public String getStatus() {
    // Example: 40 of 120 fields and all 5 prosets visible gives "Showing 40 of 120 Permissions and
    // 5 Profiles/Permsets".
    String entitiesMsg =
        allFields.size() == fields.size()
            ? fields.size() + " Permissions"
            : fields.size() + " of " + allFields.size() + " Permissions";
    String prosetsMsg =
        allProsets.size() == prosets.size()
            ? prosets.size() + " Profiles/Permsets"
            : prosets.size() + " of " + allProsets.size() + " Profiles/Permsets";
    return "Showing " + entitiesMsg + " and " + prosetsMsg;
  }

  public String getProsetDisplayLabel(Proset proset) {
    // The label is URL-decoded first, and a profile named exactly "Admin" is shown as "System
    // Administrator".
    String label = Dtils.urlDecode(proset.getLabel());
    if (proset.isProfile() && label.equals("Admin")) {
      label = "System Administrator";
    }
    // Example: a custom permset "Sales" with no license on connection "Prod" becomes
    // "Sales\n(Permset) \n Prod"; a trailing "*" after the type marks non-custom prosets.
    label +=
        "\n("
            + (proset.isProfile() ? "Profile" : "Permset")
            + (proset.isCustom() ? "" : "*")
            + (Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense())
            + ") \n "
            + proset.getConnection().getName();
    return label.trim();
  }

  public Proset getProset(int colIndex) {
    return prosets.get(colIndex);
  }

  public void copyAccessToOthers(int colIndex, List<Integer> rowIndices) {
    Proset proset = getProset(colIndex);
    // copy to all other prosets
    List<Proset> otherProsets =
        prosets.stream().filter(pro -> !pro.getId().equals(proset.getId())).collect(Collectors.toList());
    copyAccess(rowIndices, proset, otherProsets);
  }

  /**
   * Each target gets the source's value row by row. Rows not applicable to the source or the
   * target are skipped, and non-custom targets stay unchanged.
   */
  public void copyAccess(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {
    for (Proset prosetToCopyOver : otherProsets) {
      for (Integer rowIndex : rowIndices) {
        if (!isValueApplicable(proset, getField(rowIndex))
            || !isValueApplicable(prosetToCopyOver, getField(rowIndex))) {
          continue;
        }
        // Targets are handled one at a time, each getting the source's value read afresh;
        // non-custom targets are skipped inside setAssignment.
        setAssignment(
            prosetToCopyOver, getField(rowIndex), getAssignment(proset, getField(rowIndex)));
      }
    }
  }
}
