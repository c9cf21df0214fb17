/*
 * Holds field-level read and edit permissions for a set of prosets and tracks what the user has
 * changed. Two maps share one connection-permset-field key: the current state, which the grid
 * edits, and a snapshot of the loaded or last saved state, which is compared against it to find
 * changes. Grid callers address a cell by column (a proset) and row (an index into the filtered
 * field list), and each call resolves these through getProset and getField before touching the
 * maps. Because row indices point into the filtered list, they refer to different fields after
 * every filterFields call. processSaveStatus rolls the snapshot forward after a save.
 */
package com.raldefen.renrotix.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewSource;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityDataModel;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.renrotix.internal.compareprosets.fields.model.GlobalFieldSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.fields.model.SecurityField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldSecurityModel extends ProsetSecurityDataModel {
	/**
	 * Snapshot map: it holds deep clones taken at construction and in processSaveStatus, so edits
	 * to current permissions never change it.
	 */
	private Map<String, FieldPermission> initialAssignsMap = Dtils.newMapIgnoreCase();
	/**
	 * Current map: besides the loaded permissions, it gets empty placeholder entries that
	 * getCurrentValue creates for applicable cells that had none.
	 */
	private Map<String, FieldPermission> currentAssignsMap = Dtils.newMapIgnoreCase();
	/**
	 * The visible, filtered field list that row indices refer to; at first it is the same list
	 * instance as allFields.
	 */
	private List<SecurityField> fields;
	private List<SecurityField> allFields;
	/**
	 * Counted once over all fields, so filtering does not change the object count shown in
	 * getStatus.
	 */
	private int sobjectsSize;
	private ProsetCompareViewSource viewSource;

	public FieldSecurityModel(GlobalFieldSecurityInfo info) {
		super(info.getProsets());

		this.allFields = info.getFields();
		this.fields = allFields;

		// keep the loaded permissions as the current state and a deep copy as the initial state
		for (FieldPermission perm : info.getPermissions()) {
			// The key must match the one getMapKey(Proset, SecurityField) builds from the proset's
			// connection id, permset id and field full name, or later lookups miss these entries.
			String key = getMapKey(perm.getConnection().getId(), perm.getPermsetId(), perm.getField());
			this.currentAssignsMap.put(key, perm);
			this.initialAssignsMap.put(key, perm.deepClone());
		}

		this.sobjectsSize = deriveSobjectsSize();
	}

	public int getSobjectsSize() {
		return sobjectsSize;
	}

	private int deriveSobjectsSize() {
		// Used as a set of object names so duplicates collapse; for example, three fields on one
		// object and one field on another give 2.
		StringMap<Boolean> sobjs = new StringMap<>();
		for (SecurityField fld : allFields) {
			sobjs.put(fld.getSobjectName(), true);
		}
		return sobjs.size();
	}

	public List<SecurityField> getFields() {
		return fields;
	}

	public void filterFields(ProsetCompareViewMode viewMode, ProsetCompareViewSource viewSource, String query) {
		// Fast path with no filter at all: the full list is shown again without running the
		// per-field tests.
		if (Dtils.isBlank(query) && viewMode == ProsetCompareViewMode.all && viewSource.isBoth()) {
			this.fields = allFields;
			return;
		}

		setEntityQuery(query);
		// Stored in fields because isFieldMatches reads them instead of taking them as parameters.
		this.viewMode = viewMode;
		this.viewSource = viewSource;
		this.fields = allFields.stream().filter(obj -> isFieldMatches(obj)).collect(Collectors.toList());
	}

	/**
	 * A field must pass each test in order: label against the query, then the view source, then
	 * the test for the view mode; the first failure returns false.
	 */
	private boolean isFieldMatches(SecurityField field) {
		boolean match = isEntityMatches(field.getUILabel());
		if (!match) {
			return match;
		}

		// if both mode, just return already calculated match
		if (this.viewMode == ProsetCompareViewMode.all && viewSource.isBoth()) {
			return match;
		}

		match = viewSource.isMatches(null, field.getName());
		if (!match) {
			return match;
		}

		// return if viewmode is all
		if (this.viewMode == ProsetCompareViewMode.all) {
			return match;
		}

		// Each mode checks the cells of every proset for this field; for example, read is true as
		// soon as one proset has access code "R".
		switch (this.viewMode) {
		case modified:
			return isRowModified(field);
		case difference:
			return isRowDiffers(field);
		case same:
			return !isRowDiffers(field);
		case error:
			return isRowError(field);
		case anyaccess:
			return isRowAnyAccess(field);
		case noaccess:
			return isNoAccess(field);
		case read:
			return isRowAccess(field, "R");
		case edit:
			return isRowAccess(field, "U");
		case not_applicable:
			return isRowNA(field);
		default:
			return true;
		}
	}

	/**
	 * getCurrentValue returns null only for a field that is not applicable to that proset's
	 * connection, so this is true if any proset lacks the field.
	 */
	private boolean isRowNA(SecurityField field) {
		for (Proset proset : prosets) {
			FieldPermission value = getCurrentValue(proset, field);
			if (value == null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A blank access argument looks for a cell with a blank access code; otherwise the code must
	 * equal the argument exactly.
	 */
	private boolean isRowAccess(SecurityField field, String access) {
		for (Proset proset : prosets) {
			FieldPermission value = getCurrentValue(proset, field);
			if (value != null) {
				String fieldAccess = value.getAccessCode();
				if (Dtils.isBlank(access)) {
					if (Dtils.isBlank(fieldAccess))
						return true;
				} else if (fieldAccess.equals(access)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isRowAnyAccess(SecurityField field) {
		for (Proset proset : prosets) {
			FieldPermission value = getCurrentValue(proset, field);
			if (value != null) {
				String fieldAccess = value.getAccessCode();
				if (Dtils.isNotBlank(fieldAccess))
					return true;
			}
		}
		return false;
	}

	/**
	 * Only applicable cells count here; prosets without the field are skipped, unlike in isRowNA.
	 */
	private boolean isNoAccess(SecurityField field) {
		for (Proset proset : prosets) {
			FieldPermission value = getCurrentValue(proset, field);
			if (value != null) {
				String fieldAccess = value.getAccessCode();
				if (Dtils.isBlank(fieldAccess))
					return true;
			}

		}
		return false;
	}

	private boolean isRowModified(SecurityField field) {
		for (Proset proset : prosets) {
			if (isUpdated(proset, field))
				return true;
		}
		return false;
	}

	private boolean isRowError(SecurityField field) {
		for (Proset proset : prosets) {
			FieldPermission value = getCurrentValue(proset, field);
			if (value != null && value.isErrored()) {
				return true;
			}
		}
		return false;
	}

	public boolean isRowDiffers(int rowIndex) {
		return isRowDiffers(getField(rowIndex));
	}

	/**
	 * Collects the distinct access codes of the applicable cells; for example, R, R, U gives {R,
	 * U} and differs, while R, R does not, and a row with one applicable proset never differs.
	 */
	public boolean isRowDiffers(SecurityField field) {
		Map<String, Boolean> accessCodes = new HashMap<>();
		for (Proset proset : prosets) {
			FieldPermission value = getCurrentValue(proset, field);
			if (value == null)
				continue;

			accessCodes.put(value.getAccessCode(), true);
		}

		if (accessCodes.size() > 1) {
			return true;
		}
		return false;
	}

	public void setPermission(int colIndex, int rowIndex, FieldAccessType type) {
		if (!isFieldApplicable(colIndex, rowIndex)) {
			return;
		}
		FieldPermission permission = getCurrentValue(colIndex, rowIndex);
		setPermission(permission, type);
	}

	/**
	 * Changes the permission in place. Edit is granted only when the connection's handler does not
	 * mark the field read-only, but read is still set, so asking for edit on a read-only field
	 * gives read. Errors are cleared after every call, even for an unhandled type.
	 */
	public void setPermission(FieldPermission permission, FieldAccessType type) {
		boolean readOnly = permission.getConnection().getProsetSecurityHandler().getFieldSecurityHandler()
				.isReadOnly(permission.getField());

		switch (type) {
		case none:
			permission.setEdit(false);
			permission.setRead(false);
			break;
		case read:
			permission.setEdit(false);
			permission.setRead(true);
			break;

		case edit:
			if (!readOnly)
				permission.setEdit(true);
			permission.setRead(true);
			break;
		default:
			break;
		}

		permission.clearErrors();
	}

	public boolean isUpdated(int colIndex, int rowIndex) {
		if (!isFieldApplicable(colIndex, rowIndex)) {
			return false;
		}

		FieldPermission currPerm = getCurrentValue(colIndex, rowIndex);
		FieldPermission initPerm = getInitialValue(colIndex, rowIndex);

		return isUpdated(initPerm, currPerm);
	}

	public boolean isUpdated(Proset proset, SecurityField field) {
		if (!isFieldApplicable(proset, field)) {
			return false;
		}

		FieldPermission currPerm = getCurrentValue(proset, field);
		FieldPermission initPerm = getInitialValue(proset, field);

		return isUpdated(initPerm, currPerm);
	}

	/**
	 * With no snapshot (a placeholder, or an entry absent at load), the cell counts as changed
	 * only once it grants access; otherwise the read and edit flags are compared, e.g. initial
	 * read-only versus current read plus edit gives true.
	 */
	private boolean isUpdated(FieldPermission initPerm, FieldPermission currPerm) {
		if (initPerm == null) {
			return !currPerm.isNoAccess();
		}

		if (initPerm.isRead() != currPerm.isRead()) {
			return true;
		}

		if (initPerm.isEdit() != currPerm.isEdit()) {
			return true;
		}

		return false;
	}

	/**
	 * Checks in order: not applicable, no permission, save errors, changed (initial and current
	 * flags on two lines), then plain current flags.
	 */
	public String getTooltip(int colIndex, int rowIndex) {
		if (!isFieldApplicable(colIndex, rowIndex)) {
			return new StringBuilder().append("Field is not available in connection [")
					.append(this.getProset(colIndex).getConnection().getName()).append("]").toString();
		}

		FieldPermission assign = getCurrentValue(colIndex, rowIndex);
		if (assign == null) {
			return "";
		}

		if (!assign.getErrors().isEmpty()) {
			return assign.getErrors().toString();
		}

		if (isUpdated(colIndex, rowIndex)) {
			return new StringBuilder().append("Initial: ")
					.append(getFlagsString(this.initialAssignsMap.get(getMapKey(assign.getConnection().getId(),
							assign.getPermsetId(), assign.getField()))))
					.append("\n").append("Current: ").append(getFlagsString(assign)).toString();
		} else {
			return getFlagsString(assign);
		}
	}

	/**
	 * Joins the set flags, so read plus edit gives "Read, Edit", read alone gives "Read" and
	 * neither gives an empty string.
	 */
	private String getFlagsString(FieldPermission perm) {
		if (perm == null)
			return null;

		return Dtils.listOf(perm.isRead() ? "Read" : "", perm.isEdit() ? "Edit" : "").stream()
				.filter(item -> Dtils.isNotBlank(item)).collect(Collectors.joining(", "));
	}

	public void clearErrors() {
		for (FieldPermission assign : currentAssignsMap.values())
			assign.clearErrors();
	}

	/**
	 * Errored permissions keep their old snapshot, so they still count as updated and can be saved
	 * again. Any other permission left with no access has its id cleared, and its snapshot is
	 * replaced by a deep clone of the current value.
	 */
	public void processSaveStatus() {
		for (String key : Dtils.listOf(currentAssignsMap.keySet())) {
			FieldPermission perm = currentAssignsMap.get(key);

			if (perm.isErrored())
				continue;

			if (!perm.isEdit() && !perm.isRead()) {
				perm.setId(null);
			}

			initialAssignsMap.remove(key);
			initialAssignsMap.put(key, perm.deepClone());
		}
	}

	public String getStatus() {
		// For example, 40 of 120 fields on 5 objects gives "Showing 40 of 120 Fields from 5
		// Objects and " followed by the prosets status; without filtering only "120" is shown.
		String objectsMsg = allFields.size() == fields.size() ? new StringBuilder().append(fields.size()).toString()
				: new StringBuilder().append(fields.size()).append(" of ").append(allFields.size()).toString();
		objectsMsg += new StringBuilder().append(" Fields from ").append(this.sobjectsSize).append(" Objects")
				.toString();

		return new StringBuilder().append("Showing ").append(objectsMsg).append(" and ").append(getProsetsStatus())
				.toString();
	}

	public SecurityField getField(int rowIndex) {
		return fields.get(rowIndex);
	}

	public FieldPermission getCurrentValue(int colIndex, int rowIndex) {
		return getCurrentValue(getProset(colIndex), getField(rowIndex));
	}

	/**
	 * Reading has a side effect: the first lookup of an applicable cell stores an empty permission
	 * for that connection, permset and field, so later edits have an object to change.
	 */
	public FieldPermission getCurrentValue(Proset proset, SecurityField field) {
		if (!isFieldApplicable(proset, field)) {
			return null;
		}

		String mapKey = getMapKey(proset, field);

		FieldPermission perm = currentAssignsMap.get(mapKey);
		if (perm == null) {
			perm = new FieldPermission();
			perm.setConnection(proset.getConnection());
			perm.setField(field.getFullName());
			perm.setPermsetId(proset.getPermsetId());
			currentAssignsMap.put(mapKey, perm);
		}

		return perm;
	}

	public FieldPermission getInitialValue(int colIndex, int rowIndex) {
		return getInitialValue(getProset(colIndex), getField(rowIndex));
	}

	public FieldPermission getInitialValue(Proset proset, SecurityField field) {
		return initialAssignsMap.get(getMapKey(proset, field));
	}

	public boolean isFieldApplicable(int colIndex, int rowIndex) {
		return isFieldApplicable(getProset(colIndex), getField(rowIndex));
	}

	/**
	 * Applicability is decided per connection, by that connection's field security handler.
	 */
	public boolean isFieldApplicable(Proset proset, SecurityField field) {
		return proset.getConnection().getProsetSecurityHandler().getFieldSecurityHandler()
				.isValidField(field.getFullName());
	}

	private String getMapKey(Proset proset, SecurityField field) {
		return getMapKey(proset.getConnectionId(), proset.getPermsetId(), field.getFullName());
	}

	/**
	 * With connection "C", permset "P" and field "F" the key is "C-P-F".
	 */
	private String getMapKey(String connId, String permsetId, String field) {
		return new StringBuilder().append(connId).append("-").append(permsetId).append("-").append(field).toString();
	}

	/**
	 * Goes through getCurrentValue, so this check can also create a placeholder entry.
	 */
	public boolean hasErrors(int colIndex, int rowIndex) {
		FieldPermission perm = getCurrentValue(colIndex, rowIndex);
		if (perm == null)
			return false;

		return perm.isErrored();
	}

	/**
	 * Uses the same rule as the private isUpdated on every stored key, placeholders included.
	 */
	public boolean anyUpdated() {
		for (String key : currentAssignsMap.keySet()) {
			if (isUpdated(initialAssignsMap.get(key), currentAssignsMap.get(key)))
				return true;
		}
		return false;
	}

	/**
	 * Restores a deep clone so that later edits cannot change the snapshot. With no snapshot the
	 * entry is removed, and the next getCurrentValue creates a fresh empty one.
	 */
	public void resetPermission(Integer colIndex, Integer rowIndex) {
		if (!isFieldApplicable(colIndex, rowIndex)) {
			return;
		}

		FieldPermission initPerm = getInitialValue(colIndex, rowIndex);
		String mapKey = getMapKey(getProset(colIndex), getField(rowIndex));
		if (initPerm == null) {
			currentAssignsMap.remove(mapKey);
		} else {
			currentAssignsMap.put(mapKey, initPerm.deepClone());
		}
	}

	/**
	 * Returns the current permission objects themselves, as stored in the map.
	 */
	public List<FieldPermission> getUpdatedPermissions() {
		return currentAssignsMap.keySet().stream()
				.filter(key -> isUpdated(initialAssignsMap.get(key), currentAssignsMap.get(key)))
				.map(key -> currentAssignsMap.get(key)).collect(Collectors.toList());
	}

	public boolean hasAnyErrors() {
		return currentAssignsMap.values().stream().filter(assign -> !assign.getErrors().isEmpty()).findFirst()
				.isPresent();
	}

	public List<String> getErrors(int colIndex, int rowIndex) {
		FieldPermission perm = getCurrentValue(colIndex, rowIndex);
		if (perm == null)
			return new ArrayList<>();

		return perm.getErrors();
	}

	/**
	 * Every proset whose id differs from the source column's proset becomes a target.
	 */
	public void copyAccessToOthers(int colIndex, List<Integer> rowIndices) {
		Proset proset = getProset(colIndex);
		List<Proset> otherProsets = prosets.stream().filter(pro -> !pro.getId().equals(proset.getId()))
				.collect(Collectors.toList());

		copyAccess(rowIndices, proset, otherProsets);
	}

	/**
	 * Copies each listed row's source cell to the same row of every target proset.
	 */
	public void copyAccess(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {
		for (Proset prosetToCopyOver : otherProsets) {
			for (Integer rowIndex : rowIndices) {
				copyAccess(getCurrentValue(proset, getField(rowIndex)),
						getCurrentValue(prosetToCopyOver, getField(rowIndex)));
			}
		}
	}

	private void copyAccess(FieldPermission fromValue, FieldPermission toValue) {
		// A field that is not applicable on either side yields null and is skipped.
		if (fromValue == null || toValue == null) {
			return;
		}
		// Edit wins over read, so a source with read and edit copies as edit, which still becomes
		// read only on a read-only target field.
		if (!fromValue.isRead() && !fromValue.isEdit()) {
			setPermission(toValue, FieldAccessType.none);
		} else if (fromValue.isEdit()) {
			setPermission(toValue, FieldAccessType.edit);
		} else {
			setPermission(toValue, FieldAccessType.read);
		}
	}
}
