/*
 * Groups the records of one object type under a node labelled with the object's plural label and
 * API name. Once the records are loaded, the label also shows their count. Its records come from
 * the base class getRecords for the stored ids.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildSobject extends ParentChildBase {
	
	private List<String> ids;
	private String sobjName;
	private SobjectDetails sobj;

	public ParentChildSobject(ParentChildBase parent, String sobjName, List<String> ids) {
		super(parent);
		this.sobjName = sobjName;
		this.ids = ids;
		this.sobj = conn.getSobjectInProgress(sobjName);
	}
	
	protected StyledString getLabelInternal() {
		// Example: an object whose plural label is Accounts reads "Accounts (Account) [3]" after
		// three records load; before loading, the bracketed count is absent.
		StyledString string = new StyledString(sobj.getLabelPlural());
		string.append(" (" + sobj.getName() + ")", StyledString.QUALIFIER_STYLER);
		if(children != null)
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		return string;
	}
	
	protected String getImageId() {
		return "object_standard.png";
	}
	
	protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
		return getRecords(sobjName, ids, monitor);
	}

	public String getSobjName() {
		return sobjName;
	}

	public List<String> getIds() {
		return ids;
	}
}
