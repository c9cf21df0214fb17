package com.raldefen.common.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Free-form named properties, kept in one map that is serialized with its owner. Setters return
 * the subclass (T) so calls can be chained; setting a null value removes the property.
 */
public abstract class PropertiesBase<T> {
	private Map<String, Object> properties = new LinkedHashMap<>();

	private void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	public String getString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public String getString(String name, String defaultValue) {
		String value = getString(name);
		return Dtils.isBlank(value) ? defaultValue : value;
	}

	public T setString(String name, String value) {
		setProperty(name, value);
		return self();
	}

	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String value = getString(name);
		return Dtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public T setBoolean(String name, boolean value) {
		setProperty(name, value);
		return self();
	}

	/**
	 * An unreadable or missing value gives the default, and the result is clamped to min and max
	 * where those are given.
	 */
	public int getInt(String name, Integer defaultValue, Integer min, Integer max) {
		int value = Dtils.parseInt(getString(name), defaultValue == null ? 0 : defaultValue);
		if (min != null) {
			value = Math.max(min, value);
		}
		if (max != null) {
			value = Math.min(max, value);
		}
		return value;
	}

	public T setInt(String name, int value) {
		setProperty(name, value);
		return self();
	}
}
