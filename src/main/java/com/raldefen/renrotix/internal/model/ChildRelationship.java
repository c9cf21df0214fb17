/*
 * Wraps a ChildField that describes one child relationship and links it to the owning
 * ObjectComponent and, optionally, a child ObjectComponent. Most getters pass straight through to
 * the wrapped ChildField. The detail-status queries go through the child object and report false
 * when there is none. Identity comes from the owner's absolute name joined to the child object
 * name, so the owner must be set before hashing or comparing. getUIText builds the display label
 * from the relationship name, child object and field.
 */
package com.raldefen.renrotix.internal.model;

import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.ui.model.ObjectComponent;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class ChildRelationship {
	private ChildField childRel = null;
	private transient PendingUpdateAdapter loader = new PendingUpdateAdapter();
	private transient ObjectComponent object = null;
	private transient ObjectComponent childObject = null;

	/**
	 * The no-arg constructor leaves object null, so setObject must be called before hashCode or
	 * equals; both go through getUniqueName, which dereferences the owner.
	 */
	public ChildRelationship() {
		this.childRel = new ChildField();
	}

	public ChildRelationship(ChildField childRel, ObjectComponent object) {
		this.childRel = childRel;
		this.object = object;
	}

	public ObjectComponent getChildObject() {
		return this.childObject;
	}

	/**
	 * @return the childRel
	 */
	public ChildField getChildRel() {
		return this.childRel;
	}

	public boolean isCascadeDelete() {
		return this.childRel.isCascadeDelete();
	}

	/**
	 * @return the childSObject
	 */
	public String getChildSObject() {
		return this.childRel.getChildSObject();
	}

	/**
	 * @return the deprecatedAndHidden
	 */
	public boolean isDeprecatedAndHidden() {
		return this.childRel.isDeprecatedAndHidden();
	}

	/**
	 * @return the field
	 */
	public String getField() {
		return this.childRel.getField();
	}

	/**
	 * @return the relationshipName
	 */
	public String getRelationshipName() {
		return this.childRel.getRelationshipName();
	}

	public boolean isDetailsAvailable() {
		if (getChildObject() != null) {
			return getChildObject().isDetailsAvailable();
		}
		return false;
	}

	public PendingUpdateAdapter getLoader() {
		return this.loader;
	}

	public boolean isDetailsBeingRetrived() {
		if (getChildObject() != null) {
			return getChildObject().isDetailsBeingRetrieved();
		}
		return false;
	}

	@JsonIgnore
	private String getUniqueName() {
		return new StringBuilder().append(this.object.getAbsoluteName()).append(".").append(this.childRel.getChildSObject()).toString();
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// The hash depends only on the unique name. Two wrappers for the same owner and child
		// object therefore land in the same bucket even if their ChildField instances differ.
		result = prime * result + ((getUniqueName() == null) ? 0 : getUniqueName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChildRelationship other = (ChildRelationship) obj;
		if (this.loader == null) {
			if (other.loader != null)
				return false;
		}
		else if (!getUniqueName().equals(other.getUniqueName())) {
			return false;
		}
		return true;
	}

	public void setObject(ObjectComponent object) {
		this.object = object;
	}

	public String getUIText() {
		StringBuilder sb = null;
		sb = new StringBuilder();
		if (StringUtils.isNotEmpty(getRelationshipName())) {
			sb.append(getRelationshipName()).append(" ");
		}
		// Example: relationship "Contacts", child "Contact" and field "AccountId" give "Contacts
		// (Contact.AccountId)". With an empty relationship name and an empty field the result is
		// just "(Contact)".
		return sb.append(new StringBuilder().append("(").append(getChildSObject()).append(StringUtils.isEmpty(getField()) ? "" : new StringBuilder(".").append(getField()).toString()).append(")").toString()).toString();
	}
}
