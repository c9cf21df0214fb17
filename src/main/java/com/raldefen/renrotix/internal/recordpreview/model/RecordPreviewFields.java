package com.raldefen.renrotix.internal.recordpreview.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields shown when previewing records of one object, e.g. Contact: Email.
 */
public class RecordPreviewFields {

	private String sobject;
	private List<String> fields = new ArrayList<>();

	public RecordPreviewFields() {
	}

	public RecordPreviewFields(String sobject, List<String> fields) {
		this.sobject = sobject;
		setFields(fields);
	}

	public String getSobject() {
		return sobject;
	}

	public RecordPreviewFields setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public List<String> getFields() {
		return fields;
	}

	public RecordPreviewFields setFields(List<String> fields) {
		this.fields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
		return this;
	}

	/**
	 * Appends the fields not already listed, ignoring case.
	 */
	public void addFields(List<String> newFields) {
		for (String field : newFields) {
			if (fields.stream().noneMatch(field::equalsIgnoreCase)) {
				fields.add(field);
			}
		}
	}
}
