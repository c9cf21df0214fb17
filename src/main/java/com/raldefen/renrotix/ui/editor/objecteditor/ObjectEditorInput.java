/*
 * Carries what an object editor needs to open: the object, an optional field, the tab to show and
 * a sub value, with setters that return this for chaining. equals and hashCode use only the
 * connection id and object name taken in the constructor, so two inputs for the same object on the
 * same connection are equal whatever their field, tab or sub value. exists returning false and
 * getPersistable returning null mean the workbench does not store this input for a later session.
 */
package com.raldefen.renrotix.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ObjectEditorInput implements IEditorInput, ConnectionProvider {
	private SobjectDetails object;
	private SobjectField field;
	private ObjectEditorTab tab;

	private Object subValue;

	/**
	 * Captured once from the object so equality does not depend on later setter calls.
	 */
	private String connId;
	private String sobjName;

	public ObjectEditorInput(SobjectDetails object) {
		this(object, null);
	}

	public ObjectEditorInput(SobjectDetails object, SobjectField field) {
		this.object = null;
		this.field = null;
		// The tab starts as fields, and setTab maps null back to fields, so getTab never returns
		// null.
		this.tab = ObjectEditorTab.fields;
		this.object = object;
		this.field = field;

		// The object and its connection must be non-null; otherwise this throws
		// NullPointerException.
		this.connId = object.getConnection().getId();
		this.sobjName = object.getName();
	}

	public SobjectField getField() {
		return this.field;
	}

	public ObjectEditorInput setField(SobjectField field) {
		this.field = field;
		return this;
	}

	public SobjectDetails getObject() {
		return this.object;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return this.object.getLabel();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return this.object.getUILabel() + " (" + this.object.getConnection().getName() + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The usual 31-multiplier hash over the two keys, with a null key counting as 0, matches
		// the fields that equals compares.
		result = prime * result + ((connId == null) ? 0 : connId.hashCode());
		result = prime * result + ((sobjName == null) ? 0 : sobjName.hashCode());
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
		ObjectEditorInput other = (ObjectEditorInput) obj;
		if (connId == null) {
			if (other.connId != null)
				return false;
		} else if (!connId.equals(other.connId))
			return false;
		if (sobjName == null) {
			if (other.sobjName != null)
				return false;
		} else if (!sobjName.equals(other.sobjName))
			return false;
		return true;
	}

	@Override
	public Connection getConnection() {
		return object.getConnection();
	}

	public ObjectEditorTab getTab() {
		return this.tab;
	}

	public ObjectEditorInput setTab(ObjectEditorTab tab) {
		this.tab = Dtils.firstNotNull(tab, ObjectEditorTab.fields);
		return this;
	}

	public Object getSubValue() {
		return this.subValue;
	}

	public ObjectEditorInput setSubValue(Object subValue) {
		this.subValue = subValue;
		return this;
	}
}
