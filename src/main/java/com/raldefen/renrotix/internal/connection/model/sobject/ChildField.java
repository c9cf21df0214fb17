/*
 * Describes one child relationship of an object: which child object and field point back to it,
 * the relationship name, delete behaviour and junction details. The plain fields hold this data.
 * The three transient fields are runtime links to the owning object details, the resolved child
 * summary and a connection, and they are left out of Java serialization. getChildObject resolves
 * the child summary lazily through the owning object's connection, which is separate from the
 * connection returned by getConnection.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;

public class ChildField implements UILabelProvider, ConnectionProvider{

	private boolean cascadeDelete;
	private String childSObject;
	private boolean deprecatedAndHidden;
	private String field;
	private List<String> junctionIdListNames=new ArrayList<String>();
	private List<String> junctionReferenceTo=new ArrayList<String>();
	private String relationshipName;
	private boolean restrictedDelete;
	private String label;
	private int sortOrder;
	
	/**
	 * Must be set through setObject before getChildObject is called, unless setChildObject has
	 * already supplied the summary.
	 */
	private transient SobjectDetails object=null;
	private transient SobjectSummary childObject = null;
	private transient Connection conn = null;

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public void setCascadeDelete(boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
	}

	public String getChildSObject() {
		return childSObject;
	}

	public void setChildSObject(String childSObject) {
		this.childSObject = childSObject;
	}

	public boolean isDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public void setDeprecatedAndHidden(boolean deprecatedAndHidden) {
		this.deprecatedAndHidden = deprecatedAndHidden;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public List<String> getJunctionIdListNames() {
		return junctionIdListNames;
	}

	public void setJunctionIdListNames(List<String> junctionIdListNames) {
		this.junctionIdListNames = junctionIdListNames;
	}

	public List<String> getJunctionReferenceTo() {
		return junctionReferenceTo;
	}

	public void setJunctionReferenceTo(List<String> junctionReferenceTo) {
		this.junctionReferenceTo = junctionReferenceTo;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public boolean isRestrictedDelete() {
		return restrictedDelete;
	}

	public void setRestrictedDelete(boolean restrictedDelete) {
		this.restrictedDelete = restrictedDelete;
	}

	@Override
	public String getUILabel() {
		// Formats the label and then the relationship name in parentheses, for example "Contacts
		// (Contacts)"; getLabel may itself fall back to the relationship name.
		return Dtils.emptyIfNull(getLabel())+" ("+Dtils.emptyIfNull(getRelationshipName())+")";
	}

	public String getLabel() {
		// The label is passed first, so an explicit label takes precedence over the relationship
		// name.
		return Dtils.firstNotNull(label, relationshipName);
	}

	public ChildField setLabel(String label) {
		this.label = label;return this;
	}

	public SobjectSummary getChildObject() {
		// Looked up by the childSObject name on the first call only and then cached; a summary
		// supplied through setChildObject skips the lookup.
		if(childObject==null) {
			childObject = object.getConnection().getSobjectSummary(childSObject);
		}
		return childObject;
	}

	public SobjectDetails getObject() {
		return object;
	}

	public ChildField setObject(SobjectDetails object) {
		this.object = object;
		return this;
	}

	public ChildField setChildObject(SobjectSummary childObject) {
		this.childObject = childObject;
		return this;
	}

	@Override
	public Connection getConnection() {
		return conn;
	}

	public ChildField setConnection(Connection conn) {
		this.conn = conn;return this;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public ChildField setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder; return this;
	}
	
	public boolean isCustom() {
		 // Custom relationships are recognised only by the __r suffix: Invoices__r gives true,
		 // while Contacts or null gives false.
		 if(relationshipName!=null && relationshipName.endsWith("__r")) {
			 return true;
		 }
		 return false;
	}
	
}
