/*
 * Caches preview values for each field of each sObject in a two-level map whose object and field
 * keys both match ignoring case.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;
import java.util.Map;

public class FieldPreviewContent implements JsonSerializable {

	private Map<String, Map<String, List<FieldPreviewValue>>> content = Dtils.newMapIgnoreCase();

	public List<FieldPreviewValue> getFieldPreview(String sobject, String field) {
		Map<String, List<FieldPreviewValue>> objectCache = content.get(sobject);
		if (objectCache == null) {
			return null;
		}
		return objectCache.get(field);
	}

	/**
	 * Creates the object's inner map on first use, and setting a field again replaces its values.
	 * getFieldPreview returns null for an unknown object and for an unknown field alike.
	 */
	public void setFieldPreview(String sobject, String field, List<FieldPreviewValue> values) {
		Map<String, List<FieldPreviewValue>> objectCache = content.get(sobject);
		if (objectCache == null) {
			objectCache = Dtils.newMapIgnoreCase();
			content.put(sobject, objectCache);
		}
		objectCache.put(field, values);
	}
}
