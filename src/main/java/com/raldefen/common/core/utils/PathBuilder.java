package com.raldefen.common.core.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a file from a path, an optional parent directory and ${name} params, e.g. path
 * "status-step${step.index}.csv" with step.index=2 gives "status-step2.csv".
 */
public class PathBuilder {
	private String parent;
	private String path;
	private final Map<String, Object> params = new LinkedHashMap<>();

	public PathBuilder setParent(String parent) {
		this.parent = parent;
		return this;
	}

	public PathBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public PathBuilder addParam(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public File buildFile() {
		String result = Dtils.replaceVars(path, params);
		return parent == null ? new File(result) : new File(parent, result);
	}
}
