/*
 * Pairs a picklist name with the values that a record type allows for it.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import java.util.ArrayList;
import java.util.List;

public class RecordTypePicklist {
	private String picklist;
	/**
	 * Starts empty; the setter replaces the list reference and returns this for chaining.
	 */
	private List<PicklistValue> picklistValues=new ArrayList<PicklistValue>();
	
	public String getPicklist() {
		return picklist;
	}
	public RecordTypePicklist setPicklist(String picklist) {
		this.picklist = picklist; return this;
	}
	public List<PicklistValue> getPicklistValues() {
		return picklistValues;
	}
	public RecordTypePicklist setPicklistValues(List<PicklistValue> picklistValues) {
		this.picklistValues = picklistValues; return this;
	}
	
	
}
