/*
 * Carries a column's label and width as a mutable value; the no-argument constructor leaves label
 * null and width zero, and setters return this for chaining.
 */
package com.raldefen.renrotix.internal.common.datatable;

public class ColumnSettings {
	
	private String label;
	private int width;
	
	public ColumnSettings() {
	}
	
	public ColumnSettings(String label, int width) {
		this.label = label;
		this.width = width;
	}

	public String getLabel() {
		return label;
	}
	
	public ColumnSettings setLabel(String label) {
		this.label = label;
		return this;
	}
	
	public int getWidth() {
		return width;
	}

	public ColumnSettings setWidth(int width) {
		this.width = width;
		return this;
	}
	
	
	
}
