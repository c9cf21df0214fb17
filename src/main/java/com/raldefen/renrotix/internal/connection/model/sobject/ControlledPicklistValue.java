/*
 * Maps one controlling picklist value to the list of dependent values allowed with it.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import java.util.ArrayList;
import java.util.List;

public class ControlledPicklistValue {
	private String controllingValue;
	/**
	 * Starts empty; setControlledValues replaces the list reference rather than copying its
	 * entries.
	 */
	private List<String> controlledValues=new ArrayList<String>();
	
	public String getControllingValue() {
		return controllingValue;
	}
	public ControlledPicklistValue setControllingValue(String controllingValue) {
		this.controllingValue = controllingValue; return this;
	}
	public List<String> getControlledValues() {
		return controlledValues;
	}
	public ControlledPicklistValue setControlledValues(List<String> controlledValues) {
		this.controlledValues = controlledValues; return this;
	}
	
}
