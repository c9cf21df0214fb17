/*
 * Holds one row of a picklist value report: the owning object and field, whether that field is
 * multi-select or restricted, and one value's label, API value, active and default flags and
 * position. Every setter returns the same instance, so a row can be built in one chained
 * expression.
 */
package com.raldefen.renrotix.internal.reports.picklistvalues.model;

import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

public class PicklistValueReportEntry {

	private SobjectSummary object;
	private SobjectField field;
	private boolean multiPicklist;
	private boolean restrictedPicklist;
	private String label;
	private String value;
	private boolean active;
	private boolean defaultValue;
	/**
	 * Primitive, so it reads as 0 until setOrder is called; it holds whatever position the caller
	 * supplies.
	 */
	private int order;
	
	public SobjectSummary getObject() {
		return object;
	}
	/**
	 * Setters return this rather than void so calls chain; none of them validates its argument, so
	 * null objects, fields and strings are stored as given.
	 */
	public PicklistValueReportEntry setObject(SobjectSummary object) {
		this.object = object;
		return this;
	}
	public SobjectField getField() {
		return field;
	}
	public PicklistValueReportEntry setField(SobjectField field) {
		this.field = field;
		return this;
	}
	public boolean isMultiPicklist() {
		return multiPicklist;
	}
	public PicklistValueReportEntry setMultiPicklist(boolean multiPicklist) {
		this.multiPicklist = multiPicklist;
		return this;
	}
	public boolean isRestrictedPicklist() {
		return restrictedPicklist;
	}
	public PicklistValueReportEntry setRestrictedPicklist(boolean restrictedPicklist) {
		this.restrictedPicklist = restrictedPicklist;
		return this;
	}
	public String getLabel() {
		return label;
	}
	public PicklistValueReportEntry setLabel(String label) {
		this.label = label;
		return this;
	}
	public String getValue() {
		return value;
	}
	public PicklistValueReportEntry setValue(String value) {
		this.value = value;
		return this;
	}
	public boolean isActive() {
		return active;
	}
	public PicklistValueReportEntry setActive(boolean active) {
		this.active = active;
		return this;
	}
	public boolean isDefaultValue() {
		return defaultValue;
	}
	public PicklistValueReportEntry setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
	public int getOrder() {
		return order;
	}
	public PicklistValueReportEntry setOrder(int order) {
		this.order = order;
		return this;
	}
	
}
