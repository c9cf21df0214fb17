/*
 * One grid row: every field change sharing a parent record and creation timestamp, keyed by field
 * name.
 */
package com.raldefen.renrotix.internal.connection.handlers;

import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;
import java.util.Map;

public class HistoryRecord {
	private ZonedDateTime createdAt;
	private Map<String, HistoryValue> values = Dtils.newMapIgnoreCase();

	public Map<String, HistoryValue> getValues() {
		return values;
	}

	public HistoryRecord setValues(Map<String, HistoryValue> values) {
		this.values = values;
		return this;
	}

	/**
	 * When a field repeats within the group, its current new value is first moved into the old
	 * values and then replaced. For example, adding (A to B) and then (C to D) leaves new value D
	 * and old values [A, B, C].
	 */
	public void add(String field, Object oldValue, Object newValue) {
		HistoryValue historyValue = values.get(field);
		
		if (historyValue == null) {
			historyValue = new HistoryValue();
			values.put(field, historyValue);
		} else {
			historyValue.addOldValue(historyValue.getNewValue());
		}
		
		historyValue.setNewValue(newValue);
		historyValue.addOldValue(oldValue);
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public HistoryRecord setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public Object getNewValue(String name) {
		HistoryValue historyValue = values.get(name);
		// Not every grouped record changes every field
		return historyValue == null ? null : historyValue.getNewValue();
	}
}
