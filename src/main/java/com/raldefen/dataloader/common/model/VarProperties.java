package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.PropertiesBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Named properties, saved with the owner, plus the run's variable handler for ${var} placeholders.
 * Values are returned as stored. The map lives here rather than in PropertiesBase because owners
 * replace it whole (Url fills it from its query string, the dataloader copies it between sources).
 */
public class VarProperties<T> extends PropertiesBase<T> {
	protected Map<String, Object> properties = new HashMap<>();
	protected transient VarHandler varHandler = new VarHandler();

	@Override
	public String getString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	@Override
	public T setString(String name, String value) {
		return setProperty(name, value);
	}

	@Override
	public T setBoolean(String name, boolean value) {
		return setProperty(name, value);
	}

	@Override
	public T setInt(String name, int value) {
		return setProperty(name, value);
	}

	/**
	 * A null value removes the property.
	 */
	@SuppressWarnings("unchecked")
	private T setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
		return (T) this;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	@SuppressWarnings("unchecked")
	public T setProperties(Map<String, Object> properties) {
		this.properties = properties == null ? new HashMap<>() : properties;
		return (T) this;
	}

	public VarHandler getVarHandler() {
		return varHandler;
	}

	@SuppressWarnings("unchecked")
	public T setVarHandler(VarHandler varHandler) {
		this.varHandler = varHandler;
		return (T) this;
	}
}
