package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.model.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of one component as named items, e.g. the source and the -meta.xml of a class. Text
 * content is a String, binary content a byte[].
 */
public class MetadataComponentContent {
	private final List<Pair<String, Object>> items = new ArrayList<>();

	public List<Pair<String, Object>> getItems() {
		return items;
	}

	public MetadataComponentContent add(String name, Object content) {
		items.add(new Pair<>(name, content));
		return this;
	}
}
