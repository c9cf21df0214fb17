/*
 * Reads and writes object-level permission rows of the ObjectPermissions sobject for a set of
 * prosets through a Connection. getObjectSecurityDetails clears the cached object list and queries
 * permissions by parent id, and also by object name when objects are given. It returns them with
 * the prosets and the object list in an ObjectSecurityInfo. When no objects are given, the list
 * comes from the SobjectType picklist, built lazily into sobjectsMap and shared with
 * isValidSobject and getAvailableObjects until clearCache runs. saveObjectSecurityDetails splits
 * permissions into inserts and updates and writes new ids or errors back onto the passed
 * ObjectPermission objects.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ObjectSecurityHandler {

	/**
	 * Lower-case object names that are skipped both when reading permission rows and when listing
	 * available objects.
	 */
	private static List<String> ignored_objects = Dtils.listOf("idea", "goal", "goallink", "metric", "metricdatalink",
			"workcoaching", "workfeedback", "workfeedbackquestion", "workfeedbackquestionset", "workfeedbackrequest",
			"workfeedbacktemplate", "workperformancecycle");
	
	private Connection conn;
	/**
	 * Lazy cache keyed by object name; null means not built yet or cleared.
	 */
	private Map<String, SobjectSummary> sobjectsMap;

	public ObjectSecurityHandler(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Returns null for ignored object types so the stream in getObjectSecurityDetails can drop
	 * them; the type is lower-cased first because the ignore list holds lower-case names.
	 */
	private ObjectPermission createObjectPermission(SfdcRecord rec) {
		String sobject = rec.getString("SobjectType");
		if (ignored_objects.contains(sobject.toLowerCase()))
			return null;

		ObjectPermission perm = new ObjectPermission();
		perm.setConnection(conn);
		perm.setId(rec.getId());
		perm.setCreate(rec.getBoolean("PermissionsCreate"));
		perm.setDelete(rec.getBoolean("PermissionsDelete"));
		perm.setEdit(rec.getBoolean("PermissionsEdit"));
		perm.setRead(rec.getBoolean("PermissionsRead"));
		perm.setModifyAll(rec.getBoolean("PermissionsModifyAllRecords"));
		perm.setViewAll(rec.getBoolean("PermissionsViewAllRecords"));
		perm.setPermsetId(rec.getString("ParentId"));
		perm.setObject(sobject);
		return perm;
	}

	public ObjectSecurityInfo getObjectSecurityDetails(List<Proset> prosets, List<SobjectSummary> objects,
			IProgressMonitor monitor) {
		// Drops the cached object list so that a call with no objects rebuilds it from the current
		// connection.
		clearCache();
		String soql = "select ParentId, PermissionsCreate, PermissionsDelete, PermissionsEdit, PermissionsModifyAllRecords, PermissionsRead, PermissionsViewAllRecords, SobjectType from ObjectPermissions";
		soql += " where ParentId in " + Dtils
				.joinAsInClause(Dtils.mapValues(prosets, v -> v.getPermsetId()));
		objects = Dtils.initList(objects);
		// With no objects the query is not narrowed by type, and the returned object list falls
		// back to all available objects from the cache.
		if (!objects.isEmpty()) {
			soql += " and SobjectType in " + Dtils
					.joinAsInClause(Dtils.mapValues(objects, v -> v.getName()));
		}
		SoqlQueryState queryState = conn.executeSoqlAllRows(soql, monitor);
		List<ObjectPermission> perms = queryState.getRecords().stream().map(this::createObjectPermission)
				.filter(Objects::nonNull).collect(Collectors.toList());
		return new ObjectSecurityInfo().setPermissions(perms).setProsets(Dtils.initList(prosets))
				.setObjects(objects.isEmpty() ? getAvailableSobjects(monitor) : objects);
	}

	private List<SobjectSummary> getAvailableSobjects(IProgressMonitor monitor) {
		return Dtils.listOf(getSobjectsMap(monitor).values());
	}

	private Map<String, SobjectSummary> getSobjectsMap(IProgressMonitor monitor) {
		if (sobjectsMap == null) {
			// Available objects come from the picklist values of the SobjectType field on
			// ObjectPermissions; ignored names map to null and are filtered out here.
			List<SobjectSummary> availableSobjects = conn.getSobject("ObjectPermissions", true, monitor)
					.getField("SobjectType").getPicklistValues().stream().map(this::createSecuritySobject)
					.filter(Objects::nonNull).collect(Collectors.toList());
			sobjectsMap = new StringMap();
			for (SobjectSummary sobj : availableSobjects) {
				sobjectsMap.put(sobj.getName(), sobj);
			}
		}
		return sobjectsMap;
	}

	private SobjectSummary createSecuritySobject(PicklistValue pv) {
		SobjectSummary obj = new SobjectSummary();
		obj.setName(pv.getValue());
		obj.setConnectionId(conn.getId());
		if (Dtils.containsIgnoreCase(ignored_objects, obj.getName()))
			return null;

		// A picklist value that the connection does not report as a valid sobject is still listed,
		// with its raw value as label and no category or namespace.
		if (!conn.isValidSobject(pv.getValue())) {
			obj.setLabel(pv.getValue());
			return obj;
		}

		SobjectSummary sum = conn.getSobjectSummary(obj.getName());
		obj.setLabel(sum.getLabel());
		obj.setObjectCategory(sum.getObjectCategory());
		obj.setNamespace(sum.getNamespace());
		return obj;
	}

	public void saveObjectSecurityDetails(List<ObjectPermission> perms, IProgressMonitor monitor) {
		// Keyed by each record's internal id, which exists before the insert or update call, so
		// results can be matched back to their permissions afterwards.
		Map<String, ObjectPermission> recInternalIdToPermAssignMap = new HashMap<String, ObjectPermission>();
		List<SfdcRecord> recordsToBeInserted = new ArrayList<SfdcRecord>();
		List<SfdcRecord> recordsToBeUpdated = new ArrayList<SfdcRecord>();
		for (ObjectPermission perm : perms) {
			SfdcRecord rec = new SfdcRecord().updateField("PermissionsCreate", perm.isCreate()).updateField("PermissionsRead", perm.isRead())
					.updateField("PermissionsEdit", perm.isEdit()).updateField("PermissionsDelete", perm.isDelete())
					.updateField("PermissionsViewAllRecords", perm.isViewAll())
					.updateField("PermissionsModifyAllRecords", perm.isModifyAll());
			// A permission without an id is new: only inserts carry SobjectType and ParentId,
			// while updates send just the id and the six flags.
			if (perm.getId() == null) {
				rec.updateField("SobjectType", perm.getObject());
				rec.updateField("ParentId", perm.getPermsetId());
				rec.setNew(true);
				recordsToBeInserted.add(rec);
			} else {
				rec.setId(perm.getId());
				recordsToBeUpdated.add(rec);
			}
			recInternalIdToPermAssignMap.put(rec.getInternalId(), perm);
		}

		SobjectDetails sobject = conn.getSobject("ObjectPermissions", monitor);
		// Inserts run before updates, and an empty batch makes no call.
		if (!recordsToBeInserted.isEmpty()) {
			conn.insertRecords(new SfdcRecordSet(sobject, recordsToBeInserted), monitor);
		}
		if (!recordsToBeUpdated.isEmpty()) {
			conn.updateRecords(new SfdcRecordSet(sobject, recordsToBeUpdated), monitor);
		}

		// A successful insert copies the new record id onto its permission, so a later save of the
		// same object sends an update instead of another insert.
		for (SfdcRecord rec : recordsToBeInserted) {
			if (rec.isErrored()) {
				recInternalIdToPermAssignMap.get(rec.getInternalId()).setErrors(rec.getErrors());
			} else {
				recInternalIdToPermAssignMap.get(rec.getInternalId()).setId(rec.getId());
			}
		}

		for (SfdcRecord rec : recordsToBeUpdated) {
			// Each updated permission takes its record's errors, replacing whatever errors it held
			// before.
			recInternalIdToPermAssignMap.get(rec.getInternalId()).setErrors(rec.getErrors());
		}
	}

	public void clearCache() {
		this.sobjectsMap = null;
	}

	/**
	 * Uses the shared cache, building it with a no-op monitor on first use.
	 */
	public boolean isValidSobject(String name) {
		return getSobjectsMap(new NullProgressMonitor()).containsKey(name);
	}

	public List<SobjectSummary> getAvailableObjects() {
		return Dtils.listOf(getSobjectsMap(new NullProgressMonitor()).values());
	}
}
