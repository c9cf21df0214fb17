/*
 * Holds descriptive data for one metadata type, filled in from a describe call or read from
 * reference data through Jackson. Types form a tree through parent, children and parentName.
 * Because the parent reference is excluded from JSON, it stays null after loading until setParent
 * is called, and setParent also adds this info to the parent's children. Setters return this so
 * that an info can be built in one chained expression.
 */
package com.raldefen.common.sfdc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a metadata type, as reported by describeMetadata or kept as reference data.
 */
public class MetadataTypeInfo {
	private String name;
	private String label;
	private String pluralLabel;
	private String folder;
	private String extn;
	private boolean hasMetaXml;
	private boolean inFolders;
	private String parentName;
	@JsonIgnore
	private MetadataTypeInfo parent;
	/**
	 * Starts empty. setChildren replaces the list object, and a later setParent on a child appends
	 * to whichever list the parent holds at that moment.
	 */
	private List<MetadataTypeInfo> children = new ArrayList<>();
	private String documentation;
	private boolean deprecated;
	/**
	 * All components are in one file, named here, e.g. "CustomLabels.labels".
	 */
	private boolean singleFile;
	private String singleFileName;
	private boolean supportsWildCards;

	/**
	 * Also registers this info as a child of the given parent.
	 */
	public MetadataTypeInfo setParent(MetadataTypeInfo parent) {
		this.parent = parent;
		// The contains check stops repeated setParent calls from adding the same info twice.
		// Without an equals override, contains compares by identity. Switching to a new parent
		// does not remove this info from the old parent's children.
		if (parent != null && !parent.getChildren().contains(this)) parent.getChildren().add(this);
		return this;
	}

	@JsonIgnore
	public String getEffectiveLabel() {
		// A missing or blank label falls back to the name, so a label of " " shows the type name.
		return label == null || label.isBlank() ? name : label;
	}

	@Override
	public String toString() {
		// Shows only the name, folder, suffix and the two flags that decide file layout.
		return name + " [folder=" + folder + ", extn=" + extn + ", inFolders=" + inFolders + ", metaXml=" + hasMetaXml + "]";
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getPluralLabel() {
		return pluralLabel;
	}

	public String getFolder() {
		return folder;
	}

	public String getExtn() {
		return extn;
	}

	public boolean isHasMetaXml() {
		return hasMetaXml;
	}

	public boolean isInFolders() {
		return inFolders;
	}

	public String getParentName() {
		return parentName;
	}

	public MetadataTypeInfo getParent() {
		return parent;
	}

	public List<MetadataTypeInfo> getChildren() {
		return children;
	}

	public String getDocumentation() {
		return documentation;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	/**
	 * All components are in one file, named here, e.g. "CustomLabels.labels".
	 */
	public boolean isSingleFile() {
		return singleFile;
	}

	public String getSingleFileName() {
		return singleFileName;
	}

	public boolean isSupportsWildCards() {
		return supportsWildCards;
	}

	public MetadataTypeInfo setName(String name) {
		this.name = name;
		return this;
	}

	public MetadataTypeInfo setLabel(String label) {
		this.label = label;
		return this;
	}

	public MetadataTypeInfo setPluralLabel(String pluralLabel) {
		this.pluralLabel = pluralLabel;
		return this;
	}

	public MetadataTypeInfo setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public MetadataTypeInfo setExtn(String extn) {
		this.extn = extn;
		return this;
	}

	public MetadataTypeInfo setHasMetaXml(boolean hasMetaXml) {
		this.hasMetaXml = hasMetaXml;
		return this;
	}

	public MetadataTypeInfo setInFolders(boolean inFolders) {
		this.inFolders = inFolders;
		return this;
	}

	public MetadataTypeInfo setParentName(String parentName) {
		this.parentName = parentName;
		return this;
	}

	public MetadataTypeInfo setChildren(List<MetadataTypeInfo> children) {
		this.children = children;
		return this;
	}

	public MetadataTypeInfo setDocumentation(String documentation) {
		this.documentation = documentation;
		return this;
	}

	public MetadataTypeInfo setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
		return this;
	}

	/**
	 * All components are in one file, named here, e.g. "CustomLabels.labels".
	 * @return {@code this}.
	 */
	public MetadataTypeInfo setSingleFile(boolean singleFile) {
		this.singleFile = singleFile;
		return this;
	}

	public MetadataTypeInfo setSingleFileName(String singleFileName) {
		this.singleFileName = singleFileName;
		return this;
	}

	public MetadataTypeInfo setSupportsWildCards(boolean supportsWildCards) {
		this.supportsWildCards = supportsWildCards;
		return this;
	}
}
