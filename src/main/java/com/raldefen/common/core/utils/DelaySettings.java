package com.raldefen.common.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A delay type with its properties: "delay" for fixed and exponential (the first wait; an optional
 * "max" caps the growth), "min" and "max" for random. Values are milliseconds, as numbers or strings.
 */
public class DelaySettings {
	private DelayType type = DelayType.fixed;
	private Map<String, Object> properties = new HashMap<>(Map.of("delay", "1000"));

	public DelayType getType() {
		return type;
	}

	public DelaySettings setType(DelayType type) {
		this.type = type;
		return this;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public DelaySettings setProperties(Map<String, Object> properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public String toString() {
		return type + " " + properties;
	}
}
