/*
 * Represents one child relationship of a record. It takes the relationship's record set, already
 * returned by the parent's subquery, and turns each row into a CloneHierarchyRecord without
 * running another query. Its label shows the relationship name, the child object, and after
 * loading how many rows were loaded against the reported total.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyChild extends CloneHierarchyBase {
	private String id;
	private String childField;
		
	private SobjectDetails sobj;
	private  SfdcRecordSet records;
	private String sobjName;

	public CloneHierarchyChild(CloneHierarchyBase parent, String sobjName, String id, SfdcRecordSet records, String childField) {
		super(parent);
		this.sobjName = sobjName;
		this.id = id;
		this.records = records;
		this.childField = childField;

		// The parent object's describe must already be held, because getChildSobject,
		// getFieldInChild and loadDetails all read child-field metadata from it.
		sobj = conn.getSobjectInProgress(sobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString(childField, StyledString.COUNTER_STYLER);
		string.append(" (" + getChildSobject() + ")", StyledString.COUNTER_STYLER);

		if(children != null) {
			// For example, 37 rows with a total of 37 show "[37 of 37]". A total of exactly 1000
			// could come from the subquery limit, so it shows "[1000 of ?]".
			string.append(" [" + children.size() + " of " + (records.getTotalSize() == NO_QUERYMORE_LIMIT ? "?" : records.getTotalSize()) + "]",
				StyledString.QUALIFIER_STYLER);
		}

		return string;
	}

	public String getChildSobject() {
		return sobj.getChildField(childField).getChildSObject();
	}

	@Override
	protected String getImageId() {
		return "icons2/supertypes.png;icons2/supertypes_dark.png";
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<CloneHierarchyBase> children = new ArrayList<>();

		for(SfdcRecord childRec : records.getRecords()) {
			ChildField cf = sobj.getChildField(childField);
			// Each row becomes a record node of the child object, with a null field name.
			CloneHierarchyRecord childRecContainer = new CloneHierarchyRecord(this, cf.getChildSObject(), childRec, null);
			children.add(childRecContainer);
		}
		
		return children;
	}

	public String getFieldInChild() {
		return sobj.getChildField(childField).getField();
	}

	public String getParentId() {
		return id;
	}

	@Override
	public String getSobjName() {
		return sobjName;
	}
}
