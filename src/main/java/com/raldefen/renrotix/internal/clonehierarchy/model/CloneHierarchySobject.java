/*
 * Builds the tree node that groups records of one object type. Its label shows the plural label
 * and API name, plus the record count once loaded. Loading hands the object name and Ids to the
 * base class, which produces the record nodes.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchySobject extends CloneHierarchyBase {

	private List<String> ids;
	private String sobjName;
	private SobjectDetails sobj;
	
	public CloneHierarchySobject(CloneHierarchyBase parent, String sobjName, List<String> ids) {
		super(parent);
		this.sobjName = sobjName;
		this.ids = ids;
		// Metadata is looked up once here and reused by every label call.
		this.sobj = conn.getSobjectInProgress(sobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString(sobj.getLabelPlural());
		string.append(" (" + sobj.getName() +")", StyledString.QUALIFIER_STYLER);
		// children stays null until loading ends, so the count appears only after the first load.
		if (children != null)
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		return string;
	}

	@Override
	protected String getImageId() {
		return "object_standard.png";
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		return getRecords(sobjName, ids, monitor);
	}

	@Override
	public String getSobjName() {
		return sobjName;
	}

	public List<String> getIds() {
		return ids;
	}

}
