package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConsts;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model.DataCopyTreeObject;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class DataCopyHandler {

	/**
	 * Starts from root object and goes down recursively to build objects tree
	 * 
	 * @param srcConn
	 * @param object
	 * @param forceRefresh
	 * @param monitor
	 * @return root of the objects tree
	 */
	public DataCopyTreeObject getObjectsHierarchy(Connection srcConn, SobjectSummary object, boolean forceRefresh,
			IProgressMonitor monitor) {
		// Root is registered before traversal so a child relationship pointing back at the root is
		// never re-added.
		Map<String, SobjectSummary> objsMap = Dtils.newMapIgnoreCase();
		objsMap.put(object.getName(), object);

		DataCopyTreeObject treeObj = new DataCopyTreeObject(object.getName());
		Map<String, DataCopyTreeObject> treeObjsMap = Dtils.newMapIgnoreCase();
		// This map is shared by the whole recursion, so each object name appears at most once in
		// the tree (case-insensitive); this also stops cycles between objects that reference each
		// other.
		treeObjsMap.put(treeObj.getSobject(), treeObj);
		traverseChildObjects(srcConn, objsMap, treeObjsMap, treeObj, forceRefresh, monitor);

		return treeObj;
	}

	/**
	 * Objects in IGNORED_PARENT_OBJECTS are excluded at any depth, and both create and update
	 * access are required.
	 */
	private boolean isObjectCanBeCopied(SobjectDetails sobj) {
		// we restrict ignored parent objects in any position in hierarchy
		// and require both create and update access
		if (Dtils.containsIgnoreCase(DataCopyConsts.IGNORED_PARENT_OBJECTS, sobj.getName())) {
			return false;
		}
		if (!sobj.isCreateable() || !sobj.isUpdateable()) {
			return false;
		}
		return true;
	}

	/**
	 * Traverse Child relationships, get their target objects and create object
	 * copy relationships
	 * 
	 * @param srcConn
	 * @param objsMap
	 * @param treeObjsMap
	 * @param parent
	 * @param forceRefresh
	 * @param monitor
	 */
	private void traverseChildObjects(Connection srcConn, Map<String, SobjectSummary> objsMap,
			Map<String, DataCopyTreeObject> treeObjsMap, DataCopyTreeObject parent, boolean forceRefresh,
			IProgressMonitor monitor) {
		// fetch full details of the parent object
		SobjectDetails sobj = srcConn.getSobject(parent.getSobject(), forceRefresh, monitor);
		monitor.subTask("Processing child fields of " + sobj.getUILabel());

		// some objects have multiple child relationships of same type. So dup
		// check with this map
		Map<String, String> childrenMap = Dtils.newMapIgnoreCase();

		for (ChildField cfield : sobj.getChildRelationships()) {
			// exit if cancelled
			if (monitor.isCanceled()) {
				return;
			}

			String childName = cfield.getChildSObject();

			SobjectDetails csobj = getSobject(srcConn, childName, forceRefresh, monitor);
			if (csobj == null) {
				// skip relationships whose child object could not be found
				continue;
			}
			// if child object can't be copied, don't add to tree
			if (!isObjectCanBeCopied(csobj)) {
				continue;
			}

			// create objects for child object if not exists
			if (!treeObjsMap.containsKey(childName) && !childrenMap.containsKey(childName)) {
				DataCopyTreeObject child = new DataCopyTreeObject(csobj.getName());
				parent.addChild(child);

				treeObjsMap.put(child.getSobject(), child);
				childrenMap.put(child.getSobject(), "");
			}
		}

		// process its children to build further tree objects
		for (DataCopyTreeObject child : parent.getChildren()) {
			// Cancelling returns a partial tree rather than throwing.
			if (monitor.isCanceled()) {
				return;
			}
			traverseChildObjects(srcConn, objsMap, treeObjsMap, child, forceRefresh, monitor);
		}
	}

	/**
	 * Get sobject from source. If there is no object with requested name, return
	 * null instead of throwing error
	 * 
	 * @param conn
	 * @param cobjectName
	 * @param forceRefresh
	 * @param monitor
	 * @return object details or null if not found
	 */
	private SobjectDetails getSobject(Connection conn, String cobjectName, boolean forceRefresh,
			IProgressMonitor monitor) {
		try {
			return conn.getSobject(cobjectName, forceRefresh, monitor);
		} catch (BusinessException e) {
			// return null if failed to find object
			if (e.getMessage().contains("not found")) {
				return null;
			}
			throw e;
		}
	}
}
