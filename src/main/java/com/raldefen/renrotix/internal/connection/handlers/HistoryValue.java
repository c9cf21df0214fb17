/*
 * Change data for one field within a history row: the value shown in the grid, plus prior values
 * that HistoryRecord.add appends in call order.
 */
package com.raldefen.renrotix.internal.connection.handlers;

import java.util.ArrayList;
import java.util.List;

public class HistoryValue {
	private Object newValue;
	private List<Object> oldValues = new ArrayList<>();

	public Object getNewValue() {
		return newValue;
	}

	public HistoryValue setNewValue(Object newValue) {
		this.newValue = newValue;
		return this;
	}

	public List<Object> getOldValues() {
		return oldValues;
	}

	public HistoryValue setOldValues(List<Object> oldValues) {
		this.oldValues = oldValues;
		return this;
	}

	public void addOldValue(Object oldValue) {
		oldValues.add(oldValue);
	}
}
