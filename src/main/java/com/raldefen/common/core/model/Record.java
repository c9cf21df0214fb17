package com.raldefen.common.core.model;

import com.raldefen.common.core.type.TypeUtils;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One row of data: field values by name (looked up ignoring case, insertion order kept) plus the
 * processing outcome of a data load (status, errors, time processed, position in the input).
 */
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new ValuesMap();
	private List<String> errors = new ArrayList<>();
	private RecordStatus status;
	private ZonedDateTime processedAt;
	private int index;
	private String internalId;

	public Object get(String field) {
		return values.get(field);
	}

	public String getString(String field) {
		return TypeUtils.toString(get(field));
	}

	public Integer getInt(String field) {
		return TypeUtils.toInteger(get(field));
	}

	/** False when the value is missing. */
	public boolean getBoolean(String field) {
		return Boolean.TRUE.equals(TypeUtils.toBoolean(get(field)));
	}

	public Record set(String field, Object value) {
		values.put(field, value);
		return this;
	}

	/** Replaces all values with the entries of the map. */
	public Record setValues(Map<String, Object> newValues) {
		values.clear();
		values.putAll(newValues);
		return this;
	}

	/** The live map of values; changes to it change the record. */
	public Map<String, Object> getValuesMap() {
		return values;
	}

	public Collection<Object> getValues() {
		return values.values();
	}

	/** The value of the "Id" field. */
	public String getId() {
		return getString("Id");
	}

	public Record setId(String id) {
		return set("Id", id);
	}

	/** The value of the "Name" field. */
	public String getName() {
		return getString("Name");
	}

	public Record setName(String name) {
		return set("Name", name);
	}

	/** A random id made on first use, for records that have no real id yet. */
	public String getInternalId() {
		if (internalId == null) {
			internalId = UUID.randomUUID().toString();
		}
		return internalId;
	}

	public List<String> getErrors() {
		return errors;
	}

	public Record setErrors(List<String> errors) {
		this.errors = errors == null ? new ArrayList<>() : new ArrayList<>(errors);
		return this;
	}

	public Record addError(String error) {
		errors.add(error);
		return this;
	}

	/** True when an error was added or the status is error. */
	public boolean isErrored() {
		return !errors.isEmpty() || status == RecordStatus.error;
	}

	/** Only an explicit not_processed counts; a freshly read record has no status and is processed. */
	public boolean isNotProcessed() {
		return status == RecordStatus.not_processed;
	}

	public RecordStatus getStatus() {
		return status;
	}

	public Record setStatus(RecordStatus status) {
		this.status = status;
		return this;
	}

	public ZonedDateTime getProcessedAt() {
		return processedAt;
	}

	public Record setProcessedAt(ZonedDateTime processedAt) {
		this.processedAt = processedAt;
		return this;
	}

	public int getIndex() {
		return index;
	}

	public Record setIndex(int index) {
		this.index = index;
		return this;
	}

	@Override
	public String toString() {
		return "Record [status=" + status + ", errors=" + errors + ", values=" + values + "]";
	}

	/**
	 * Keeps insertion order and the first spelling of each key, but finds keys ignoring case, so
	 * "ID" and "Id" are the same field.
	 */
	private static class ValuesMap extends LinkedHashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		private final Map<String, String> keys = new HashMap<>();

		private Object key(Object key) {
			return key instanceof String ? keys.getOrDefault(((String) key).toLowerCase(), (String) key) : key;
		}

		@Override
		public Object get(Object key) {
			return super.get(key(key));
		}

		@Override
		public boolean containsKey(Object key) {
			return super.containsKey(key(key));
		}

		@Override
		public Object put(String key, Object value) {
			String actual = (String) key(key);
			if (actual != null) {
				keys.putIfAbsent(actual.toLowerCase(), actual);
			}
			return super.put(actual, value);
		}

		@Override
		public void putAll(Map<? extends String, ?> map) {
			map.forEach(this::put);
		}

		@Override
		public Object remove(Object key) {
			Object actual = key(key);
			if (actual instanceof String) {
				keys.remove(((String) actual).toLowerCase());
			}
			return super.remove(actual);
		}

		@Override
		public void clear() {
			keys.clear();
			super.clear();
		}
	}
}
