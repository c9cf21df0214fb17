/*
 * Describes one parent relationship of an object: the related object name, relationship type and
 * name, master-detail level, label and field name. It also holds transient links to a connection
 * and to the owning SobjectDetails. Setters for the parent object name, label, connection and
 * field name return this, so instances can be built by chaining. getParentObject lazily fetches
 * and caches the parent summary through the owning object's connection, so setObject and
 * setParentObjectName must come first. getUIText and getUILabel format display strings, and
 * isCustom classifies the relationship by its name suffix.
 */
package com.raldefen.renrotix.internal.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class ParentField implements UILabelProvider {
	private String parentObjectName = null;
	private String objectName = null;
	private String relationshipType = null;
	private String relationshipName = null;
	private String masterDetailLevel = null;
	private String label;
	private String fieldName;
	/**
	 * This field is created once per instance, so getLoader never returns null.
	 */
	private PendingUpdateAdapter loader = new PendingUpdateAdapter();
	/**
	 * The transient links are runtime context, filled after construction through setConnection and
	 * setObject rather than through the constructors.
	 */
	private transient Connection connection;
	private transient SobjectSummary parentObject = null;
	private transient SobjectDetails object = null;

	public ParentField() {
	}

	/**
	 * objectNames fills the single objectName field. parentObjectName, label, fieldName and the
	 * transient links stay null until their setters run.
	 */
	public ParentField(String objectNames, String relationshipType, String relationshipName, String masterDetailLevel) {
		this.objectName = objectNames;
		this.relationshipType = relationshipType;
		this.relationshipName = relationshipName;
		this.masterDetailLevel = masterDetailLevel;
	}

	@JsonIgnore
	public boolean isDetailsBeingRetrived() {
		return false;
	}

	@JsonIgnore
	public PendingUpdateAdapter getLoader() {
		return loader;
	}


	@JsonIgnore
	public SobjectSummary getParentObject() {
		if (this.parentObject == null) {
			// The summary is looked up once through the owning object's connection, not through
			// the connection field, and then cached. Later calls return the cached summary even if
			// parentObjectName has changed. This throws a NullPointerException if setObject was
			// never called.
			this.parentObject = this.object.getConnection().getSobjectSummary(this.parentObjectName);
		}
		return this.parentObject;
	}

	/**
	 * @return the object
	 */
	public SobjectDetails getObject() {
		return this.object;
	}

	public void setObject(SobjectDetails object) {
		this.object = object;
	}

	/**
	 * @return the objectName
	 */
	public String getObjectName() {
		return this.objectName;
	}

	/**
	 * @param objectName the objectName to set
	 */
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * @return the relationshipType
	 */
	public String getRelationshipType() {
		return this.relationshipType;
	}

	/**
	 * @param relationshipType the relationshipType to set
	 */
	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	/**
	 * @return the relationshipName
	 */
	public String getRelationshipName() {
		return this.relationshipName;
	}

	/**
	 * @param relationshipName the relationshipName to set
	 */
	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	/**
	 * @return the masterDetailLevel
	 */
	public String getMasterDetailLevel() {
		return this.masterDetailLevel;
	}

	/**
	 * @param masterDetailLevel the masterDetailLevel to set
	 */
	public void setMasterDetailLevel(String masterDetailLevel) {
		this.masterDetailLevel = masterDetailLevel;
	}

	@JsonIgnore
	public boolean isDetailsAvailable() {
		getObject();
		return false;
	}

	public String getUIText() {
		if (StringUtils.isNotEmpty(getRelationshipName())) {
			// Example: relationship "Owner__r" on object "User" gives "Owner__r (User)". An empty
			// or null relationship name gives "(User)".
			return new StringBuilder().append(getRelationshipName()).append(" (").append(getObjectName()).append(")").toString();
		}
		return new StringBuilder().append("(").append(getObjectName()).append(")").toString();
	}

	public String getParentObjectName() {
		return parentObjectName;
	}

	/**
	 * Returns this so calls can be chained, like the label, connection and field-name setters.
	 */
	public ParentField setParentObjectName(String parentObjectName) {
		this.parentObjectName = parentObjectName;
		return this;
	}

	@Override
	public String getUILabel() {
		// The label and relationship name pass through Dtils.emptyIfNull, but the object name is
		// appended as is, and StringBuilder renders a null as "null". Example: label "Owner",
		// relationship "Owner__r" and object "User" give "Owner (Owner__r - User)".
		return new StringBuilder().append(Dtils.emptyIfNull(getLabel())).append(" (").append(Dtils.emptyIfNull(getRelationshipName())).append(" - ").append(getObjectName()).append(")").toString();
	}

	public String getLabel() {
		return label;
	}

	public ParentField setLabel(String label) {
		this.label = label;
		return this;
	}

	public Connection getConnection() {
		return connection;
	}

	public ParentField setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public boolean isCustom() {
		if (this.relationshipName == null) {
			return false;
		}
		// Custom relationship names on Salesforce end in "__r". For example, "Account__r" counts
		// as custom and "Owner" does not, and a null name counts as not custom.
		return this.relationshipName.endsWith("__r") ? true : false;
	}

	public String getFieldName() {
		return fieldName;
	}

	public ParentField setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
}
