/*
 * Holds the editable state of a grid that compares tab visibility, with profiles/permsets
 * (prosets) as columns and tabs as rows, and answers the grid's per-cell queries. Each assignment
 * is keyed by connection id, proset id and tab name. currentAssignsMap holds the live edits, and
 * initialAssignsMap holds deep clones of the loaded or last-saved values, so a cell counts as
 * updated when the two differ in their deleted or default-on flag. filterProsets and
 * filterEntities narrow the visible lists that every index-based method reads, so row and column
 * indices always refer to those filtered lists. After a save, clearUpdateFlags turns the saved
 * values into the new baseline.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewSource;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TabSecurityModel {

	/**
	 * Maps raw user license codes to display names. getUserLicense falls back to the raw code when
	 * a code has no entry here.
	 */
	private Map<String, String> licenseMap = Dtils.mapOf("Standard", "Salesforce",
			"PowerPartner", "Gold Partner",
			"CsnOnly", "Chatter Free",
			"Guest", "Chatter External");
	
	/**
	 * Live assignments keyed as "connId-prosetId-tabName", ignoring case. A cell with no entry
	 * reads as Unassigned.
	 */
	private Map<String, TabAssignment> currentAssignsMap = Dtils.newMapIgnoreCase();
	
	/**
	 * Baseline for change detection. It holds separate deep clones, so edits made to current
	 * entries never alter it.
	 */
	private Map<String, TabAssignment> initialAssignsMap = Dtils.newMapIgnoreCase();
	
	private List<Proset> allProsets;
	
	private List<Proset> prosets;
	
	private List<TabRecord> allEntities;
	
	private List<TabRecord> entities;

	private ProsetCompareViewMode viewMode;

	/**
	 * Lowercased tab names for each connection id. isEntityApplicable uses them to decide whether
	 * a tab exists on a proset's connection.
	 */
	private MultiMap<String, String> entitiesByConn = new MultiMap<String, String>();

	protected Searcher entitySearcher = new Searcher(true);

	protected Searcher prosetSearcher = new Searcher(true);

	private ProsetCompareViewSource viewSource;

	public TabSecurityModel(GlobalTabSecurityInfo globalInfo) {
		this.allEntities = globalInfo.getEntities();
		this.entities = this.allEntities;
		
		this.allProsets = globalInfo.getProsets();
		this.prosets = this.allProsets;
		
		// Each loaded assignment goes into both maps, the initial one as a deep clone, so later
		// in-place edits show up as updates. These keys are built from the assignment's own ids,
		// while lookups use proset.getConnectionId() and getPermsetId(), so the two must agree for
		// a cell to find its entry.
		for (TabAssignment assignment : globalInfo.getAssignments()) {
			String key = getMapKey(assignment.getConnection().getId(), assignment.getProsetId(), assignment.getTabName());
			this.currentAssignsMap.put(key, assignment);
			this.initialAssignsMap.put(key, assignment.deepClone());
		}
		
		for (Connection conn : globalInfo.getInfoByConnMap().keySet()) {
			TabSecurityInfo info = globalInfo.getTabAccessInfo(conn);
			for (TabRecord connEntity : info.getEntities()) {
				// Names are lowercased here and at lookup, so the applicability check ignores
				// case.
				entitiesByConn.put(conn.getId(), connEntity.getName().toLowerCase());				
			}
		}
	}

	public void filterProsets(String query) {
		// The query is stored even when blank. A blank query restores the full list without
		// searching, and a non-blank one is matched against the multi-line display label, which
		// also contains the type, license and connection name.
		this.prosetSearcher.setQuery(query);

		if (Dtils.isBlank(query)) {
			this.prosets = this.allProsets;			
		} else {
			// Keep the prosets whose display label matches the given search string
			this.prosets = this.allProsets.stream()
					.filter(proset -> isProsetMatches(getProsetDisplayLabel(proset)))
					.collect(Collectors.toList());
		}
	}

	protected boolean isProsetMatches(String label) {
		return this.prosetSearcher.isMatches(label);
	}
	
	public void filterEntities(ProsetCompareViewMode viewMode, ProsetCompareViewSource viewSource, String query) {
		// Fast path: with no query, all-rows mode and both sources, the full list comes back.
		// viewMode and viewSource are stored only in the else branch, and isEntityMatches reads
		// them there.
		if (Dtils.isBlank(query) && viewMode == ProsetCompareViewMode.all && viewSource.isBoth() ) {
			this.entities = this.allEntities;
		} else {
			this.viewMode = viewMode;
			this.viewSource = viewSource;
			
			this.entitySearcher.setQuery(query);

			// Filter and save rows which match the given search string and
			// row mode criteria
			this.entities = this.allEntities.stream().filter(this::isEntityMatches)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Checks run in order, each able to reject early: label search, then the source filter on the
	 * tab name, then the mode-specific row test. For example, in mode all with a single source, a
	 * matching label is decided by the source check alone.
	 */
	private boolean isEntityMatches(TabRecord entity) {
		boolean match = this.entitySearcher.isMatches(entity.getUILabel());

		if (!match || viewMode == ProsetCompareViewMode.all && viewSource.isBoth()) {
			return match;
		}
		
		match = viewSource.isMatches(null, entity.getName());
		
		if (!match || viewMode == ProsetCompareViewMode.all) {
			return match;
		} 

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

		case unassigned:
			return isRowUnassigned(entity);

		case defaulton:
			return isRowAssignedDefaultOn(entity);

		case defaultoff:
			return isRowAssignedDefaultOff(entity);

		case not_applicable:
			return isRowNA(entity);

		default:
			return true;
		}
	}

	/**
	 * True as soon as any visible proset's connection lacks the tab.
	 */
	private boolean isRowNA(TabRecord entity) {
		for (Proset proset : this.prosets) {
			if (!isEntityApplicable(proset, entity)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any applicable visible proset has a live, non-deleted default-on assignment.
	 */
	private boolean isRowAssignedDefaultOn(TabRecord entity) {
		for (Proset proset : this.prosets) {
			if (!isEntityApplicable(proset, entity)) {
				continue;
			}
			
			TabAssignment value = getCurrentValue(proset, entity);
			if (value != null && !value.isDeleted() && value.isDefaultOn()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of the default-on check: true when an applicable proset has a non-deleted entry that
	 * is not default-on.
	 */
	private boolean isRowAssignedDefaultOff(TabRecord entity) {
		for (Proset proset : this.prosets) {
			if (!isEntityApplicable(proset, entity)) {
				continue;
			}
			
			TabAssignment value = getCurrentValue(proset, entity);
			if (value != null && !value.isDeleted() && !value.isDefaultOn()) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * True when any applicable visible proset has no entry, or only a deleted one, for the tab.
	 */
	private boolean isRowUnassigned(TabRecord entity) {
		for (Proset proset : this.prosets) {
			if (!isEntityApplicable(proset, entity)) {
				continue;
			}
			
			TabAssignment value = getCurrentValue(proset, entity);			
			if (value == null || value.isDeleted()) {
				return true;
			}
		}
		return false;
	}

	private boolean isRowModified(TabRecord entity) {
		for (Proset proset : this.prosets) {
			if (isUpdated(proset, entity)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike the assignment checks, this skips the applicability test; only an existing entry
	 * flagged as errored counts.
	 */
	private boolean isRowError(TabRecord entity) {
		for (Proset proset : this.prosets) {
			TabAssignment value = getCurrentValue(proset, entity);
			
			if (value != null && value.isErrored()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * rowIndex refers to the filtered entities list.
	 */
	public boolean isRowDiffers(int rowIndex) {
		return isRowDiffers(getEntity(rowIndex));
	}

	private TabRecord getEntity(int rowIndex) {
		return this.entities.get(rowIndex);
	}

	/**
	 * True only when no visible proset has any entry for the tab. A deleted entry is still
	 * non-null here, so it makes this false.
	 */
	private boolean isNoAccess(TabRecord entity) {
		for (Proset proset : this.prosets) {
			TabAssignment value = getCurrentValue(proset, entity);
			if (value != null) {
				return false;
			}			
		}
		return true;
	}

	/**
	 * Collects the distinct states D (default on), A (assigned off) and U (no entry) across
	 * applicable prosets. For example, D in one column and no entry in another gives {D, U}, so
	 * the row differs. A deleted entry is classed as U. With no
	 * applicable prosets the map stays empty and the row does not differ.
	 */
	public boolean isRowDiffers(TabRecord entity) {
		Map<String, Boolean> accessCodes = new HashMap<>();

		for (Proset proset : this.prosets) {
			if (!isEntityApplicable(proset, entity)) {
				continue;
			}

			TabAssignment value = getCurrentValue(proset, entity);			
			// Current access value found then put the access to map
			if (value != null && !value.isDeleted()) {
				if (value.isDefaultOn()) {
					accessCodes.put("D", true);
				} else {
					accessCodes.put("A", true);
				}
			} else {
				accessCodes.put("U", true);
			}
		}
		
		// Only the number of distinct codes matters; the Boolean values are never read.
		if (accessCodes.size() > 1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null rather than Unassigned for an inapplicable cell, so callers can tell that cell
	 * apart from one with no access.
	 */
	public TabAssignType getAssignment(int colIndex, int rowIndex) {
		
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return null;
		}
		
		TabRecord entity = getEntity(rowIndex);
		Proset proset = this.prosets.get(colIndex);
				
		return getAssignment(proset, entity);
	}

	private TabAssignType getAssignment(Proset proset, TabRecord entity) {
		TabAssignment assign = this.currentAssignsMap.get(getMapKey(proset, entity));
		
		// A missing entry and a deleted entry both read as Unassigned.
		if (assign == null  || assign.isDeleted()) {
			return TabAssignType.Unassigned;
		} 
		
		return assign.isDefaultOn() ? TabAssignType.DefaultOn : TabAssignType.DefaultOff; 
	}
	
	private String getMapKey(Proset proset, TabRecord entity) {
		return getMapKey(proset.getConnectionId(), proset.getPermsetId(), entity.getName());
	}
	
	private String getMapKey(String connId, String prosetId, String tabName) {
		// String.valueOf turns a null connection id into "null" instead of throwing. For example,
		// ids c1 and p1 with tab T1 give "c1-p1-T1".
		return new StringBuilder(String.valueOf(connId)).append("-").append(prosetId).append("-").append(tabName).toString();
	}

	public void setAssignment(int colIndex, int rowIndex, TabAssignType type) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return;
		}

		TabRecord entity = getEntity(rowIndex);
		Proset proset = this.prosets.get(colIndex);
		
		setAssignment(proset, entity, type);
	}

	/**
	 * Three cases apply. With no entry, any real type creates a new entry bound to the proset's
	 * connection. Unassigned on an entry with no id removes it, so it matches an absent baseline,
	 * while an entry that has an id is kept and flagged deleted so that getUpdated still reports
	 * it. Any other type revives the entry and sets its default-on flag.
	 */
	private void setAssignment(Proset proset, TabRecord entity, TabAssignType type) {
		String key = getMapKey(proset, entity);
		TabAssignment assign = this.currentAssignsMap.get(key);
		
		if (assign == null) {
			if (type != TabAssignType.Unassigned) {
				assign = new TabAssignment(entity.getName(), proset.getPermsetId(), type.isDefaultOn());
				assign.setConnection(proset.getConnection());
				this.currentAssignsMap.put(key, assign);
			}
		} else {
			if (type == TabAssignType.Unassigned) {
				if (assign.getId() == null) {
					this.currentAssignsMap.remove(key);
				} else {
					assign.setDeleted(true);
				}
			} else {
				assign.setDeleted(false);
				assign.setDefaultOn(type.isDefaultOn());
			}
		}
		
		// assign stays null only when there was no entry and the type was Unassigned; otherwise
		// the remaining entry's errors are cleared after the edit.
		if (assign != null) {
			assign.clearErrors();
		}
	}
	
	public boolean isUpdated(int colIndex, int rowIndex) {
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return false;
		}

		TabRecord entity = getEntity(rowIndex);
		Proset proset = this.prosets.get(colIndex);
		
		return isUpdated(proset, entity);
	}

	public boolean isUpdated(Proset proset, TabRecord entity) {
		String key = getMapKey(proset, entity);
		
		TabAssignment currentAssign = this.currentAssignsMap.get(key);
		TabAssignment initialAssign = this.initialAssignsMap.get(key);

		return isUpdated(initialAssign, currentAssign);
	}
	
	/**
	 * Absent on both sides is unchanged, and present on only one side is a change. Otherwise only
	 * the deleted and default-on flags are compared, so differences in errors are ignored.
	 */
	private boolean isUpdated(TabAssignment initialAssign, TabAssignment currentAssign) {
		if (initialAssign == null && currentAssign == null) {
			return false;
		} else if (initialAssign == null || currentAssign == null) {
			return true;
		} else {
			if (initialAssign.isDeleted() != currentAssign.isDeleted()) {
				return true;
			}
			if (initialAssign.isDefaultOn() != currentAssign.isDefaultOn()) {
				return true;
			}
			
		}
		return false;
	}

	public String getTooltip(int colIndex, int rowIndex) {

		// An inapplicable cell gets a message naming the tab and connection. Otherwise the result
		// is the entry's error list as text, or null.
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return "Tab [" + getEntity(rowIndex).getName() + "] is not available in connection [" +
					prosets.get(colIndex).getConnection().getName() + "]";
		}

		TabAssignment assign = getCurrentValue(colIndex, rowIndex);
		
		if (assign == null) {
			return null;
		} else if (!assign.getErrors().isEmpty()){
			return assign.getErrors().toString();
		} else if (isUpdated(colIndex, rowIndex)){
			// TODO Show previous value
		}
		
		return null;
	}
	
	private TabAssignment getCurrentValue(int colIndex, int rowIndex) {
		TabRecord entity = getEntity(rowIndex);
		Proset proset = this.prosets.get(colIndex);
		return getCurrentValue(proset, entity);		
	}

	private TabAssignment getCurrentValue(Proset proset, TabRecord entity) {
		String key = getMapKey(proset, entity);		
		return this.currentAssignsMap.get(key);
	}

	public void resetAssignment(Integer colIndex, Integer rowIndex) {

		// Inapplicable cells are left alone. With no baseline entry, the cell ends up with no
		// entry and reads as Unassigned.
		if (!isEntityApplicable(colIndex, rowIndex)) {
			return;
		}

		// Get selected entity and group for row and column index
		TabRecord entity = this.entities.get(rowIndex);
		Proset proset = this.prosets.get(colIndex);
		
		String key = getMapKey(proset, entity);
		
		this.currentAssignsMap.remove(key);

		// Restore a copy of the initial value so that the cell compares as
		// unchanged after reset
		TabAssignment groupAssignment = this.initialAssignsMap.get(key);
		if (groupAssignment != null) {
			this.currentAssignsMap.put(key, groupAssignment.deepClone());
		}
	}

	/**
	 * Clear all errors in the model
	 */
	public void clearErrors() {
		for (TabAssignment assign : this.currentAssignsMap.values()) {
			assign.clearErrors();
		}
	}

	/**
	 * Used to clear update flags after Save
	 */
	public void clearUpdateFlags() {	
		// Loops over a copy of the values because entries are removed during the loop. Errored
		// entries keep their old baseline, so they still show as updated. Deleted entries leave
		// both maps, and every other entry becomes the new baseline as a deep clone.
		for (TabAssignment assign: Dtils.listOf(this.currentAssignsMap.values())) {
			if (assign.isErrored()) {
				continue;
			}
			
			String key = getMapKey(assign.getConnection().getId(), assign.getProsetId(), assign.getTabName());
			
			if (assign.isDeleted()) {
				this.initialAssignsMap.remove(key);
				this.currentAssignsMap.remove(key);
			} else {
				this.initialAssignsMap.put(key, assign.deepClone());
			}
		}
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public List<TabRecord> getEntities() {
		return entities;
	}

	public String getUserLicense(UserRecord user) {
		// For example, "Standard" maps to its display name, while an unmapped code comes back
		// unchanged.
		String license = user.getLicense();
		return Dtils.firstNotBlank(licenseMap.get(license), license);
	}

	public String getUserDisplayLabel(UserRecord user) {
		// Shows the raw license code, not the mapped name from getUserLicense.
		return user.getName() + "\n(" + user.getString("username") + " - " + user.getLicense() + ")";
	}

	public List<TabAssignment> getCurrentAssignments() {
		// Includes entries that are flagged deleted but still held in the map.
		return Dtils.listOf(this.currentAssignsMap.values());
	}

	public boolean hasErrors(int colIndex, int rowIndex) {
		// Negative indices return false. Non-negative indices must be within the filtered lists.
		if (rowIndex >= 0 && colIndex >= 0) {
			Proset proset = this.prosets.get(colIndex);
			TabRecord entity = getEntity(rowIndex);
			
			String key = getMapKey(proset, entity);
			
			TabAssignment currentAssign = this.currentAssignsMap.get(key);			
			
			if (currentAssign != null && !(currentAssign.getErrors().isEmpty())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAnyErrors() {
		// True if any entry, including a deleted one, carries errors.
		return this.currentAssignsMap.values().stream().filter(assign -> !assign.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int colIndex, int rowIndex) {
		TabAssignment permAssign = getCurrentValue(colIndex, rowIndex);
		// A cell with no entry yields a new empty list.
		return (permAssign == null ? new ArrayList<String>() : permAssign.getErrors());
	}

	/**
	 * Get the tab assignments which differ from their initial values
	 */
	public List<TabAssignment> getUpdated() {
		// New entries, and deleted entries that still sit in the current map, are both reported
		// here.
		List<TabAssignment> updated = new ArrayList<TabAssignment>();

		for (String key : this.currentAssignsMap.keySet()) {
			TabAssignment currentAssign = this.currentAssignsMap.get(key);
			TabAssignment initialAssign = this.initialAssignsMap.get(key);
			
			if (isUpdated(initialAssign, currentAssign)) {
				updated.add(currentAssign);
			}
		}
		return updated;
	}

	public boolean isEntityApplicable(int colIndex, int rowIndex) {			
		// Both indices refer to the filtered prosets and entities lists.
		return isEntityApplicable(this.prosets.get(colIndex), getEntity(rowIndex));						
	}
	
	public boolean isEntityApplicable(Proset proset, TabRecord entity) {
		List<String> entityNames = entitiesByConn.get(proset.getConnectionId());
		return entityNames.contains(entity.getName().toLowerCase());				
	}

	public String getStatus() {
		// For example, with 10 of 40 tabs shown and all 5 prosets shown, the result is "Showing 10
		// of 40 Tabs and 5 Profiles/Permsets". Only the sizes are compared, so a filter that keeps
		// every row reads as unfiltered.
		String objectsMsg = this.allEntities.size() == this.entities.size() ? this.entities.size() + " Tabs"
				: this.entities.size() + " of " + this.allEntities.size() + " Tabs";
		
		String prosetsMsg = this.allProsets.size() == this.prosets.size() ? this.prosets.size() + " Profiles/Permsets"
				: this.prosets.size() + " of " + this.allProsets.size() + " Profiles/Permsets";

		return "Showing " + objectsMsg + " and " + prosetsMsg;		
	}

	public String getProsetDisplayLabel(int colIndex) {
		return getProsetDisplayLabel(prosets.get(colIndex));
	}

	public String getProsetDisplayLabel(Proset proset) {
		// The label is URL-decoded first, and a profile labelled "Admin" shows as "System
		// Administrator".
		String label = Dtils.urlDecode(proset.getLabel());

		if (proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		
		// Builds three lines: the label, then "(Profile" or "(Permset", with "*" when not custom
		// and " - license" when a license is present, then the connection name.
		label = label + "\n(" + (proset.isProfile() ? "Profile" : "Permset") + (!proset.isCustom() ? "*" : "")
				+ (Dtils.isBlank(proset.getLicense()) ? "" : (" - " + proset.getLicense())) + ") " + "\n " + proset.getConnection().getName();
		return label.trim();
	}

	public Proset getProset(Integer colIndex) {
		return this.prosets.get(colIndex);
	}	
	
	// copy access to other profiles/permsets
	public void copyAccessToOthers(int colIndex, List<Integer> rowIndices) {
		Proset proset = getProset(colIndex);
		
		// Other prosets are picked by id, so every other visible column, on any connection,
		// receives the copy.
		List<Proset> otherProsets = prosets.stream().filter(pro -> !pro.getId().equals(proset.getId())).collect(Collectors.toList());
		copyAccess(rowIndices, proset, otherProsets);
	}

	public void copyAccess(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {
		for (Proset prosetToCopyOver : otherProsets) {
			for (Integer rowIndex : rowIndices) {
				// Copies only when the tab exists on both connections. A source with no entry or a
				// deleted entry copies as Unassigned, which can remove or delete the target's
				// entry.
				if (!isEntityApplicable(proset, getEntity(rowIndex)) || !isEntityApplicable(prosetToCopyOver, getEntity(rowIndex))) {
					continue;
				}
				setAssignment(prosetToCopyOver, getEntity(rowIndex), getAssignment(proset, getEntity(rowIndex)));
			}
		}		
	}	
	
}
