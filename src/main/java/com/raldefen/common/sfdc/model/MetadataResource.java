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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One metadata component as listed by listMetadata, e.g. ApexClass "MyClass" in
 * "classes/MyClass.cls". The diff status, the counterpart in another org and the tree links are
 * UI state and are not saved.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MetadataResource implements UILabelProvider {
	private MetadataType type;
	private String fullName;
	private String name;
	/** Parent object of a child component or folder of a foldered one. */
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

	public MetadataResource() {
	}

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
		if (type != null && fullName != null) {
			this.name = MetadataUtils.getName(type, fullName);
			if (type.isChild() && fullName.contains("."))
				this.parent = StringUtils.substringBefore(fullName, ".");
			else if (type.isFolderedType() && fullName.contains("/"))
				this.parent = StringUtils.substringBeforeLast(fullName, "/");
			if (namespace == null)
				this.namespace = MetadataUtils.getNamespaceFromName(name);
		}
		return this;
	}

	public MetadataResource setType(MetadataType type) {
		this.type = type;
		return setFullName(fullName);
	}

	@JsonIgnore
	public String getUniqueKey() {
		return type + "-" + fullName;
	}

	/**
	 * The name with url escapes decoded, e.g. "Account-Account %28Sales%29" gives "Account-Account (Sales)".
	 */
	@JsonIgnore
	@Override
	public String getUILabel() {
		String label = StringUtils.defaultString(name, fullName);
		return label != null && label.contains("%") ? URLDecoder.decode(label.replace("+", "%2B"), StandardCharsets.UTF_8) : label;
	}

	@JsonIgnore
	public String getSearchKey() {
		return StringUtils.defaultString(fileName, fullName);
	}

	@JsonIgnore
	public String getSortKey() {
		return StringUtils.lowerCase(getSearchKey());
	}

	@JsonIgnore
	public boolean isProfileOrPermset() {
		return type == MetadataType.Profile || type == MetadataType.PermissionSet;
	}

	public MetadataResource addChild(MetadataResource child) {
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
}
