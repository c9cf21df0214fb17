package com.raldefen.renrotix.internal.connection.model;

/**
 * One record's value of a previewed field. Kept in FieldPreviewContent, so it is JSON serialized.
 */
public class FieldPreviewValue {
	private String id;
	private Object value;

	public FieldPreviewValue() {
	}

	public FieldPreviewValue(String id, Object value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}
}
