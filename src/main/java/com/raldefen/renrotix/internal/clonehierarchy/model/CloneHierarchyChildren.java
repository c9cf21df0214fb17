/*
 * Represents the "Children" group under one record. It runs the batched child-relationship queries
 * for that single id and creates a CloneHierarchyChild for every subquery result found in the
 * rows. Each child is loaded right away, so its rows and counts are ready when this node's
 * children are shown.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyChildren extends CloneHierarchyBase {
	private String sobjName;
	private String id;
	private SobjectDetails sobj;
	
	public CloneHierarchyChildren(CloneHierarchyBase parent, String sobjName, String id) {
		super(parent);
		this.sobjName = sobjName;
		// Taken from the describe the connection already holds. loadDetails uses its name for each
		// child node.
		sobj = conn.getSobjectInProgress(sobjName);
		this.id = id;
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString("Children");

		if(children != null) {
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		}

		return string;
	}

	@Override
	protected String getImageId() {
		return "icons2/subtypes.png;icons2/subtypes_dark.png";
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<String> soqls = getChildRecordSoqls(sobjName, Dtils.listOf(id), monitor);

		List<CloneHierarchyBase> children = new ArrayList<>();

		for(String soql : soqls) {
			SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);

			for(SfdcRecord rec : state.getRecords()) {
				// Subquery results come back as record-set values keyed by relationship name.
				// Plain field values such as Id are skipped. With a single id, each query returns
				// at most one row.
				for(String childField : rec.getValues().keySet()) {
					Object value = rec.getValue(childField);
					if(value == null || !(value instanceof SfdcRecordSet)) {
						continue;
					}

					CloneHierarchyChild child = new CloneHierarchyChild(this, sobj.getName(), id, (SfdcRecordSet) value, childField);
					children.add(child);

					// The child is loaded inside this node's load, turning its rows into record
					// nodes from the record set already returned, so no further query is made.
					child.fetchDetails(null, null, monitor);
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
