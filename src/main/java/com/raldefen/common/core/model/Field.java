package com.raldefen.common.core.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.UILabelProvider;

import java.util.List;

/**
 * A column of a data set: name, optional label and type, display width and the formats used to
 * parse or print its values. Fields sort by name, ignoring case.
 */
public class Field implements UILabelProvider, Comparable<Field> {

	private String name;
	private String label;
	private FieldType type;
	private Integer width;
	private List<String> formats;
	private String description;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Field setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public Field setLabel(String label) {
		this.label = label;
		return this;
	}

	/** The label, or the name when there is no label. */
	@Override
	public String getUILabel() {
		return label == null || label.isBlank() ? name : label;
	}

	public FieldType getType() {
		return type;
	}

	public Field setType(FieldType type) {
		this.type = type;
		return this;
	}

	public Integer getWidth() {
		return width;
	}

	public Field setWidth(Integer width) {
		this.width = width;
		return this;
	}

	public List<String> getFormats() {
		return formats;
	}

	public Field setFormats(List<String> formats) {
		this.formats = formats;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Field setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public int compareTo(Field other) {
		return TypeUtils.compare(name, other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
