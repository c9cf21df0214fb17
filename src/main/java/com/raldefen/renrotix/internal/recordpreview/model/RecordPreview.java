/*
 * Holds one fetched record for preview: the object name, a map from field names to raw values, and
 * a list of child previews. The setters return the instance so calls can be chained. getString
 * converts a stored value through TypeUtils, while getValue returns it as stored.
 */
package com.raldefen.renrotix.internal.recordpreview.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordPreview implements ChildrenProvider<RecordPreview>{

	private String sobject;
	/**
	 * setValues replaces this map with the caller's map, and later reads use that map.
	 */
	private Map<String, Object> values = new HashMap<>();
	private List<RecordPreview> children = new ArrayList<>();

	public String getSobject() {
		return sobject;
	}

	public RecordPreview setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public RecordPreview setValues(Map<String, Object> values) {
		this.values = values;
		return this;
	}
	
	@Override
	public String toString() {
		return "RecordPreview [sobject=" + sobject + ", values=" + values + "]";
	}

	/**
	 * A missing key passes the map's result for that key to TypeUtils.toString.
	 */
	public String getString(String key) {
		return TypeUtils.toString(this.values.get(key));
	}
	
	public Object getValue(String key) {
		return this.values.get(key);
	}

	@Override
	public List<RecordPreview> getChildren() {
		return children;
	}
	
	
	
	
}
