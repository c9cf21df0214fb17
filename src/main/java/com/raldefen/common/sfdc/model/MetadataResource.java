/*
 * Represents one listed metadata component, built around its type and full name. setFullName
 * derives the name, parent and namespace from those two values, and setType re-runs that
 * derivation, so the derived fields fill in whichever of the two is set last. Listing details such
 * as ids, users and dates are plain fields. Change type, diff status, the matching resource in
 * another org and the parent and child links are runtime state excluded from JSON. Identity,
 * search and sort keys are built from the type, full name and file name.
 */
package com.raldefen.common.sfdc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.model.ChangeType;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.internal.MetadataUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One metadata component as listed by listMetadata, e.g. ApexClass "MyClass" in
 * "classes/MyClass.cls". The diff status, the counterpart in another org and the tree links are
 * UI state and are not saved.
 */
public class MetadataResource implements UILabelProvider {
	private MetadataType type;
	private String fullName;
	private String name;
	/**
	 * Parent object of a child component or folder of a foldered one.
	 */
	private String parent;
	private String fileName;
	private String namespace;
	private String id;
	private String manageableState;
	private String createdById;
	private String createdByName;
	private ZonedDateTime createdDate;
	private String lastModifiedById;
	private String lastModifiedByName;
	private ZonedDateTime lastModifiedDate;
	@JsonIgnore
	private ChangeType changeType;
	@JsonIgnore
	private DiffStatus diffStatus = DiffStatus.not_calculated;
	@JsonIgnore
	private MetadataResource otherResource;
	@JsonIgnore
	private MetadataResource parentResource;
	@JsonIgnore
	private List<MetadataResource> children = new ArrayList<>();

	/**
	 * Nothing is derived here; name, parent and namespace stay null until both type and full name
	 * have been set.
	 */
	public MetadataResource() {
	}

	/**
	 * The type is assigned before setFullName so the derivation can run. The file name is computed
	 * only here, from the type and full name.
	 */
	public MetadataResource(MetadataType type, String fullName) {
		this.type = type;
		setFullName(fullName);
		this.fileName = MetadataUtils.getFileName(type, fullName);
	}

	/**
	 * Also derives the name, parent and namespace from the full name once the type is known.
	 */
	public MetadataResource setFullName(String fullName) {
		this.fullName = fullName;
		// Derivation waits until both values are present; otherwise only the full name is stored.
		if (type != null && fullName != null) {
			this.name = MetadataUtils.getName(type, fullName);
			// Child types take the text before the first dot, so CustomField "Account.Site__c"
			// gives "Account". Foldered types take the text before the last slash, so Report
			// "Sales/Sub/R1" gives "Sales/Sub". A name without the separator leaves the parent as
			// it was.
			if (type.isChild() && fullName.contains(".")) this.parent = StringUtils.substringBefore(fullName, ".");
			 else if (type.isFolderedType() && fullName.contains("/")) this.parent = StringUtils.substringBeforeLast(fullName, "/");
			// A namespace that is already set is kept; only a missing one is derived, and it is
			// derived from the derived name.
			if (namespace == null) this.namespace = MetadataUtils.getNamespaceFromName(name);
		}
		return this;
	}

	public MetadataResource setType(MetadataType type) {
		this.type = type;
		// Re-derives from the current full name, so a type set after the name still fills in the
		// name, parent and namespace.
		return setFullName(fullName);
	}

	@JsonIgnore
	public String getUniqueKey() {
		// Joining the type with the full name keeps equal full names of different types apart,
		// e.g. "ApexClass-Util" and "ApexPage-Util".
		return type + "-" + fullName;
	}

	/**
	 * The name with url escapes decoded, e.g. "Account-Account %28Sales%29" gives "Account-Account (Sales)".
	 */
	@JsonIgnore
	@Override
	public String getUILabel() {
		// Falls back to the full name when no name was derived or set.
		String label = StringUtils.defaultString(name, fullName);
		// A plus is escaped to %2B before decoding so that it stays a literal plus instead of
		// turning into a space. A label without a percent sign is returned unchanged, pluses
		// included.
		return label != null && label.contains("%") ? URLDecoder.decode(label.replace("+", "%2B"), StandardCharsets.UTF_8) : label;
	}

	@JsonIgnore
	public String getSearchKey() {
		// Falls back to the full name when no file name is known, as for a resource made with the
		// no-argument constructor.
		return StringUtils.defaultString(fileName, fullName);
	}

	@JsonIgnore
	public String getSortKey() {
		// The lower-cased key gives case-insensitive ordering; StringUtils.lowerCase returns null
		// for a null key.
		return StringUtils.lowerCase(getSearchKey());
	}

	@JsonIgnore
	public boolean isProfileOrPermset() {
		return type == MetadataType.Profile || type == MetadataType.PermissionSet;
	}

	public MetadataResource addChild(MetadataResource child) {
		// Only appends to this resource's list; the child's parentResource is not set here.
		children.add(child);
		return this;
	}

	public void clearChildren() {
		children.clear();
	}

	@Override
	public String toString() {
		return type + ":" + fullName;
	}

	public MetadataType getType() {
		return type;
	}

	public String getFullName() {
		return fullName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Parent object of a child component or folder of a foldered one.
	 */
	public String getParent() {
		return parent;
	}

	public String getFileName() {
		return fileName;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getId() {
		return id;
	}

	public String getManageableState() {
		return manageableState;
	}

	public String getCreatedById() {
		return createdById;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public String getLastModifiedById() {
		return lastModifiedById;
	}

	public String getLastModifiedByName() {
		return lastModifiedByName;
	}

	public ZonedDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public DiffStatus getDiffStatus() {
		return diffStatus;
	}

	public MetadataResource getOtherResource() {
		return otherResource;
	}

	public MetadataResource getParentResource() {
		return parentResource;
	}

	public List<MetadataResource> getChildren() {
		return children;
	}

	public MetadataResource setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Parent object of a child component or folder of a foldered one.
	 * @return {@code this}.
	 */
	public MetadataResource setParent(String parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * setFullName does not refresh the file name, so after changing the full name this setter must
	 * be called as well.
	 */
	public MetadataResource setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public MetadataResource setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public MetadataResource setId(String id) {
		this.id = id;
		return this;
	}

	public MetadataResource setManageableState(String manageableState) {
		this.manageableState = manageableState;
		return this;
	}

	public MetadataResource setCreatedById(String createdById) {
		this.createdById = createdById;
		return this;
	}

	public MetadataResource setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
		return this;
	}

	public MetadataResource setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public MetadataResource setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
		return this;
	}

	public MetadataResource setLastModifiedByName(String lastModifiedByName) {
		this.lastModifiedByName = lastModifiedByName;
		return this;
	}

	public MetadataResource setLastModifiedDate(ZonedDateTime lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
		return this;
	}

	@JsonIgnore
	public MetadataResource setChangeType(ChangeType changeType) {
		this.changeType = changeType;
		return this;
	}

	@JsonIgnore
	public MetadataResource setDiffStatus(DiffStatus diffStatus) {
		this.diffStatus = diffStatus;
		return this;
	}

	@JsonIgnore
	public MetadataResource setOtherResource(MetadataResource otherResource) {
		this.otherResource = otherResource;
		return this;
	}

	@JsonIgnore
	public MetadataResource setParentResource(MetadataResource parentResource) {
		this.parentResource = parentResource;
		return this;
	}

	@JsonIgnore
	public MetadataResource setChildren(List<MetadataResource> children) {
		// Replaces the list object itself; addChild and clearChildren then act on the list that
		// was passed in.
		this.children = children;
		return this;
	}
}
