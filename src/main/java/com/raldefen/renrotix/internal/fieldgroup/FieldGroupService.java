/*
 * Holds the built-in field groups and manages the custom field groups of each connection and
 * object, stored as JSON files in the workspace. readFieldGroups loads a file once, trims it to
 * the license limit, sorts it and caches it under a lower-cased connection and object key. Later
 * calls reuse and change that same cached object, and the save methods write it back to disk.
 * Changes publish FieldGroup_Added, FieldGroup_Updated or FieldGroup_Removed with the group as
 * data so open views can refresh. New groups pass a license check and then go to an editor dialog.
 */
package com.raldefen.renrotix.internal.fieldgroup;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroupEditorDialog;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroups;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.DialogMode;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldGroupService {
	public static final FieldGroup fg_all_fields = new FieldGroup("all_fields", "All Fields", Dtils.listOf("*"));
	public static final FieldGroup fg_all_custom_fields = new FieldGroup("all_custom_fields", "All Custom Fields",
		Dtils.listOf("*__c"));
	/**
	 * Uses the same pattern as the custom-field group but with the reverse-match flag set.
	 */
	public static final FieldGroup fg_all_standard_fields = new FieldGroup("all_standard_fields",
		"All Standard Fields", Dtils.listOf("*__c")).setReverseMatch(true);
	/**
	 * A fixed list of system field names combined with the reverse-match flag.
	 */
	public static final FieldGroup fg_all_except_system_fields = new FieldGroup("all_except_system_fields",
		"All except System Fields", Dtils.listOf("CreatedById", "LastModifiedById", "CreatedDate", "LastModifiedDate",
				"SystemModstamp", "ConnectionReceivedId", "ConnectionSentId", "IsDeleted", "MasterRecordId",
				"SetupOwnerId", "LastReferencedDate", "LastViewedDate"))
					.setReverseMatch(true);

	/**
	 * getStandardFieldGroups returns this same list object; these groups have no connection set,
	 * so isBelongsTo is false for them.
	 */
	private static final List<FieldGroup> STANDARD_FIELD_GROUPS = Dtils.listOf(fg_all_fields, fg_all_custom_fields,
		fg_all_standard_fields, fg_all_except_system_fields);

	public static FieldGroupService instance = new FieldGroupService();

	private static String SOBJECT_FIELD_GROUPS_PATH = "/field-groups";

	/**
	 * Cache of loaded files keyed by getFieldGroupsKey, and the map also ignores key case. Nothing
	 * in this class removes entries, so a file is read from disk at most once per key.
	 */
	private Map<String, FieldGroups> fieldsGroupsMap = Dtils.newMapIgnoreCase();

	private FieldGroupService() {

	}

	public List<FieldGroup> getFieldGroups(Connection conn, String sobject) {
		FieldGroups fieldGroups = readFieldGroups(conn, sobject);
		// Each stored group goes through setCustom(true) and setConnection(conn) so that
		// isBelongsTo can match it to this connection later.
		return Dtils.initList(fieldGroups.getFieldGroups().stream()
			.map(fg -> fg.setCustom(true).setConnection(conn)).collect(Collectors.toList()));
	}

	public List<FieldGroup> getStandardFieldGroups() {
		return STANDARD_FIELD_GROUPS;
	}

	private FieldGroups readFieldGroups(Connection conn, String sobject) {
		String key = getFieldGroupsKey(conn, sobject);
		// A cache hit returns the same FieldGroups instance each time, so changes made by callers
		// change the cached state.
		if (fieldsGroupsMap.containsKey(key)) {
			return fieldsGroupsMap.get(key);
		}

		FieldGroups fieldGroups = WorkspaceManager.INSTANCE.readObject(getFieldGroupFileName(conn, sobject),
			FieldGroups.class);
		// A null result is replaced by an empty FieldGroups so that later adds have a list to work
		// on.
		if (fieldGroups == null) {
			fieldGroups = new FieldGroups();
		}

		trimToLicenseLimits(fieldGroups);
		fieldGroups.sortFieldGroups();

		fieldsGroupsMap.put(key, fieldGroups);

		return fieldGroups;
	}

	private void trimToLicenseLimits(FieldGroups fieldGroups) {
		// With no license, the groups are kept untrimmed.
		if (LicenseService.INSTANCE.getLicense() == null) {
			return;
		}

		int count = LicenseLimits.instance.getFieldGroupsCount();

		// A limit of 0 empties the list. The empty check matters because partitioning an empty
		// list gives no chunks, so get(0) would throw. Otherwise the first chunk keeps the first
		// count groups in their current order: 5 groups with a limit of 3 keep the first 3, and a
		// limit of 10 keeps all 5.
		if (count == 0 || fieldGroups.getFieldGroups().isEmpty()) {
			fieldGroups.getFieldGroups().clear();
		} else {
			fieldGroups.setFieldGroups(Lists.partition(fieldGroups.getFieldGroups(), count).get(0));
		}
	}

	private String getFieldGroupsKey(Connection conn, String sobject) {
		// Connection id "Org1" and object "Account" give the key "org1-account".
		return new StringBuilder(conn.getId().toLowerCase()).append("-").append(sobject.toLowerCase())
			.toString();
	}

	private String getFieldGroupFileName(Connection conn, String sobject) {
		// Builds <connection dir>/field-groups/<object>.json with the object lower-cased, so
		// "Account" maps to .../field-groups/account.json.
		return new StringBuilder(String.valueOf(WorkspaceManager.INSTANCE.getConnectionDir(conn)))
			.append(SOBJECT_FIELD_GROUPS_PATH)
			.append("/")
			.append(sobject.toLowerCase())
			.append(".json")
			.toString();
	}

	/**
	 * The last-used id is stored in the same file as the groups.
	 */
	public void setLastUsedFieldGroupId(Connection conn, String sobject, String fgId) {
		FieldGroups fgs = readFieldGroups(conn, sobject);
		fgs.setLastUsedFieldGroupId(fgId);
		saveFieldGroups(conn, sobject, fgs);
	}

	private void saveFieldGroups(Connection conn, String sobject, FieldGroups fgs) {
		WorkspaceManager.INSTANCE.saveObject(getFieldGroupFileName(conn, sobject), fgs);
	}

	public void saveNewFieldGroup(Connection conn, String sobject, FieldGroup fg) {
		// A new random id is assigned even if fg already has one.
		fg.setId(Utils.randomUuid());
		FieldGroups fgs = readFieldGroups(conn, sobject);
		fgs.getFieldGroups().add(fg);

		// Trimming runs after the add, so the new group counts toward the license limit.
		trimToLicenseLimits(fgs);
		fgs.sortFieldGroups();

		// Connection and object are set on fg so that the published event passes isBelongsTo in
		// listening widgets.
		fg.setConnection(conn);
		fg.setSobject(sobject);

		saveFieldGroups(conn, sobject, fgs);
		EventService.instance.publish(Events.FieldGroup_Added, fg);
	}

	public void saveEditedFieldGroup(Connection conn, String sobject, FieldGroup fg) {
		FieldGroups fgs = readFieldGroups(conn, sobject);
		// fg is not looked up or replaced; only the cached list is re-sorted and written, so
		// changes to fg reach disk only if fg is that list's instance.
		fgs.sortFieldGroups();

		saveFieldGroups(conn, sobject, fgs);
		EventService.instance.publish(Events.FieldGroup_Updated, fg);
	}

	public void deleteEditedFieldGroup(Connection conn, String sobject, FieldGroup fg) {
		// Asks for confirmation first; declining leaves the file and the cache unchanged and
		// publishes nothing.
		boolean isDelete = Utils.openQuestion("Delete Field Group?",
			new StringBuilder("Delete Field Group ").append(fg.getName()).append("?").toString());
		if (!isDelete) {
			return;
		}

		FieldGroups fgs = readFieldGroups(conn, sobject);
		fgs.removeFieldGroup(fg);
		saveFieldGroups(conn, sobject, fgs);

		EventService.instance.publish(Events.FieldGroup_Removed, fg);
	}

	public void addFieldsToFieldGroup(Connection conn, String sobject, FieldGroup fg, List<String> fields) {
		// With no target group, the fields go into a new group that opens in the add dialog
		// instead of being saved directly.
		if (fg == null) {
			fg = new FieldGroup().setFields(fields);
			this.addNewFieldGroup(conn, sobject, fg);
			return;
		}

		fg.addPatterns(fields);

		saveEditedFieldGroup(conn, sobject, fg);
	}

	public void removeFieldsFromFieldGroup(Connection conn, String sobject, FieldGroup fg, List<String> fields) {
		fg.removePatterns(fields);

		saveEditedFieldGroup(conn, sobject, fg);
	}

	public boolean isBelongsTo(Connection conn, String sobject, FieldGroup fg) {
		// False for null, for groups without a connection, or when the connection id or object
		// differs; the object comparison ignores case.
		return fg != null &&
			(fg.getConnection() != null && fg.getConnection().getId().equals(conn.getId()) &&
				fg.getSobject().equalsIgnoreCase(sobject));
	}

	public void addNewFieldGroup(Connection conn, String sobject, FieldGroup fg) {
		// The license check runs before the editor opens in add mode.
		LicenseLimits.instance.ensureCanAddFieldGroup(conn, sobject);

		new FieldGroupEditorDialog(Utils.getMainShell(), conn, sobject, fg, DialogMode.add).open();
	}

	public void editFieldGroup(Connection conn, String sobject, FieldGroup fg) {
		new FieldGroupEditorDialog(Utils.getMainShell(), conn, sobject, fg).open();
	}

	public void duplicateFieldGroup(Connection conn, String sobject, FieldGroup fg) {
		// Works on a JSON deep clone and prefixes the name, so "Sales" becomes "Copy of Sales".
		FieldGroup newfg = JsonMapper.INSTANCE.deepClone(fg).setName("Copy of " + fg.getName());
		addNewFieldGroup(conn, sobject, newfg);
	}

	public void copyFieldsToFieldGroup(Connection conn, String sobject, FieldGroup otherFg, FieldGroup fg) {
		// The fields of otherFg are added to fg.
		addFieldsToFieldGroup(conn, sobject, fg, otherFg.getFields());
	}

}
