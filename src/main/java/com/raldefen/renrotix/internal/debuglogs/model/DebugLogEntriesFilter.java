/*
 * Carries the settings for filtering and highlighting debug log entries: type lists to include and
 * exclude as strings, a map of highlights, and a flag for standard highlights that defaults to
 * true. Every setter returns the filter so calls can be chained, and the class is marked
 * JsonSerializable.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class DebugLogEntriesFilter implements JsonSerializable {
	private String includeTypes;
	private String excludeTypes;
	private Map<String, String> highlights = Dtils.newMapIgnoreCase();
	private boolean standardHighlights = true;
	
	public String getIncludeTypes() {
		return includeTypes;
	}
	public DebugLogEntriesFilter setIncludeTypes(String includeTypes) {
		this.includeTypes = includeTypes;
		return this;
	}
	public String getExcludeTypes() {
		return excludeTypes;
	}
	public DebugLogEntriesFilter setExcludeTypes(String excludeTypes) {
		this.excludeTypes = excludeTypes;
		return this;
	}
	public boolean isStandardHighlights() {
		return standardHighlights;
	}
	public DebugLogEntriesFilter setStandardHighlights(boolean standardHighlights) {
		this.standardHighlights = standardHighlights;
		return this;
	}
	public Map<String, String> getHighlights() {
		return highlights;
	}
	/**
	 * Replaces the whole map; passing null makes getHighlights return null instead of the default
	 * map.
	 */
	public DebugLogEntriesFilter setHighlights(Map<String, String> highlights) {
		this.highlights = highlights;
		return this;
	}
}
