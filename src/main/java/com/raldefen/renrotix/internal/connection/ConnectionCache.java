/*
 * Holds values of any type under string keys; set returns the cache itself so calls can be
 * chained, and clear drops every entry.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class ConnectionCache {
	private Map<String, Object> cache = Dtils.newMapIgnoreCase();
	
	public Object get(String key) {
		return cache.get(key);
	}
	
	public ConnectionCache set(String key, Object value) {
		cache.put(key, value);
		return this;
	}
	
	public void clear() {
		cache.clear();
	}
}
