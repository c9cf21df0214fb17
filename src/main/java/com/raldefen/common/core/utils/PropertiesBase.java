package com.raldefen.common.core.utils;

/**
 * Typed access to named properties. Subclasses hold the values and implement the plain get and
 * set methods; setters return the subclass (T) so calls can be chained.
 */
public abstract class PropertiesBase<T> {

	public abstract String getString(String name);

	/**
	 * A null value removes the property.
	 */
	public abstract T setString(String name, String value);

	public abstract T setBoolean(String name, boolean value);

	public abstract T setInt(String name, int value);

	/**
	 * The default is used for a missing or blank value.
	 */
	public String getString(String name, String defaultValue) {
		String value = getString(name);
		return Dtils.isBlank(value) ? defaultValue : value;
	}

	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String value = getString(name);
		return Dtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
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
}
