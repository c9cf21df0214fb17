/*
 * Forms the top of the tree. It groups the given record ids by object type through the connection
 * and creates one ParentChildSobject node for each type found. After a successful load it expands
 * two levels.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildRoot extends ParentChildBase {
	
	private List<String> ids;

	public ParentChildRoot(List<String> ids) {
		super(null);
		this.ids = ids;
	}
	
	protected StyledString getLabelInternal() {
		return new StyledString("Root");
	}

	protected String getImageId() {
		return null;
	}

    protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    	MultiMap<String, String> idsMap = conn.groupRecordIdsByObject(ids, false);
    	List<ParentChildBase> children = new ArrayList<>();
    	// keySet yields each object type once, so no type gets two nodes.
    	for(String sobjName : idsMap.keySet())
    		children.add(new ParentChildSobject(this, sobjName, ids));
    	return children;
    }
    
    protected void fireLoadingSuccess() {
    	super.fireLoadingSuccess();
		// Runs after the base class has finished its own success handling; on the UI thread it
		// opens the object nodes so their records show.
		Utils.syncExec(() -> viewer.expandToLevel(this, 2) );
    }

	@Override
	public String getSobjName() {
		return null;
	}
}
