/*
 * Holds one toggleable automation entry (a trigger, validation rule, workflow rule or flow) as a
 * mutable bean with chainable setters. It carries the type, names, object, active flag, version,
 * audit data and a list of error messages. Equality and hashing depend only on name and type,
 * while a random internal id still tells apart each instance.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ActionsTogglerItem implements UILabelProvider {
  /**
   * Generated once per instance, so two items that compare equal still have different internal
   * ids.
   */
  private String internalId = Utils.randomUuid();
  
  private String id;
  private MetadataType type;
  /**
   * Name as used in metadata listings: object-qualified for rules, as in Account.Rule1, and plain
   * for triggers.
   */
  private String fullName;
  private String namespace;
  private String sobject;
  private String name;
  private String label;
  private String description;
  private String createdBy;
  private ZonedDateTime createdAt;
  private String modifiedBy;
  private ZonedDateTime modifiedAt;
  private boolean active;
  /**
   * Holds either a trigger's API version or a flow's latest version number; deployChanges
   * truncates it to an int for flows.
   */
  private double version;
  
  /**
   * Starts empty. setErrors swaps in the passed list itself, so clearErrors afterwards empties
   * that caller's list.
   */
  private List<String> errors = new ArrayList<>();
  
  public MetadataType getType() {
    return type;
  }
  
  public ActionsTogglerItem setType(MetadataType type) {
    this.type = type;
    return this;
  }
  
  public String getName() {
    return name;
  }
  public ActionsTogglerItem setName(String name) {
    this.name = name;
    return this;
  }
  public String getLabel() {
    return label;
  }
  public ActionsTogglerItem setLabel(String label) {
    this.label = label;
    return this;
  }
  public String getDescription() {
    return description;
  }
  public ActionsTogglerItem setDescription(String description) {
    this.description = description;
    return this;
  }
  public boolean isActive() {
    return active;
  }
  public ActionsTogglerItem setActive(boolean active) {
    this.active = active;
    return this;
  }
  public String getSobject() {
    return sobject;
  }
  public ActionsTogglerItem setSobject(String sobject) {
    this.sobject = sobject;
    return this;
  }
  
  public double getVersion() {
    return version;
  }
  
  public ActionsTogglerItem setVersion(double latestVersion) {
    this.version = latestVersion;
    return this;
  }

  @Override
  public String getUILabel() {
    // Joins the type label, object, label, name, description and both user names with spaces; any
    // null field appears as the text null.
    return Utils.toLabel(getType().name()) + " " + getSobject() + " " + getLabel() + " " + getName() + " " + getDescription() + " " + getCreatedBy() + " " + getModifiedBy();
  }

  @Override
  public int hashCode() {
    // Hashes only name and type to stay consistent with equals; for example, rule R1 on Account
    // and rule R1 on Case get the same hash.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ActionsTogglerItem other = (ActionsTogglerItem) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (type != other.type)
      return false;
    return true;
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }
  
  public List<String> getErrors() {
    return errors;
  }
  
  public ActionsTogglerItem setErrors(List<String> errors) {
    this.errors = errors;
    return this;
  }

  public String getInternalId() {
    return internalId;
  }

  public void clearErrors() {
    errors.clear();
  }

  public String getNamespace() {
    return namespace;
  }

  public ActionsTogglerItem setNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public ActionsTogglerItem setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
    return this;
  }

  public ZonedDateTime getCreatedAt() {
    return createdAt;
  }

  public ActionsTogglerItem setCreatedAt(ZonedDateTime createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  public String getModifiedBy() {
    return modifiedBy;
  }

  public ActionsTogglerItem setModifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
    return this;
  }

  public ZonedDateTime getModifiedAt() {
    return modifiedAt;
  }

  public ActionsTogglerItem setModifiedAt(ZonedDateTime modifiedAt) {
    this.modifiedAt = modifiedAt;
    return this;
  }

  public String getFullName() {
    return fullName;
  }

  public ActionsTogglerItem setFullName(String fullName) {
    this.fullName = fullName;
    return this;
  }

  public String getId() {
    return id;
  }

  public ActionsTogglerItem setId(String id) {
    this.id = id;
    return this;
  }
}
