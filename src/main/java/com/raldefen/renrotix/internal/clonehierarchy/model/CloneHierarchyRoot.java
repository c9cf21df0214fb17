/*
 * Builds the invisible top node of the clone hierarchy for a list of record Ids. Loading groups
 * the Ids by object and creates one object node per group. Once loaded, the tree opens two levels.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyRoot extends CloneHierarchyBase {

	private List<String> ids;

	public CloneHierarchyRoot(List<String> ids) {
		super(null);
		this.ids = ids;
	}

	@Override
	protected StyledString getLabelInternal() {
		return new StyledString("Root");
	}

	@Override
	protected String getImageId() {
		return null;
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		// Only the key set is used, so there is one child per distinct object. Each child receives
		// the full ids list rather than its own group.
		MultiMap<String, String> idsMap = conn.groupRecordIdsByObject(ids, false);
	
		List<CloneHierarchyBase> children = new ArrayList<>();
		for(String sobjName : idsMap.keySet()) {
			children.add(new CloneHierarchySobject(this, sobjName, ids));
		}
		
		return children;
	}
	
	@Override
	protected void fireLoadingSuccess() {
		super.fireLoadingSuccess();
		Utils.syncExec(()-> viewer.expandToLevel(this, 2));
	}

	@Override
	public String getSobjName() {
		return null;
	}

}
