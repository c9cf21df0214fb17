/*
 * Mutable holder for the outcome of one record operation: its id, success and created flags, and
 * its errors. Each setter returns the same object, so calls can be chained.
 */
package com.raldefen.dataloader.dao.sfdc;

import java.util.ArrayList;
import java.util.List;

public class SfdcResult {
	String id = null;
	boolean success = false;
	boolean created = false;
	/**
	 * Starts as an empty list, not null; setErrors replaces the reference with whatever it is
	 * given.
	 */
	List<SfdcError> errors = new ArrayList<SfdcError>();

	public String getId() {
		return this.id;
	}
	
	public SfdcResult setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isSuccess() {
		return this.success;
	}
	
	public SfdcResult setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public boolean isCreated() {
		return this.created;
	}
	
	public SfdcResult setCreated(boolean created) {
		this.created = created;
		return this;
	}
	
	public List<SfdcError> getErrors() {
		return this.errors;
	}

	public SfdcResult setErrors(List<SfdcError> errors) {
		this.errors = errors;
		return this;
	}
}
