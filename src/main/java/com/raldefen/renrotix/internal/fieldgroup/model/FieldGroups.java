/*
 * Holds the saved field groups for serialization, together with the id of the group used last.
 */
package com.raldefen.renrotix.internal.fieldgroup.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FieldGroups implements JsonSerializable {
  private List<FieldGroup> fieldGroups = new ArrayList<>();
  private String lastUsedFieldGroupId = null;

  public List<FieldGroup> getFieldGroups() {
    return fieldGroups;
  }

  public FieldGroups setFieldGroups(List<FieldGroup> fieldGroups) {
    this.fieldGroups = fieldGroups;
    return this;
  }

  public String getLastUsedFieldGroupId() {
    return lastUsedFieldGroupId;
  }

  public FieldGroups setLastUsedFieldGroupId(String lastUsedFieldGroupId) {
    this.lastUsedFieldGroupId = lastUsedFieldGroupId;
    return this;
  }

  public void removeFieldGroup(FieldGroup fg) {
    // Builds a new list without each group whose id equals the given one's, so a caller still
    // holding the old list keeps the removed entry.
    fieldGroups = fieldGroups.stream().filter(loopFg -> !loopFg.getId().equals(fg.getId())).collect(Collectors.toList());
  }

  public void sortFieldGroups() {
    // Sorts in place by group name through FieldGroup.compareTo.
    Collections.sort(fieldGroups);
  }

}
