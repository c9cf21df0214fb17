/*
 * Abstract JSON model that adds describe flags, labels, sharing models and documentation on top of
 * SobjectBase. The mapper fills each field through its setter, matched by the JSON key. getCrud is
 * excluded from serialization and condenses four of the flags into operation letters.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The describe properties that an object's summary (describe global) and its details (describe
 * sObject) share, with the EntityDefinition flags; field names follow the describe JSON.
 */
public abstract class SobjectDescribeBase extends SobjectBase {
	private boolean activateable;
	/**
	 * Spelled as in the describe JSON. Together with queryable, updateable and deletable it feeds
	 * the letters of getCrud.
	 */
	private boolean createable;
	/** The describe's own flag; isCustom() stays the category based check of SobjectBase. */
	private boolean custom;
	/**
	 * Field names must match the JSON keys exactly. A key with no matching setter leaves its
	 * boolean at the default false.
	 */
	private boolean customSetting;
	private boolean deletable;
	private boolean deprecatedAndHidden;
	private boolean feedEnabled;
	private boolean hasSubtypes;
	/**
	 * String properties stay null when their key is missing from the JSON.
	 */
	private String labelPlural;
	private boolean layoutable;
	private boolean mergeable;
	private boolean mruEnabled;
	/**
	 * Read access supplies the R of getCrud.
	 */
	private boolean queryable;
	private boolean replicateable;
	private boolean retrieveable;
	private boolean searchable;
	private boolean triggerable;
	private boolean undeletable;
	private boolean updateable;
	private boolean searchLayoutable;
	private boolean compactLayoutable;
	private boolean autoActivityCaptureEnabled;
	/**
	 * The ever* names are spelled Creatable, Deletable and Updatable without an extra e, unlike
	 * createable and updateable above. Renaming them to match would break the key mapping.
	 */
	private boolean everCreatable;
	private boolean everDeletable;
	private boolean everUpdatable;
	private boolean workflowEnabled;
	private boolean customizable;
	private boolean processEnabled;
	private String masterLabel;
	/**
	 * Both sharing models are kept as plain strings, as delivered, without an enum.
	 */
	private String externalSharingModel;
	private String internalSharingModel;
	private String documentation;

	public boolean isActivateable() { return activateable; }
	public void setActivateable(boolean activateable) { this.activateable = activateable; }
	public boolean isCreateable() { return createable; }
	public void setCreateable(boolean createable) { this.createable = createable; }
	/**
	 * No matching getter exists for custom. Calls to isCustom() therefore still return
	 * SobjectBase's result, never this stored flag.
	 */
	public void setCustom(boolean custom) { this.custom = custom; }
	public boolean isCustomSetting() { return customSetting; }
	public void setCustomSetting(boolean customSetting) { this.customSetting = customSetting; }
	public boolean isDeletable() { return deletable; }
	public void setDeletable(boolean deletable) { this.deletable = deletable; }
	public boolean isDeprecatedAndHidden() { return deprecatedAndHidden; }
	public void setDeprecatedAndHidden(boolean deprecatedAndHidden) { this.deprecatedAndHidden = deprecatedAndHidden; }
	public boolean isFeedEnabled() { return feedEnabled; }
	public void setFeedEnabled(boolean feedEnabled) { this.feedEnabled = feedEnabled; }
	/**
	 * The getter keeps the is + field name form, so the bean property stays hasSubtypes, the same
	 * as the JSON key.
	 */
	public boolean isHasSubtypes() { return hasSubtypes; }
	public void setHasSubtypes(boolean hasSubtypes) { this.hasSubtypes = hasSubtypes; }
	public String getLabelPlural() { return labelPlural; }
	public void setLabelPlural(String labelPlural) { this.labelPlural = labelPlural; }
	public boolean isLayoutable() { return layoutable; }
	public void setLayoutable(boolean layoutable) { this.layoutable = layoutable; }
	public boolean isMergeable() { return mergeable; }
	public void setMergeable(boolean mergeable) { this.mergeable = mergeable; }
	public boolean isMruEnabled() { return mruEnabled; }
	public void setMruEnabled(boolean mruEnabled) { this.mruEnabled = mruEnabled; }
	public boolean isQueryable() { return queryable; }
	public void setQueryable(boolean queryable) { this.queryable = queryable; }
	public boolean isReplicateable() { return replicateable; }
	public void setReplicateable(boolean replicateable) { this.replicateable = replicateable; }
	public boolean isRetrieveable() { return retrieveable; }
	public void setRetrieveable(boolean retrieveable) { this.retrieveable = retrieveable; }
	public boolean isSearchable() { return searchable; }
	public void setSearchable(boolean searchable) { this.searchable = searchable; }
	public boolean isTriggerable() { return triggerable; }
	public void setTriggerable(boolean triggerable) { this.triggerable = triggerable; }
	public boolean isUndeletable() { return undeletable; }
	public void setUndeletable(boolean undeletable) { this.undeletable = undeletable; }
	public boolean isUpdateable() { return updateable; }
	public void setUpdateable(boolean updateable) { this.updateable = updateable; }
	public boolean isSearchLayoutable() { return searchLayoutable; }
	public void setSearchLayoutable(boolean searchLayoutable) { this.searchLayoutable = searchLayoutable; }
	public boolean isCompactLayoutable() { return compactLayoutable; }
	public void setCompactLayoutable(boolean compactLayoutable) { this.compactLayoutable = compactLayoutable; }
	public boolean isAutoActivityCaptureEnabled() { return autoActivityCaptureEnabled; }
	public void setAutoActivityCaptureEnabled(boolean autoActivityCaptureEnabled) { this.autoActivityCaptureEnabled = autoActivityCaptureEnabled; }
	public boolean isEverCreatable() { return everCreatable; }
	public void setEverCreatable(boolean everCreatable) { this.everCreatable = everCreatable; }
	public boolean isEverDeletable() { return everDeletable; }
	public void setEverDeletable(boolean everDeletable) { this.everDeletable = everDeletable; }
	public boolean isEverUpdatable() { return everUpdatable; }
	public void setEverUpdatable(boolean everUpdatable) { this.everUpdatable = everUpdatable; }
	public boolean isWorkflowEnabled() { return workflowEnabled; }
	public void setWorkflowEnabled(boolean workflowEnabled) { this.workflowEnabled = workflowEnabled; }
	public boolean isCustomizable() { return customizable; }
	public void setCustomizable(boolean customizable) { this.customizable = customizable; }
	public boolean isProcessEnabled() { return processEnabled; }
	public void setProcessEnabled(boolean processEnabled) { this.processEnabled = processEnabled; }
	public String getMasterLabel() { return masterLabel; }
	public void setMasterLabel(String masterLabel) { this.masterLabel = masterLabel; }
	public String getExternalSharingModel() { return externalSharingModel; }
	public void setExternalSharingModel(String externalSharingModel) { this.externalSharingModel = externalSharingModel; }
	public String getInternalSharingModel() { return internalSharingModel; }
	public void setInternalSharingModel(String internalSharingModel) { this.internalSharingModel = internalSharingModel; }
	public String getDocumentation() { return documentation; }
	/**
	 * Documentation is free text, kept as received.
	 */
	public void setDocumentation(String documentation) { this.documentation = documentation; }

	/**
	 * Letters for the allowed operations, e.g. "CRUD" or "R" for a read-only object.
	 */
	@JsonIgnore
	public String getCrud() {
		// Letters always come in C, R, U, D order, and a letter appears only when its flag is
		// true. For example, createable and queryable true with the other two false gives "CR";
		// all four false gives an empty string.
		return (createable ? "C" : "") + (queryable ? "R" : "") + (updateable ? "U" : "") + (deletable ? "D" : "");
	}
}
