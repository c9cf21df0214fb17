package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A field of an sobject description. Reference fields name their parent sobjects and the
 * relationship name used in SOQL paths, e.g. OwnerId with parent field name "Owner".
 */
@Getter
@Setter
@Accessors(chain = true)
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
}
