/*
 * Holds the editable state of a grid that compares setup-entity access across profiles and
 * permsets, with entities as rows and prosets as columns. The constructor loads every assignment
 * into a current map and a deep-cloned initial map, and records which entity names each connection
 * has. Filtering swaps the visible entity and proset lists, and all index-based methods resolve
 * against those filtered lists, so indices must come from the latest filter. Edits touch only the
 * current map; isUpdated compares it with the initial map, and clearUpdateFlags turns the current
 * state of non-errored entries into the new baseline.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewSource;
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

public class SetupEntitySecurityModel {

	/**
	 * Maps raw license codes to display names; getUserLicense falls back to the raw code when a
	 * code is not listed here.
	 */
	private Map<String, String> licenseMap = Dtils.mapOf("Standard", "Salesforce", "PowerPartner", "Gold Partner",
			"CsnOnly", "Chatter Free", "Guest", "Chatter External");

	/**
	 * Both maps use case-insensitive keys built by getMapKey; the current map holds live edits and
	 * the initial map holds the baseline they are compared with.
	 */
	private Map<String, SetupEntityAssignment> currentAssignsMap = Dtils.newMapIgnoreCase();
	private Map<String, SetupEntityAssignment> initialAssignsMap = Dtils.newMapIgnoreCase();

	private List<Proset> allProsets;
	private List<Proset> prosets;
	private List<SetupEntity> allEntities;
	private List<SetupEntity> entities;
	private SetupEntityType type;
	private ProsetCompareViewMode viewMode;
	/**
	 * Connection id to the lower-cased full names of entities that exist in that connection, read
	 * by isEntityApplicable.
	 */
	private MultiMap<String, String> entitiesByConn = new MultiMap<>();
	protected Searcher entitySearcher = new Searcher(true);
	protected Searcher prosetSearcher = new Searcher(true);
	private ProsetCompareViewSource viewSource;

	public SetupEntitySecurityModel(SetupEntityType type, GlobalSetupEntitySecurityInfo globalInfo) {
		this.type = type;

		this.allEntities = globalInfo.getEntities();
		this.entities = allEntities;

		this.allProsets = globalInfo.getProsets();
		this.prosets = allProsets;

		for (SetupEntityAssignment assignment : globalInfo.getAssignments()) {
			// The key is built as connection-entity-proset, so the ids are passed in the order the
			// three-argument getMapKey expects, not the order they read here.
			String key = getMapKey(assignment.getConnection().getId(), assignment.getProsetId(), assignment.getSetupEntityId());
			currentAssignsMap.put(key, assignment);
			// A deep clone keeps later setDeleted calls on the current object from changing the
			// baseline that isUpdated compares against.
			initialAssignsMap.put(key, assignment.deepClone());
		}

		for (Connection conn : globalInfo.getInfoByConnMap().keySet()) {
			SetupEntitySecurityInfo info = globalInfo.getSetupEntityAccessInfo(conn);
			for (SetupEntity connEntity : info.getEntities()) {
				// Names are lower-cased here and at lookup so applicability matches full names
				// regardless of case.
				entitiesByConn.put(conn.getId(), connEntity.getFullName().toLowerCase());
			}
		}
	}

	public void filterProsets(String query) {
		prosetSearcher.setQuery(query);
		// A blank query restores the full list directly, without asking the searcher.
		if (Dtils.isBlank(query)) {
			prosets = allProsets;
		} else {
			// Matching runs on the display label, so a query can also hit the proset type, license
			// or connection name shown in it.
			prosets = allProsets.stream().filter(proset -> isProsetMatches(getProsetDisplayLabel(proset)))
					.collect(Collectors.toList());
		}
	}

	protected boolean isProsetMatches(String label) {
		return prosetSearcher.isMatches(label);
	}

	public void filterEntities(ProsetCompareViewMode viewMode, ProsetCompareViewSource viewSource, String query) {
		// On this shortcut the viewMode and viewSource fields are left as they were;
		// isEntityMatches runs only on the other path, after they are set.
		if (Dtils.isBlank(query) && viewMode == ProsetCompareViewMode.all && viewSource.isBoth()) {
			// no filter here...
			entities = allEntities;
			return;
		}

		entitySearcher.setQuery(query);
		this.viewMode = viewMode;
		this.viewSource = viewSource;

		// Row filters such as difference or noaccess read the current proset list, so
		// filterProsets should run before this for the rows to reflect the visible columns.
		entities = allEntities.stream().filter(this::isEntityMatches).collect(Collectors.toList());
	}

	private boolean isEntityMatches(SetupEntity entity) {
		boolean match = entitySearcher.isMatches(entity.getFullName());
		// The view-source and mode checks run only when mode or source actually restricts;
		// otherwise the text match alone decides.
		if (match && (viewMode != ProsetCompareViewMode.all || !viewSource.isBoth())) {
			match = viewSource.isMatches(null, entity.getFullName());
			// Each mode case returns its own result directly; only an unknown mode falls through
			// to true.
			if (match && viewMode != ProsetCompareViewMode.all) {
				switch (viewMode) {
				case modified:
					return isRowModified(entity);
				case difference:
					return isRowDiffers(entity);
				case same:
					return !isRowDiffers(entity);
				case error:
					return isRowError(entity);
				case noaccess:
					return isNoAccess(entity);
				case assigned:
					return isRowAssigned(entity);
				case unassigned:
					return !isRowAssigned(entity);
				case not_applicable:
					return isRowNA(entity);
				default:
					return true;
				}
			}
		}
		return match;
	}

	private boolean isNoAccess(SetupEntity obj) {
		// Any entry counts as access here, including one already marked for deletion, and
		// applicability is not checked.
		for (Proset proset : prosets) {
			SetupEntityAssignment value = getCurrentValue(proset, obj);
			if (value != null)
				return false;
		}
		return true;
	}

	/**
	 * True if the entity does not exist in the connection of any visible permset.
	 */
	private boolean isRowNA(SetupEntity entity) {
		// Returns true as soon as one visible proset's connection lacks the entity; with no
		// visible prosets the row is never not-applicable.
		for (Proset proset : prosets) {
			if (!isEntityApplicable(proset, entity))
				return true;
		}
		return false;
	}

	private boolean isRowAssigned(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (!isEntityApplicable(proset, entity))
				continue;
			// An entry marked for deletion still counts as assigned here, unlike in isRowDiffers
			// and getAssignment.
			SetupEntityAssignment value = getCurrentValue(proset, entity);
			if (value != null)
				return true;
		}
		return false;
	}

	private boolean isRowModified(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (isUpdated(proset, entity))
				return true;
		}
		return false;
	}

	private boolean isRowError(SetupEntity entity) {
		for (Proset proset : prosets) {
			SetupEntityAssignment value = getCurrentValue(proset, entity);
			if (value != null && value.isErrored())
				return true;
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
	 * A row differs only when the applicable permsets mix assigned ("A") and unassigned ("U"). A
	 * pending delete counts as unassigned. With zero or one applicable permset the row never
	 * differs.
	 */
	public boolean isRowDiffers(SetupEntity entity) {
		// Used as a set of the codes seen: one assigned proset plus one with no entry gives keys A
		// and U, size 2, so the row differs.
		Map<String, Boolean> accessCodes = new HashMap<String, Boolean>();
		for (Proset proset : prosets) {
			if (!isEntityApplicable(proset, entity))
				continue;
			SetupEntityAssignment value = getCurrentValue(proset, entity);
			if (value != null && !value.isDeleted()) {
				accessCodes.put("A", true);
			} else {
				accessCodes.put("U", true);
			}
		}

		if (accessCodes.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a cell whose connection lacks the entity, which callers can tell apart from
	 * unassigned.
	 */
	public AssignType getAssign(int colIndex, int rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) // from entity perspective
			return null;

		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);
		return getAssignment(proset, entity);
	}

	/**
	 * A pending delete reads as unassigned, so the grid shows the edited outcome rather than the
	 * saved state.
	 */
	private AssignType getAssignment(Proset proset, SetupEntity entity) {
		SetupEntityAssignment assign = currentAssignsMap.get(getMapKey(proset, entity));
		if (assign != null && !assign.isDeleted()) {
			return AssignType.assigned;
		}
		return AssignType.unassigned;
	}

	/**
	 * The entity is looked up by name in the proset's own connection, so the same name in two
	 * connections keys to each connection's own id; if the lookup finds nothing, the row entity's
	 * id is used.
	 */
	private String getMapKey(Proset proset, SetupEntity entity) {
		SetupEntity connEntity = proset.getConnection().getProsetSecurityHandler().getSetupEntityByName(type,
				entity.getFullName());
		String entityId = connEntity != null ? connEntity.getId() : entity.getId();
		return getMapKey(proset.getConnectionId(), proset.getPermsetId(), entityId);
	}

	private String getMapKey(String connId, String prosetId, String setupEntityId) {
		return new StringBuilder(String.valueOf(connId)).append("-").append(setupEntityId).append("-").append(prosetId).toString();
	}

	/**
	 * Edits need both the entity to exist in the column's connection and the column to be a
	 * profile or custom permset; otherwise the call does nothing.
	 */
	public void setAssignment(int colIndex, int rowIndex, AssignType type) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return; // from entity perspective
		}
		if (!isProsetApplicable(colIndex, rowIndex)) {
			return; // only profiles & custom permsets allowed
		}

		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);
		setAssignment(proset, entity, type);
	}

	/**
	 * No entry plus assigned creates one, no entry plus unassigned does nothing, an unsaved entry
	 * set to unassigned is dropped, a saved one is marked deleted, and assigned on an existing
	 * entry clears the delete mark.
	 */
	private void setAssignment(Proset proset, SetupEntity entity, AssignType type) {
		String key = getMapKey(proset, entity);
		SetupEntityAssignment assign = currentAssignsMap.get(key);
		if (assign == null) {
			if (type != AssignType.unassigned) {
				// Create new assignment...
				assign = new SetupEntityAssignment(getEntityId(proset.getConnection(), entity.getFullName()),
						proset.getPermsetId());
				assign.setConnection(proset.getConnection());
				currentAssignsMap.put(key, assign);
			}
		} else {
			// Either set to delete or undo deletion
			if (type == AssignType.unassigned) {
				// A null id means the entry was never saved, so removing it returns the cell to
				// its no-entry state instead of queuing a delete.
				if (assign.getId() == null) {
					currentAssignsMap.remove(key);
				} else {
					assign.setDeleted(true); // set for deletion
				}
			} else {
				assign.setDeleted(false);
			}
		}

		// Any edit clears old errors on the entry it leaves in place.
		if (assign != null) {
			assign.clearErrors();
		}
	}

	private String getEntityId(Connection connection, String name) {
		SetupEntity entity = connection.getProsetSecurityHandler().getSetupEntityByName(type, name);
		if (entity == null) {
			throw new BusinessException(new StringBuilder(String.valueOf(type.getLabel())).append(" entity not found for [").append(name).append("]").toString());
		}
		return entity.getId();
	}

	public boolean isUpdated(int colIndex, int rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) // from entity perspective
			return false;

		SetupEntity entity = getEntity(rowIndex);
		Proset proset = prosets.get(colIndex);
		return isUpdated(proset, entity);
	}

	/**
	 * Only presence and the deleted flag are compared; other fields of the two entries are not.
	 */
	public boolean isUpdated(Proset proset, SetupEntity entity) {
		String key = getMapKey(proset, entity);

		SetupEntityAssignment currentAssign = currentAssignsMap.get(key);
		SetupEntityAssignment initialAssign = initialAssignsMap.get(key);

		if (initialAssign == null && currentAssign == null)
			return false;

		if (initialAssign == null || currentAssign == null)
			return true;

		// Same assignment but delete/undelete state changed
		if (initialAssign.isDeleted() != currentAssign.isDeleted())
			return true;

		return false;
	}

	/**
	 * Inapplicable cells get an explanatory text; applicable ones show only their error list, else
	 * null.
	 */
	public String getTooltip(int colIndex, int rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) { // from entity perspective
			return new StringBuilder(String.valueOf(type.getLabel())).append(" [").append(getEntity(rowIndex).getFullName())
					.append("] is not available in connection [")
					.append(prosets.get(colIndex).getConnection().getName()).append("]").toString();
		}

		SetupEntityAssignment assign = getCurrentValue(colIndex, rowIndex);
		if (assign == null)
			return null;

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
	 * Restores a fresh deep clone of the baseline, so later edits still do not touch the initial
	 * map; with no baseline the cell goes back to having no entry.
	 */
	public void resetAssignment(Integer colIndex, Integer rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) // from entity perspective
			return;

		SetupEntity entity = entities.get(rowIndex);
		Proset proset = prosets.get(colIndex);

		String key = getMapKey(proset, entity);

		currentAssignsMap.remove(key);
		SetupEntityAssignment groupAssignment = initialAssignsMap.get(key);
		if (groupAssignment != null) {
			currentAssignsMap.put(key, groupAssignment.deepClone());
		}
	}

	public void clearErrors() {
		for (String key : currentAssignsMap.keySet()) {
			SetupEntityAssignment assign = currentAssignsMap.get(key);
			assign.clearErrors();
		}
	}

	/**
	 * Errored entries are skipped, so they keep differing from the baseline and stay in
	 * getUpdated.
	 */
	public void clearUpdateFlags() {
		for (SetupEntityAssignment assign : Dtils.listOf(currentAssignsMap.values())) {
			if (!assign.isErrored()) {
				// Rebuilt from the entry's own ids in the same order as the constructor, so it
				// matches the key the entry was stored under.
				String key = getMapKey(assign.getConnection().getId(), assign.getProsetId(), assign.getSetupEntityId());
				if (assign.isDeleted()) {
					// Was marked for deletion, so drop from both map
					initialAssignsMap.remove(key);
					currentAssignsMap.remove(key);
				} else {
					// Store as a new initialAssigns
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
		return Dtils.firstNotBlank(licenseMap.get(license), license);
	}

	public String getUserDisplayLabel(UserRecord user) {
		return new StringBuilder(String.valueOf(user.getName())).append("\n(").append(user.getString("username")).append(" - ")
				.append(user.getLicense()).append(")").toString();
	}

	public List<SetupEntityAssignment> getCurrentAssignments() {
		return Dtils.listOf(currentAssignsMap.values());
	}

	public boolean hasErrors(int colIndex, int rowIndex) {
		// Negative indices return false before any list access.
		if (rowIndex < 0 || colIndex < 0)
			return false;

		Proset proset = prosets.get(colIndex);
		SetupEntity entity = getEntity(rowIndex);

		String key = getMapKey(proset, entity);
		SetupEntityAssignment currentAssign = currentAssignsMap.get(key);
		if (currentAssign != null && !currentAssign.getErrors().isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean hasAnyErrors() {
		return currentAssignsMap.values().stream().filter(assign -> !assign.getErrors().isEmpty()).findFirst()
				.isPresent();
	}

	public List<String> getErrors(int colIndex, int rowIndex) {
		SetupEntityAssignment permAssign = getCurrentValue(colIndex, rowIndex);
		return permAssign == null ? new ArrayList<>() : permAssign.getErrors();
	}

	/**
	 * Collects entries marked for deletion and entries with no id yet; a saved entry whose delete
	 * mark was undone is not included.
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
	 * Only the column decides editability: profiles and custom permsets pass, any other permset
	 * does not.
	 */
	public boolean isProsetApplicable(int colIndex, int rowIndex) {
		Proset proset = prosets.get(colIndex);
		return proset.isProfile() || proset.isCustom(); // only profiles & custom permsets
	}

	public boolean isEntityApplicable(int colIndex, int rowIndex) {
		return isEntityApplicable(prosets.get(colIndex), getEntity(rowIndex));
	}

	public boolean isEntityApplicable(Proset proset, SetupEntity entity) {
		List<String> entityNames = entitiesByConn.get(proset.getConnectionId());
		return entityNames.contains(entity.getFullName().toLowerCase());
	}

	/**
	 * For example, 10 of 40 visible entities and all 5 prosets gives "Showing 10 of 40 <plural
	 * label> and 5 Profiles/Permsets".
	 */
	public String getStatus() {
		String objectsMsg = (allEntities.size() == entities.size())
				? new StringBuilder(String.valueOf(entities.size())).append(" ").append(type.getPluralLabel()).toString()
				: new StringBuilder(String.valueOf(entities.size())).append(" of ").append(allEntities.size()).append(" ")
						.append(type.getPluralLabel()).toString();

		String prosetsMsg = (allProsets.size() == prosets.size())
				? new StringBuilder(String.valueOf(prosets.size())).append(" Profiles/Permsets").toString()
				: new StringBuilder(String.valueOf(prosets.size())).append(" of ").append(allProsets.size())
						.append(" Profiles/Permsets").toString();
		
		return new StringBuilder("Showing ").append(objectsMsg).append(" and ").append(prosetsMsg).toString();
	}

	public String getProsetDisplayLabel(int colIndex) {
		return getProsetDisplayLabel(prosets.get(colIndex));
	}
	
	/**
	 * For a profile labelled Admin, not custom, with license Salesforce in connection Prod, this
	 * gives "System Administrator\n(Profile* - Salesforce) \n Prod"; the star marks a non-custom
	 * proset.
	 */
	public String getProsetDisplayLabel(Proset proset) {
		String label = Dtils.urlDecode(proset.getLabel());
		if (proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		
		label = new StringBuilder(String.valueOf(label)).append("\n(").append(proset.isProfile() ? "Profile" : "Permset")
				.append(!proset.isCustom() ? "*" : "")
				.append(Dtils.isBlank(proset.getLicense()) ? "" : new StringBuilder(" - ").append(proset.getLicense()).toString())
				.append(") \n ").append(proset.getConnection().getName()).toString();

		return label.trim();
	}

	public Proset getProset(Integer colIndex) {
		return prosets.get(colIndex);
	}

	public void copyAccessToOthers(int colIndex, List<Integer> rowIndices) {
		Proset proset = getProset(colIndex);
		// The source column is excluded by id, so other prosets with the same label are still
		// targets.
		List<Proset> otherProsets = prosets.stream().filter(pro -> !pro.getId().equals(proset.getId()))
				.collect(Collectors.toList());
		copyAccess(rowIndices, proset, otherProsets);
	}

	/**
	 * Targets that are not profiles or custom permsets are skipped, as are rows whose entity is
	 * missing from either connection.
	 */
	public void copyAccess(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {
		for (Proset prosetToCopyOver : otherProsets) {
			if (!prosetToCopyOver.isProfile() && !prosetToCopyOver.isCustom())
				continue; // only profiles & custom permsets
			for (Integer rowIndex : rowIndices) {
				SetupEntity entity = getEntity(rowIndex);
				if (!isEntityApplicable(proset, entity) || !isEntityApplicable(prosetToCopyOver, entity))
					continue;
				// The source state passes through getAssignment, so a pending delete in the source
				// copies as unassigned.
				setAssignment(prosetToCopyOver, entity, getAssignment(proset, entity));
			}
		}
	}
}
