/*
 * Reads and writes field-level security for a list of prosets through a Connection, and caches
 * metadata between calls. The "Field" picklist of the FieldPermissions object holds values of the
 * form "Object.Field" and drives both the list of available objects and the field list for each
 * object, while each object's own describe adds labels and updateability. getFieldSecurityDetails
 * clears every cache, queries FieldPermissions rows for the given prosets and objects, then
 * reloads their fields, so isValidField and isReadOnly know only the fields loaded since the last
 * clear. saveFieldSecurityDetails updates the permissions that have an Id, inserts those that lack
 * one, and writes errors or Ids back onto each FieldPermission.
 */
package com.raldefen.renrotix.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.fields.model.SecurityField;
import com.raldefen.renrotix.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class FieldSecurityHandler {

	private Connection conn;
	/**
	 * Fields grouped by lower-cased object name. A present key means initFields already ran for
	 * that object, while an object with no picklist entries adds no key and is read again on each
	 * call.
	 */
	private MultiMap<String, SecurityField> sobjectFieldsMap = new MultiMap<>();
	/**
	 * Keyed by the full "Object.Field" name as the picklist spells it; isValidField and isReadOnly
	 * read from this map.
	 */
	private StringMap<SecurityField> availableFieldsMap = new StringMap<>();
	private List<SecuritySobject> availableObjects;
	/**
	 * Loaded lazily by getFieldPermissionsObject and reset to null by clearCache.
	 */
	private SobjectDetails fieldPermissionsObject = null;

	public FieldSecurityHandler(Connection conn) {
		this.conn = conn;
	}

	/**
	 * After this, the next call describes objects again through the connection instead of using
	 * cached results.
	 */
	public void clearCache() {
		sobjectFieldsMap.clear();
		availableFieldsMap.clear();
		fieldPermissionsObject = null;
		availableObjects = null;
	}

	public List<SecuritySobject> getAvailableObjects(IProgressMonitor monitor) {
		if (availableObjects == null) {
			initAvailableObjects(monitor);
		}
		return availableObjects;
	}

	private SobjectDetails getFieldPermissionsObject(IProgressMonitor monitor) {
		if (fieldPermissionsObject == null) {
			fieldPermissionsObject = conn.getSobject("FieldPermissions", true, monitor);
		}
		return fieldPermissionsObject;
	}

	private void initAvailableObjects(IProgressMonitor monitor) {
		List<SecuritySobject> availableObjectsLocal = new ArrayList<SecuritySobject>();

		SobjectDetails sobj = getFieldPermissionsObject(monitor);
		// Each picklist value has the form "Object.Field", so "Account.Name" yields object
		// "Account". One entry is added per object, however many fields it has.
		Set<String> seenSobjects = new HashSet<String>();
		for (PicklistValue pv : sobj.getField("Field").getPicklistValues()) {
			String sobjName = StringUtils.substringBefore(pv.getValue(), ".");
			// Duplicates are matched case-insensitively, so the first spelling seen becomes the
			// entry's name.
			if (!seenSobjects.add(sobjName.toLowerCase())) {
				continue;
			}
			SobjectSummary sum = getSobjectSummary(sobjName, monitor);
			if (sum == null) {
				// sobject not found, fall back to its name as label
				availableObjectsLocal.add(new SecuritySobject().setLabel(sobjName).setName(sobjName));
			} else {
				availableObjectsLocal.add(new SecuritySobject().setLabel(sum.getLabel()).setName(sum.getName()));
			}
		}
		// Assigned only after the loop finishes, so an exception part way through leaves
		// availableObjects null and the next call tries again.
		availableObjects = availableObjectsLocal;
	}

	public List<SecurityField> getSobjectFields(String sobjName, IProgressMonitor monitor) {
		if (!sobjectFieldsMap.containsKey(sobjName.toLowerCase())) {
			initFields(sobjName, monitor);
		}
		// Looks up with the same lower-cased key that initFields stores under, so the caller's
		// casing does not matter.
		return Utils.initList(sobjectFieldsMap.get(sobjName.toLowerCase()));
	}

	private void initFields(String sobjName, IProgressMonitor monitor) {
		SobjectDetails sobj = getFieldPermissionsObject(monitor);
		// A missing object comes back as null. Its fields are still listed, but without an object
		// label, field label or read-only flag.
		SobjectDetails sum = getSobject(sobjName, monitor);
		for (PicklistValue pv : sobj.getField("Field").getPicklistValues()) {
			String fieldSobjName = StringUtils.substringBefore(pv.getValue(), ".");
			if (!Dtils.equalsIgnoreCase(fieldSobjName, sobjName)) {
				continue;
			}
			SecurityField field = new SecurityField();
			field.setFullName(pv.getValue());
			// substringAfter splits at the first dot, so "Account.Name" gives the name "Name".
			field.setName(StringUtils.substringAfter(field.getFullName(), "."));

			field.setSobjectName(fieldSobjName);
			if (sum != null) {
				field.setSobjectLabel(sum.getLabel());

				SobjectField fld = sum.getField(field.getName());
				if (fld != null) {
					field.setLabel(fld.getLabel());
					// A field the object's describe lacks keeps the SecurityField defaults for
					// label and read-only.
					field.setReadonly(!fld.isUpdateable());
				}
			}
			availableFieldsMap.put(field.getFullName(), field);
			// The key comes from the picklist's object name, lower-cased, so it matches the lookup
			// in getSobjectFields.
			sobjectFieldsMap.put(field.getSobjectName().toLowerCase(), field);
		}
	}

	/**
	 * Turns a failure whose message contains "not found" into null and lets every other exception
	 * propagate.
	 */
	private SobjectDetails getSobject(String sobjName, IProgressMonitor monitor) {
		try {
			return conn.getSobject(sobjName, true, monitor);
		} catch (Exception e) {
			// ignore not found
			if (e.getMessage() != null && e.getMessage().contains("not found")) {
				return null;
			} else {
				// rethrow other exceptions
				throw e;
			}
		}
	}

	/**
	 * Uses the same "not found" handling as getSobject, but for the summary call that
	 * initAvailableObjects uses.
	 */
	private SobjectSummary getSobjectSummary(String sobjName, IProgressMonitor monitor) {
		try {
			return conn.getSobjectSummary(sobjName);
		} catch (Exception e) {
			// ignore not found
			if (e.getMessage() != null && e.getMessage().contains("not found")) {
				return null;
			} else {
				// rethrow other exceptions
				throw e;
			}
		}
	}

	public boolean isValidField(String field) {
		// True only for fields that initFields loaded since the last clearCache.
		if (availableFieldsMap != null && availableFieldsMap.containsKey(field)) {
			return true;
		}
		return false;
	}

	public FieldSecurityInfo getFieldSecurityDetails(List<Proset> prosets, List<String> sobjects,
			IProgressMonitor monitor) {
		// Clearing first makes the field lists and valid-field map be rebuilt on every load.
		clearCache();

		// The query is limited by in-clauses to the prosets' permset Ids and to the given object
		// names.
		String soql = new StringBuilder(
				"select PermissionsEdit, Field, Id, ParentId, PermissionsRead, SobjectType from FieldPermissions "
						+ " where ParentId in ").append(Dtils.joinAsInClause(Dtils.mapValues(prosets, p -> p.getPermsetId())))
				        .append(" and SobjectType in ").append(Dtils.joinAsInClause(sobjects))
				        .toString();
		FieldSecurityInfo info = new FieldSecurityInfo();
		// Each returned row becomes one FieldPermission, so a field and proset pair with no row
		// has no entry in this list.
		info.setPermissions(conn.executeSoqlAllRows(soql, monitor).getRecords().stream().map(rec -> createFieldAccess(rec))
		        .collect(Collectors.toList()));
		info.setProsets(prosets);
		List<SecurityField> fields = new ArrayList<SecurityField>();
		for (String sobj : sobjects) {
			fields.addAll(getSobjectFields(sobj, monitor));
		}
		info.setFields(fields);
		return info;
	}

	private FieldPermission createFieldAccess(SfdcRecord rec) {
		FieldPermission access = new FieldPermission();
		access.setConnection(conn);

		access.setId(rec.getId());
		access.setPermsetId(rec.getString("ParentId"));
		access.setEdit(rec.getBoolean("PermissionsEdit"));
		access.setRead(rec.getBoolean("PermissionsRead"));
		access.setField(rec.getString("Field"));
		return access;
	}

	public void saveFieldSecurityDetails(List<FieldPermission> changes, IProgressMonitor monitor) {
		SobjectDetails sobject = getFieldPermissionsObject(monitor);

		// process only the modified permissions that are existing
		List<SfdcRecord> toBeUpdated = changes.stream().filter(assign -> assign.getId() != null).map(assign -> {
			SfdcRecord rec = new SfdcRecord();
			rec.setId(assign.getId());
			rec.updateField("PermissionsRead", assign.isRead());
			rec.updateField("PermissionsEdit", assign.isEdit());
			rec.setData(assign);
			return rec;
		}).collect(Collectors.toList());
		if (!toBeUpdated.isEmpty()) {
			conn.updateRecords(new SfdcRecordSet(sobject, toBeUpdated), monitor);
			// Record errors are copied onto the permission; otherwise the record's Id is copied
			// back.
			for (SfdcRecord rec : toBeUpdated) {
				if (!rec.getErrors().isEmpty()) {
					((FieldPermission) rec.getData()).setErrors(rec.getErrors());
				} else {
					((FieldPermission) rec.getData()).setId(rec.getId());
				}
			}
		}

		// process only the modified permissions that are new
		List<SfdcRecord> toBeInserted = changes.stream().filter(assign -> assign.getId() == null).map(assign -> {
			SfdcRecord rec = new SfdcRecord();
			rec.setNewValue("ParentId", assign.getPermsetId());
			rec.setNewValue("Field", assign.getField());
			rec.setNewValue("SobjectType", StringUtils.substringBefore(assign.getField(), "."));
			rec.updateField("PermissionsRead", assign.isRead());
			rec.updateField("PermissionsEdit", assign.isEdit());
			rec.setNew(true);
			rec.setData(assign);
			return rec;
		}).collect(Collectors.toList());
		if (!toBeInserted.isEmpty()) {
			conn.insertRecords(new SfdcRecordSet(sobject, toBeInserted), monitor);
			// On success the record's Id is copied onto the permission, and a permission that has
			// an Id takes the update path on a later save.
			for (SfdcRecord rec : toBeInserted) {
				if (!rec.getErrors().isEmpty()) {
					((FieldPermission) rec.getData()).setErrors(rec.getErrors());
				} else {
					((FieldPermission) rec.getData()).setId(rec.getId());
				}
			}
		}
	}
	
	/**
	 * A field that was never loaded, or one marked read-only, counts as read-only.
	 */
	public boolean isReadOnly(String field) {
		if(availableFieldsMap != null) {
			SecurityField fld = availableFieldsMap.get(field);
			if(fld == null || fld.isReadonly()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
