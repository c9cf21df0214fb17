/*
 * Holds the editable matrix behind a comparison grid, with prosets as columns (sorted by name),
 * setup entities of one type as rows, and each cell an assignment looked up by a
 * connection-entity-proset key. The constructor fills a live assignment map and a deep-cloned
 * snapshot from the global info, and records which entity names each connection has. The filter
 * methods replace the visible proset and entity lists, and every index-based method resolves
 * against those filtered lists, so indices taken before a filter call no longer point at the same
 * cells. Edits touch only the live map: isUpdated compares it with the snapshot, and
 * clearUpdateFlags folds entries without errors back into the snapshot.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.renrotix.internal.utils.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UsersCompareModel {

	/**
	 * Maps raw license codes to display names; getUserLicense returns the raw code when a code has
	 * no entry here.
	 */
	private Map<String, String> licenseMap = Dtils.mapOf("Standard", "Salesforce", 
			"PowerPartner", "Gold Partner", 
			"CsnOnly", "Chatter Free",
			"Guest", "Chatter External");
	
	/**
	 * Live assignment per key, keyed by the string from getMapKey and changed by setAssignment,
	 * resetAssignment, copyAccess and clearUpdateFlags.
	 */
	private Map<String, SetupEntityAssignment> currentAssignsMap = Dtils.newMapIgnoreCase();
	/**
	 * Snapshot of the assignments as loaded or last committed by clearUpdateFlags; entries are
	 * deep clones, so in-place edits such as setDeleted on live entries do not reach it.
	 */
	private Map<String, SetupEntityAssignment> initialAssignsMap = Dtils.newMapIgnoreCase();
	
	private List<Proset> allProsets;
	private List<Proset> prosets;
	private List<SetupEntity> allEntities;
	private List<SetupEntity> entities;
	private SetupEntityType type;
	private ProsetCompareViewMode viewMode;
	
	// map of connection id to lower-cased full names of the entities of the connection
	private MultiMap<String, String> entitiesByConn = new MultiMap<>();
	/**
	 * Lower-cased entity filter text, read by isEntityMatches together with viewMode.
	 */
	private String query;

	public UsersCompareModel(SetupEntityType type, GlobalSetupEntitySecurityInfo globalInfo) {
		this.type = type;
		allEntities = globalInfo.getEntities();
		entities = allEntities;
		
		// Sorting by name keeps column order stable; prosets starts as this full list until
		// filterProsets runs.
		allProsets = globalInfo.getProsets().stream().sorted(TypeUtils.compare(Proset::getName)).collect(Collectors.toList());
		prosets = allProsets;
		
		// create matrix for assignments for quick lookup
		for (SetupEntityAssignment assignment : globalInfo.getAssignments()) {
			// The key is built from the assignment's own connection, proset and entity IDs, and
			// getMapKey(Proset, SetupEntity) must produce the same string for later lookups to
			// hit.
			String key = getMapKey(assignment.getConnection().getId(), assignment.getProsetId(), assignment.getSetupEntityId());
			currentAssignsMap.put(key, assignment);
			// The clone keeps the snapshot independent, so isUpdated can detect a later setDeleted
			// on the live entry.
			initialAssignsMap.put(key, assignment.deepClone());
		}
		
		for (Connection conn : globalInfo.getInfoByConnMap().keySet()) {
			SetupEntitySecurityInfo info = globalInfo.getSetupEntityAccessInfo(conn);
			for (SetupEntity connEntity : info.getEntities()) {
				// Names are lower-cased so isEntityApplicable can match rows by full name
				// regardless of case.
				entitiesByConn.put(conn.getId(), connEntity.getFullName().toLowerCase());
			}
		}
	}

	public void filterProsets(String query) {
		// A null query becomes empty, which keeps every proset.
		String fquery = Dtils.firstNotNull(query, "").toLowerCase();
		prosets = allProsets.stream().filter(v -> isProsetFiltered(v, fquery)).collect(Collectors.toList());
	}
	
	/**
	 * Returns true when the proset stays visible: a blank query keeps everything, otherwise the
	 * lower-cased UI label must contain the query, so "adm" keeps a proset labelled "System
	 * Admin".
	 */
	private boolean isProsetFiltered(Proset proset, String query) {
		if (Dtils.isNotBlank(query)) {
			if ( !proset.getUILabel().toLowerCase().contains(query)) {
				return false;
			}		
		}
		return true;
	}

	public void filterEntities(ProsetCompareViewMode viewMode, String query) {
		// A blank query in view mode all shows every entity without running the per-row checks.
		if (Dtils.isBlank(query) && viewMode == ProsetCompareViewMode.all) {
			entities = allEntities;
			return;
		}
		
		// Stored in fields because isEntityMatches reads them while the stream runs.
		this.viewMode = viewMode;
		this.query = Dtils.emptyIfNull(query).toLowerCase();

		// The view-mode checks look only at the currently filtered prosets, so the result depends
		// on filterProsets having run first.
		entities = allEntities.stream().filter(this::isEntityMatches).collect(Collectors.toList());
	}

	/**
	 * A row whose label fails the query is dropped; a row that passes is decided by the view-mode
	 * test unless the mode is all.
	 */
	private boolean isEntityMatches(SetupEntity entity) {
		// match query first
		boolean match = (Dtils.isBlank(query) ? true : entity.getUILabel().toLowerCase().contains(query));
		if (match && viewMode != ProsetCompareViewMode.all) {
			// filter based on the view mode
			switch (viewMode) {
			case modified: return isRowModified(entity);
			case difference: return isRowDiffers(entity);
			case same: return !isRowDiffers(entity);
			case error: return isRowError(entity);
			case assigned: return isRowAssigned(entity);
			case unassigned: return !isRowAssigned(entity);
			default: return true;
			}
		}
		return match;
		
	}
	
	/**
	 * True when any visible proset whose connection has the entity holds an entry for it; an entry
	 * marked deleted still counts, since only null is tested.
	 */
	private boolean isRowAssigned(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (isEntityApplicable(proset, entity)) {
				SetupEntityAssignment value = getCurrentValue(proset, entity);
				if (value != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any visible proset's cell differs from the snapshot, as judged by isUpdated.
	 */
	private boolean isRowModified(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (isUpdated(proset, entity)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the other row checks this does not test isEntityApplicable; the key still resolves
	 * through getMapKey's fallback to the row's own entity ID.
	 */
	private boolean isRowError(SetupEntity entity) {
		for (Proset proset : prosets) {
			SetupEntityAssignment value = getCurrentValue(proset, entity);
			if (value != null && value.isErrored()) {
				return true;
			}
		}
		return false;
	}

	
	public boolean isRowDiffers(int rowIndex) {
		return isRowDiffers(getEntity(rowIndex));
	}

	private SetupEntity getEntity(int rowIndex) {
		return entities.get(rowIndex);
	}
	
	/**
	 * A row differs when, among applicable prosets, some have an assignment entry and some do not;
	 * an entry marked deleted counts as missing. For example, two assigned and one missing gives
	 * {A, U}, which is true. All assigned or all missing is false.
	 */
	public boolean isRowDiffers(SetupEntity entity) {
		// Used as a set of seen codes: size 2 means both assigned and missing entries were found.
		Map<String, Boolean> accessCodes = new HashMap<>();
		
		for (Proset proset : prosets) {
			if (isEntityApplicable(proset, entity)) {
				SetupEntityAssignment value = getCurrentValue(proset, entity);
				if (value != null && !value.isDeleted()) {
					accessCodes.put("A", true);
					continue;
				} 
				
				accessCodes.put("U", true);
			}
		}

		if (accessCodes.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a cell whose connection lacks the entity, otherwise assigned or unassigned.
	 */
	public AssignType getAssign(int colIndex, int rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return null;
		}

		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);

		return getAssignment(proset, entity);
	}

	/**
	 * A deleted entry reads as unassigned, so a pending removal already shows as removed.
	 */
	private AssignType getAssignment(Proset proset, SetupEntity entity) {
		SetupEntityAssignment assign = currentAssignsMap.get(getMapKey(proset, entity));
		if (assign == null || assign.isDeleted()) {
			return AssignType.unassigned; 
		} 
		return AssignType.assigned;
	}

	/**
	 * Resolves the row entity to the copy in the proset's connection by full name, because the
	 * same entity carries a different ID per connection; when the connection has no match, the
	 * row's own ID is used.
	 */
	private String getMapKey(Proset proset, SetupEntity entity) {
		SetupEntity connEntity = proset.getConnection().getProsetSecurityHandler().getSetupEntityByName(type,
				entity.getFullName());
		String entityId = connEntity != null ? connEntity.getId() : entity.getId();
		return getMapKey(proset.getConnectionId(), proset.getPermsetId(), entityId);
	}

	/**
	 * Order in the string is connection, entity, proset, for example "c1-e7-p3", even though the
	 * parameters take the proset ID second.
	 */
	private String getMapKey(String connId, String prosetId, String setupEntityId) {
		return new StringBuilder()
				.append(connId)
				.append("-")
				.append(setupEntityId)
				.append("-")
				.append(prosetId)
				.toString();
	}

	/**
	 * Ignores cells whose connection lacks the entity and columns that are neither profile nor
	 * custom.
	 */
	public void setAssignment(int colIndex, int rowIndex, AssignType type) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return;
		}
		if (!isProsetApplicable(colIndex, rowIndex)) {
			return;
		}
		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);

		setAssignment(proset, entity, type);
	}

	/**
	 * With no entry, assigning creates one with no ID yet and unassigning does nothing. With an
	 * entry, unassigning removes it when it has no ID or marks it deleted otherwise, and assigning
	 * clears the deleted flag. Errors are then cleared.
	 */
	private void setAssignment(Proset proset, SetupEntity entity, AssignType type) {
		String key = getMapKey(proset, entity);
		SetupEntityAssignment assign = currentAssignsMap.get(key);
		if (assign == null) {
			if (type != AssignType.unassigned) {
				// Throws BusinessException when the proset's connection has no entity of that
				// name; the public callers check applicability first.
				assign = new SetupEntityAssignment(getEntityId(proset.getConnection(), entity.getFullName()), proset.getPermsetId());
				assign.setConnection(proset.getConnection());
				currentAssignsMap.put(key, assign);
			} 
		} else {
			if (type == AssignType.unassigned) {
				// a newly created assignment (no id yet) is dropped,
				// an existing one is marked as deleted
				if (assign.getId() == null) {
					currentAssignsMap.remove(key);
				} else { 
					assign.setDeleted(true);
				}
			} else {
				assign.setDeleted(false);
			}
		}
		if (assign != null) {
			assign.clearErrors();
		}
	}

	private String getEntityId(Connection connection, String name) {
		SetupEntity entity = connection.getProsetSecurityHandler().getSetupEntityByName(type, name);
		if (entity == null) {
			throw new BusinessException(type.getLabel() + " entity not found for [" + name + "]");
		}
		return entity.getId();
	}

	/**
	 * Returns false for a cell whose connection lacks the entity.
	 */
	public boolean isUpdated(int colIndex, int rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return false;
		}

		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);
		
		return isUpdated(proset, entity);
	}

	/**
	 * Compares only presence and the deleted flag, so other field changes are not reported; for
	 * example, an initial live entry against a current deleted one gives true.
	 */
	public boolean isUpdated(Proset proset, SetupEntity entity) {
		String key = getMapKey(proset, entity);
		
		SetupEntityAssignment currentAssign = currentAssignsMap.get(key);
		SetupEntityAssignment initialAssign = initialAssignsMap.get(key);
		
		// if initial and current are both null, assign was not modified
		if (initialAssign == null && currentAssign == null) {
			return false;
		}
		// if only one of initial and current is null, assign was added or removed
		if (initialAssign == null || currentAssign == null) {
			return true;
		}
		
		// if initial and current deleted status differs, assign was removed or added
		if (initialAssign.isDeleted() != currentAssign.isDeleted()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns an unavailable message for a cell whose connection lacks the entity, the entry's
	 * error list as text when it has errors, and null otherwise.
	 */
	public String getTooltip(int colIndex, int rowIndex) {
		
		if(!isEntityApplicable(colIndex, rowIndex)){
			
			return new StringBuilder().append(type.getLabel()).append(" [").append(getEntity(rowIndex).getFullName())
					.append("] is not available in connection [")
					.append(prosets.get(colIndex).getConnection().getName())
					.append("]").toString();
		}
		
		SetupEntityAssignment assign = getCurrentValue(colIndex, rowIndex);
		if (assign == null) {
			return null;
		}
		if (!assign.getErrors().isEmpty()) {
			return assign.getErrors().toString();
		}
		isUpdated(colIndex, rowIndex);
		return null;
	}

	private SetupEntityAssignment getCurrentValue(int colIndex, int rowIndex) {
		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);
		
		return getCurrentValue(proset, entity);
	}

	private SetupEntityAssignment getCurrentValue(Proset proset, SetupEntity entity) {
		String key = getMapKey(proset, entity);
		return currentAssignsMap.get(key);
	}

	/**
	 * Restores the cell to the snapshot: the live entry is dropped and a fresh clone of the
	 * initial entry is put back, so a cell added since loading simply disappears.
	 */
	public void resetAssignment(Integer colIndex, Integer rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return;
		}
		
		SetupEntity entity = entities.get(rowIndex);
		Proset proset = prosets.get(colIndex);
		String key = getMapKey(proset, entity);
		
		// clear assignment in current list and set it to initial value if present in initial list also
		currentAssignsMap.remove(key);
		
		SetupEntityAssignment groupAssignment = initialAssignsMap.get(key);
		if (groupAssignment != null) {
			currentAssignsMap.put(key, groupAssignment.deepClone());
		}
	}

	public void clearErrors() {
		for (SetupEntityAssignment assign : currentAssignsMap.values()) {
			assign.clearErrors();
		}
	}
	
	/**
	 * Makes the snapshot match the live map for entries without errors: deleted ones leave both
	 * maps, others are cloned into the snapshot. Errored entries stay pending, so isUpdated keeps
	 * reporting them.
	 */
	public void clearUpdateFlags() {
		// The loop removes from currentAssignsMap, so it walks a list made from the values rather
		// than the map's live view.
		for (SetupEntityAssignment assign : Dtils.listOf(currentAssignsMap.values())) {
			if (!assign.isErrored()) {
				// Rebuilt from the assignment's own IDs, in the same form as the constructor's
				// keys.
				String key = getMapKey(assign.getConnection().getId(), assign.getProsetId(), assign.getSetupEntityId());
				if (assign.isDeleted()) {
					// remove current assign from both current and initial map
					initialAssignsMap.remove(key);
					currentAssignsMap.remove(key);
				} else {
					initialAssignsMap.put(key, assign.deepClone());
				}
			}
		}
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public List<SetupEntity> getEntities() {
		return entities;
	}

	public String getUserLicense(UserRecord user) {
		String license = user.getLicense();
		// For example "CsnOnly" gives "Chatter Free", while an unlisted code comes back unchanged.
		return Dtils.firstNotBlank(licenseMap.get(license), license);
	}

	/**
	 * Two-line label: the name, then the username and the raw license code in parentheses.
	 */
	public String getUserDisplayLabel(UserRecord user) {
		return new StringBuilder()
				.append(user.getName())
				.append("\n(")
				.append(user.getString("username"))
				.append(" - ")
				.append(user.getLicense())
				.append(")").toString();
	}

	public List<SetupEntityAssignment> getCurrentAssignments() {
		return Dtils.listOf(currentAssignsMap.values());
	}

	/**
	 * Negative indices give false; applicability is not checked here.
	 */
	public boolean hasErrors(int colIndex, int rowIndex) {
		if (rowIndex < 0 || colIndex < 0) {
			return false;
		}
		Proset proset = prosets.get(colIndex);
		SetupEntity entity = getEntity(rowIndex);
		String key = getMapKey(proset, entity);
		SetupEntityAssignment currentAssign = currentAssignsMap.get(key);
		if (currentAssign != null && !(currentAssign.getErrors().isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean hasAnyErrors() {
		return currentAssignsMap.values().stream().filter(v -> !(v.getErrors().isEmpty())).findFirst().isPresent();
	}

	public List<String> getErrors(int colIndex, int rowIndex) {
		SetupEntityAssignment permAssign = getCurrentValue(colIndex, rowIndex);
		return permAssign == null ? new ArrayList<>() : permAssign.getErrors();
	}

	/**
	 * Pending changes are entries marked deleted or new ones with no ID; an existing entry that
	 * was deleted and then re-assigned is not listed, since it has an ID and is no longer deleted.
	 */
	public List<SetupEntityAssignment> getUpdated() {
		List<SetupEntityAssignment> updated = new ArrayList<>();
		for (String key : currentAssignsMap.keySet()) {
			SetupEntityAssignment assign = currentAssignsMap.get(key);
			if (assign.isDeleted() || assign.getId() == null) {
				updated.add(assign);
			}
		}
		
		return updated;
	}
	
	/**
	 * Only profile or custom prosets may be edited; the row index plays no part.
	 */
	public boolean isProsetApplicable(int colIndex, int rowIndex){
		Proset proset = prosets.get(colIndex);
		if(!proset.isProfile() && !proset.isCustom()){
			return false;
		}
		return true;
	}
	public boolean isEntityApplicable(int colIndex, int rowIndex) {
		return isEntityApplicable(prosets.get(colIndex), getEntity(rowIndex));
	}
	
	/**
	 * Matches the lower-cased full name against the names recorded per connection in the
	 * constructor.
	 */
	public boolean isEntityApplicable(Proset proset, SetupEntity entity) {
		List<String> entityNames = entitiesByConn.get(proset.getConnectionId());
		return entityNames.contains(entity.getFullName().toLowerCase());
	}

	/**
	 * For example, 5 of 20 entities and all 3 prosets give "Showing 5 of 20 <plural label> and 3
	 * Profiles/Permsets".
	 */
	public String getStatus() {
		String objectsMsg = allEntities.size() == entities.size() 
				? new StringBuilder().append(entities.size()).append(" ").append(type.getPluralLabel()).toString()
				: new StringBuilder().append(entities.size()).append(" of ").append(allEntities.size()).append(" ").append(type.getPluralLabel()).toString();
		String prosetsMsg = allProsets.size() == prosets.size() 
				? new StringBuilder().append(prosets.size()).append(" Profiles/Permsets").toString()
				: new StringBuilder().append(prosets.size()).append(" of ").append(allProsets.size()).append(" Profiles/Permsets").toString();
				
		return "Showing " + objectsMsg + " and " + prosetsMsg;
	}

	public String getProsetDisplayLabel(int colIndex) {
		return getProsetDisplayLabel(prosets.get(colIndex));
	}

	/**
	 * Builds a URL-decoded label, adds the kind with a star for non-custom prosets and the license
	 * when present, then puts the connection name on its own line; trim drops the edge whitespace.
	 */
	public String getProsetDisplayLabel(Proset proset) {
		String label = Dtils.urlDecode(proset.getLabel());
		// show the full name of the admin profile
		if (proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		label = new StringBuilder().append(label)
				.append("\n")
				.append("(")
				.append(proset.isProfile() ? "Profile" : "Permset")
				.append((!proset.isCustom()) ? "*" : "")
				.append(Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense())
				.append(") \n ")
				.append(proset.getConnection().getName()).toString();
		
		return label.trim();
	}

	public Proset getProset(Integer colIndex) {
		return prosets.get(colIndex);
	}

	/**
	 * Copies the column's cells for the given rows to every other visible proset, excluding the
	 * source by ID.
	 */
	public void copyAccessToOthers(int colIndex, List<Integer> rowIndices) {
		Proset proset = getProset(colIndex);
		List<Proset> otherProsets = prosets.stream().filter(pro -> !pro.getId().equals(proset.getId())).collect(Collectors.toList());
		copyAccess(rowIndices, proset, otherProsets);
	}

	/**
	 * Targets that are neither a profile nor custom, and rows whose entity is missing in the
	 * source's or the target's connection, are skipped. An unassigned or deleted source removes or
	 * deletes the target entry.
	 */
	public void copyAccess(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {
		for (Proset prosetToCopyOver: otherProsets) {
			if (!prosetToCopyOver.isProfile() && !prosetToCopyOver.isCustom()) {
				continue;
			}
			for (Integer rowIndex: rowIndices) {
				if (!isEntityApplicable(proset, getEntity(rowIndex)) || !isEntityApplicable(prosetToCopyOver, getEntity(rowIndex))) {
					continue;
				}
				// Row indices resolve against the filtered entity list, like the grid's other
				// index-based calls.
				setAssignment(prosetToCopyOver, getEntity(rowIndex), getAssignment(proset, getEntity(rowIndex)));
			}
		}
	}
}
