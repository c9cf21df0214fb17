/*
 * Names which fields a filter covers, either every field or every field except system ones, with
 * one predicate per choice.
 */
package com.raldefen.renrotix.ui.preferences.model;

public enum FieldsFilterType {
	all, all_except_system;
	
	public boolean isAll() {
		if(this == all) {
			return true;
		}
		return false;
		
	}
	
	public boolean isAllExceptSystem() {
		if(this == all_except_system) {
			return true;
		}
		return false;
	}
}
