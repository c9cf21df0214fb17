/*
 * Represents the "Parents" group under one record. It runs the batched parent-lookup queries for
 * that single id and wraps each filled lookup value as a CloneHierarchyRecord tagged with the
 * lookup's field name. Empty lookups and the record's own plain fields produce no node.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyParents extends CloneHierarchyBase {
	private String sobjName;
	private String id;
	private SobjectDetails sobj;
	
	public CloneHierarchyParents(CloneHierarchyBase parent, String sobjName, String id) {
		super(parent);
		this.sobjName = sobjName;
		// Gives the parent-field metadata that loadDetails uses to tell lookup values apart from
		// the record's own fields.
		sobj = conn.getSobjectInProgress(sobjName);
		this.id = id;
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString("Parents");

		if(children != null) {
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		}

		return string;
	}

	@Override
	protected String getImageId() {
		return "icons2/supertypes.png;icons2/supertypes_dark.png";
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<String> parentRecordSoqls = getParentRecordSoqls(sobjName, Dtils.listOf(id), monitor);

		List<CloneHierarchyBase> children = new ArrayList<>();

		for(String soql : parentRecordSoqls) {
			SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);

			for(SfdcRecord rec : state.getRecords()) {
				for(String field : rec.getValues().keySet()) {
					Object value = rec.getValue(field);

					// Keeps only keys that the describe knows as parent fields, which drops Id,
					// Name and other plain fields. A null value means the lookup is empty on this
					// record.
					if(value == null || sobj.getParentField(field) == null) {
						continue;
					}

					// The node is built with this object's name, the nested parent record and the
					// lookup field name.
					CloneHierarchyRecord parentContainer = new CloneHierarchyRecord(this, sobj.getName(), (SfdcRecord)value, field);
					children.add(parentContainer);
				}
			}
		}

		return children;
	}

	@Override
	public String getSobjName() {
		return sobjName;
	}

}
