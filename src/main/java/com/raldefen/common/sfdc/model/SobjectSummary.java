/*
 * Holds the name, create and update flags and object type of one sobject, set through chained
 * setters that return this. Fields left unset stay null or false, so an object never marked
 * createable reads as not createable.
 */
package com.raldefen.common.sfdc.model;

/**
 * An sobject as listed by describeGlobal.
 */
public class SobjectSummary {
	private String name;
	private boolean createable;
	private boolean updateable;
	private ObjectType objectType;

	public String getName() {
		return name;
	}

	public boolean isCreateable() {
		return createable;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public SobjectSummary setName(String name) {
		this.name = name;
		return this;
	}

	public SobjectSummary setCreateable(boolean createable) {
		this.createable = createable;
		return this;
	}

	public SobjectSummary setUpdateable(boolean updateable) {
		this.updateable = updateable;
		return this;
	}

	public SobjectSummary setObjectType(ObjectType objectType) {
		this.objectType = objectType;
		return this;
	}
}
