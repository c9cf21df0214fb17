package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of an sobject description. Reference fields name their parent sobjects and the
 * relationship name used in SOQL paths, e.g. OwnerId with parent field name "Owner".
 */
public class SobjectField {
	private String name;
	private String label;
	private SfdcFieldType type;
	private boolean createable;
	private boolean updateable;
	private String parentFieldName;
	private List<String> parentSobjects = new ArrayList<>();

	public boolean isId() {
		return type == SfdcFieldType.id;
	}

	/**
	 * First parent sobject of a reference field, or null.
	 */
	public String getParentSobject() {
		return parentSobjects.isEmpty() ? null : parentSobjects.get(0);
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public SfdcFieldType getType() {
		return type;
	}

	public boolean isCreateable() {
		return createable;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public String getParentFieldName() {
		return parentFieldName;
	}

	public List<String> getParentSobjects() {
		return parentSobjects;
	}

	public SobjectField setName(String name) {
		this.name = name;
		return this;
	}

	public SobjectField setLabel(String label) {
		this.label = label;
		return this;
	}

	public SobjectField setType(SfdcFieldType type) {
		this.type = type;
		return this;
	}

	public SobjectField setCreateable(boolean createable) {
		this.createable = createable;
		return this;
	}

	public SobjectField setUpdateable(boolean updateable) {
		this.updateable = updateable;
		return this;
	}

	public SobjectField setParentFieldName(String parentFieldName) {
		this.parentFieldName = parentFieldName;
		return this;
	}

	public SobjectField setParentSobjects(List<String> parentSobjects) {
		this.parentSobjects = parentSobjects;
		return this;
	}
}
