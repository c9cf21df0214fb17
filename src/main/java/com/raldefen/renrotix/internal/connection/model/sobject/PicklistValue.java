package com.raldefen.renrotix.internal.connection.model.sobject;

import java.util.ArrayList;
import java.util.List;

/**
 * One picklist entry of a field describe. validFor is the describe's dependency bitmap (base64 in
 * REST JSON); controlledValues are the controlling field values it is valid for, filled from the
 * metadata API. order is the 1-based position in the describe.
 */
public class PicklistValue {
	private boolean active;
	private boolean defaultValue;
	private String label;
	private String value;
	private byte[] validFor;
	private List<String> controlledValues = new ArrayList<>();
	private int order;

	public boolean isActive() {
		return active;
	}

	public PicklistValue setActive(boolean active) {
		this.active = active;
		return this;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public PicklistValue setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	/**
	 * Falls back to the value when the entry has no label (metadata API values carry none).
	 */
	public String getLabel() {
		return label == null ? value : label;
	}

	public PicklistValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getValue() {
		return value;
	}

	public PicklistValue setValue(String value) {
		this.value = value;
		return this;
	}

	public PicklistValue setValidFor(byte[] validFor) {
		this.validFor = validFor;
		return this;
	}

	/**
	 * Never null; a null argument leaves an empty list.
	 */
	public List<String> getControlledValues() {
		return controlledValues;
	}

	public PicklistValue setControlledValues(List<String> controlledValues) {
		this.controlledValues = controlledValues == null ? new ArrayList<>() : controlledValues;
		return this;
	}

	public int getOrder() {
		return order;
	}

	public PicklistValue setOrder(int order) {
		this.order = order;
		return this;
	}

	@Override
	public String toString() {
		return value;
	}
}
