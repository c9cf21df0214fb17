/*
 * Describes one editor column: its label, the metadata property it maps to, cell type, width,
 * optional length limit, choice map and display and editing flags. Every setter returns the same
 * instance, which lets MetadataEditUtils configure each column in one chained expression inside a
 * list literal.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.google.common.collect.BiMap;

public class MetadataFieldInfo {
	private String label;
	private String name;
	private DatatableColType type;
	/**
	 * Left null when no limit applies; MetadataEditUtils.validate skips the length check for such
	 * columns.
	 */
	private Integer maxLength;
	/**
	 * Keys are API values and values are display text; as a BiMap it can also be read from display
	 * text back to API value through inverse().
	 */
	private BiMap<String, String> apiUIValueMap;
	/**
	 * The only constructor always assigns colSize, so this 150 is never what an instance ends up
	 * holding.
	 */
	private int colSize = 150;
	private boolean textArea;
	private boolean required;
	private Class enumClass;
	/**
	 * These three flags start true, and none of the MetadataEditUtils column lists changes them.
	 */
	private boolean showInAdd = true;
	private boolean showInEdit = true;
	private boolean editable = true;
	
	public MetadataFieldInfo(String label, String name, DatatableColType type, int colSize, Integer maxLength) {
		this.label = label;
		this.name = name;
		this.type = type;
		this.colSize = colSize;
		this.maxLength = maxLength;
	}
	public String getLabel() {
		return label;
	}
	public MetadataFieldInfo setLabel(String label) {
		this.label = label;
		return this;
	}
	public DatatableColType getType() {
		return type;
	}
	public MetadataFieldInfo setType(DatatableColType type) {
		this.type = type;
		return this;
	}
	public Integer getMaxLength() {
		return maxLength;
	}
	public MetadataFieldInfo setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}
	public BiMap<String, String> getApiUIValueMap() {
		return apiUIValueMap;
	}
	public MetadataFieldInfo setApiUIValueMap(BiMap<String, String> apiUIValueMap) {
		this.apiUIValueMap = apiUIValueMap;
		return this;
	}
	public int getColSize() {
		return colSize;
	}
	public MetadataFieldInfo setColSize(int colSize) {
		this.colSize = colSize;
		return this;
	}
	public boolean isTextArea() {
		return textArea;
	}
	public MetadataFieldInfo setTextArea(boolean textArea) {
		this.textArea = textArea;
		return this;
	}
	public boolean isRequired() {
		return required;
	}
	public MetadataFieldInfo setRequired(boolean required) {
		this.required = required;
		return this;
	}
	public String getName() {
		return name;
	}
	public MetadataFieldInfo setName(String name) {
		this.name = name;
		return this;
	}
	public Class getEnumClass() {
		return enumClass;
	}
	public MetadataFieldInfo setEnumClass(Class enumClass) {
		this.enumClass = enumClass;
		return this;
	}
	public boolean isShowInAdd() {
		return showInAdd;
	}
	public MetadataFieldInfo setShowInAdd(boolean showInAdd) {
		this.showInAdd = showInAdd;
		return this;
	}
	public boolean isShowInEdit() {
		return showInEdit;
	}
	public MetadataFieldInfo setShowInEdit(boolean showInEdit) {
		this.showInEdit = showInEdit;
		return this;
	}
	public boolean isEditable() {
		return editable;
	}
	public MetadataFieldInfo setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}
}
