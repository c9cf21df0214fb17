package com.raldefen.common.sfdc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Description of a metadata type, as reported by describeMetadata or kept as reference data.
 */
@Getter
@Setter
@Accessors(chain = true)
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
	private List<MetadataTypeInfo> children = new ArrayList<>();
	private String documentation;
	private boolean deprecated;
	/** All components are in one file, named here, e.g. "CustomLabels.labels". */
	private boolean singleFile;
	private String singleFileName;
	private boolean supportsWildCards;

	/**
	 * Also registers this info as a child of the given parent.
	 */
	public MetadataTypeInfo setParent(MetadataTypeInfo parent) {
		this.parent = parent;
		if (parent != null && !parent.getChildren().contains(this))
			parent.getChildren().add(this);
		return this;
	}

	@JsonIgnore
	public String getEffectiveLabel() {
		return label == null || label.isBlank() ? name : label;
	}

	@Override
	public String toString() {
		return name + " [folder=" + folder + ", extn=" + extn + ", inFolders=" + inFolders + ", metaXml=" + hasMetaXml + "]";
	}
}
