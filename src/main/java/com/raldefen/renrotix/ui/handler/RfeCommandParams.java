package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

/**
 * Named parameters handed to a command handler through the triggering SWT event's data. Keys are
 * case-insensitive.
 */
public class RfeCommandParams {

	private Map<String, Object> params = Dtils.newMapIgnoreCase();

	public RfeCommandParams(String key, Object value) {
		set(key, value);
	}

	public RfeCommandParams set(String key, Object value) {
		params.put(key, value);
		return this;
	}

	public Object get(String key) {
		return params.get(key);
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
