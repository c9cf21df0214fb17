/*
 * Tree node for one child relationship of a parent record. It holds the child records already
 * returned by the parent's subquery, so loading its children wraps those records without another
 * query. Its label shows the relationship name, the child object and, once loaded, how many rows
 * were shown against the reported total.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildChild extends ParentChildBase {
	/**
	 * Parent record id returned by getParentId; separate from the base node's private UUID.
	 */
	private String id;
	private String childField;
	private SobjectDetails sobj;
	private SfdcRecordSet records;
	private String sobjName;

	public ParentChildChild(ParentChildBase parent, String sobjName, String id, SfdcRecordSet records, String childField) {
		super(parent);
		this.sobjName = sobjName;
		this.id = id;
		this.records = records;
		this.childField = childField;
		// Uses the connection inherited from the parent to look up the relationship's owning
		// object.
		this.sobj = conn.getSobjectInProgress(sobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString(childField, StyledString.COUNTER_STYLER);
		string.append(" (" + getChildSobject() + ")", StyledString.COUNTER_STYLER);

		if (children != null) {
			// With 5 children and a total of 12 the label reads [5 of 12]. A total equal to
			// NO_QUERYMORE_LIMIT shows ? because the subquery limit may have cut the rows.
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
	protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
		List<ParentChildBase> children = new ArrayList<>();

		for (SfdcRecord childRec : records.getRecords()) {
			ChildField cf = sobj.getChildField(childField);
			ParentChildRecord childRecContainer = new ParentChildRecord(this, cf.getChildSObject(), childRec, null);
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
