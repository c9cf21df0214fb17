/*
 * Builds the "Parents" node under a record. It runs the parent-relationship queries that the base
 * class builds for one record id. Each related parent record found in a result row becomes a
 * ParentChildRecord node. Unlike the children node, the new nodes are not fetched here; they stay
 * unloaded until their own details are requested.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildParents extends ParentChildBase {

	private String sobjName;
	private String id;
	private SobjectDetails sobj;

	public ParentChildParents(ParentChildBase parent, String sobjName, String id) {
		super(parent);
		this.sobjName = sobjName;
		this.sobj = conn.getSobjectInProgress(sobjName);
		this.id = id;
	}
	
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString("Parents");
		if(children != null)
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		return string;
	}
	
	protected String getImageId() {
		return "icons2/supertypes.png;icons2/supertypes_dark.png";
	}

	protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
		List<String> soqls = getParentRecordSoqls(sobjName, Dtils.listOf(id), monitor);
		List<ParentChildBase> children = new ArrayList<>();
		for (String soql : soqls) {
			SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);
			for (SfdcRecord rec : state.getRecords()) {
				for (String field : rec.getValues().keySet()) {
					Object value = rec.getValue(field);
					// A field becomes a node only if the object description lists it as a parent
					// field and its value is present; the value is then cast to SfdcRecord, so
					// such a field must hold a nested record.
					if(value == null || sobj.getParentField(field) == null)
						continue;
					// The field name is handed on so the new node can resolve the parent's object
					// type and label itself with that field.
					ParentChildRecord parentContainer = new ParentChildRecord(this, sobj.getName(), (SfdcRecord) value, field);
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
