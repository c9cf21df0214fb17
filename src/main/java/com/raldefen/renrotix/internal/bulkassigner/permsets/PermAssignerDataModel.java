/*
 * Backs a users-by-permission-set grid whose rows are the filtered users and whose columns are the
 * filtered perm sets; each cell resolves to an assignment looked up by user id and perm-set id.
 * Two maps keyed that way hold the working state and a snapshot of the last accepted state.
 * setAssignment edits the first map, isUpdated and resetAssignment compare against or restore from
 * the second, and clearUpdateFlags makes the error-free current entries the new snapshot.
 * Filtering only rebuilds the visible lists, so pending edits survive a filter change.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.PermAssignment;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PermAssignerDataModel  {

	/**
	 * Turns raw user license codes into display names for getUserLicense; codes not listed are
	 * shown as they are.
	 */
	private Map<String,String> licenseMap = Dtils.mapOf("Standard", "Salesforce", 
					"PowerPartner", "Gold Partner",
					"CsnOnly"  , "Chatter Free",
					"Guest", "Chatter External");

	/**
	 * Working assignments keyed "userId-permId", ignoring case; an entry with a null id is a new,
	 * unsaved assignment, and the deleted flag marks a saved one for removal.
	 */
	private Map<String, PermAssignment> currentAssignsMap = Dtils.newMapIgnoreCase();
	private Map<String, PermAssignment> initialAssignsMap = Dtils.newMapIgnoreCase();

	private List<Proset> allPermSets;
	private List<Proset> permSets;
	private List<UserRecord> allUsers;
	private List<UserRecord> users;


	private Searcher userSearcher = new Searcher(false);

	private Searcher prosetSearcher = new Searcher(false);


	/**
	 * Perm sets are sorted by label, ignoring case, so column order is stable; users keep the
	 * given order, and nothing starts filtered.
	 */
	public PermAssignerDataModel(ProsetType mode, List<UserRecord> allUsers, List<Proset> allPermSets,
			List<PermAssignment> assignments) {
		this.allUsers = allUsers;
		this.allPermSets = allPermSets.stream()
					.sorted( (s1,s2) -> Dtils.compareStringsIgnoreCase(s1.getLabel(), s2.getLabel()))
					.collect(Collectors.toList());
		this.permSets = this.allPermSets;
		this.users = allUsers;

		// Prepare structs that is used for Assign/Unassign and cell selection
		for( PermAssignment assign : assignments) {
			// Same key shape as getMapKey(user, permset), so cell lookups find these entries.
			String key = getMapKey(assign.getAssigneeId(), assign.getPermId());
			currentAssignsMap.put(key, assign);
			
			// Initial Assigns - (required for updates calculation when undo)
			initialAssignsMap.put(key, JsonMapper.INSTANCE.deepClone(assign));
		}


	}

	/**
	 * Rebuilds the visible columns from the sorted full list; column indices shift after each
	 * call, but assignments are keyed by ids and are kept.
	 */
	public void filterProsets(String query) {
		prosetSearcher.setQuery(query);
		permSets = allPermSets.stream()
				.filter(this::isProsetFiltered)
				.collect(Collectors.toList());

	}
	private boolean isProsetFiltered(Proset proset) {
		return prosetSearcher.isMatches(proset.getUILabel());
	}

	/**
	 * Matches the query against the two-line display label, so a search can hit the name, the
	 * username or the raw license code.
	 */
	public void filterUsers(String userQuery) {
		userSearcher.setQuery(userQuery);
		users = allUsers.stream()
				.filter(this::isUserFiltered)
				.collect(Collectors.toList());
		
	}
	private boolean isUserFiltered(UserRecord user) {
		return userSearcher.isMatches(getUserDisplayLabel(user));
	}

	

	/**
	 * A deleted entry still in the map reads as unassigned, so a pending removal shows as an empty
	 * cell.
	 */
	public AssignType getAssign(int columnIndex, int rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		Proset permset = permSets.get(columnIndex);
		PermAssignment assign = currentAssignsMap.get(getMapKey(user, permset));
		if (assign != null && !assign.isDeleted())
			return AssignType.assigned;
		else
			return AssignType.unassigned;
	}

	/**
	 * A perm set with license "A" fits only users whose license string is exactly "A"; a perm set
	 * with a blank license fits every user.
	 */
	public boolean isValidCombination(int columnIndex, int rowIndex) {
		UserRecord user = users.get(rowIndex);
		Proset permset = permSets.get(columnIndex);

		// This prevents permset to be assigned to different license users
		if (!Dtils.isBlank(permset.getLicense()) && !permset.getLicense().equals(user.getLicense()))
			return false;

		
		return true;
	}

	/**
	 * Joins the ids with a hyphen: user "u1" and perm set "p9" give "u1-p9".
	 */
	private String getMapKey(SfdcRecord user, Proset permset) {
		return user.getId() + "-" + permset.getId();
	}
	private String getMapKey(String userId, String permId) {
		return userId + "-" + permId;
	}


	/**
	 * Does nothing on a cell that fails isValidCombination.
	 */
	public void setAssignment(int columnIndex, int rowIndex, AssignType assignType) {
		if (!isValidCombination(columnIndex, rowIndex))
			return;

		SfdcRecord user = users.get(rowIndex);
		Proset permset = permSets.get(columnIndex);
		String key = getMapKey(user, permset);

		PermAssignment assign = currentAssignsMap.get(key);
		// Unassigning a cell that has no entry leaves the map unchanged.
		if (assign == null) {
			if (assignType != AssignType.unassigned) {
				assign = new PermAssignment(user.getId(), permset .getId());
				currentAssignsMap.put(key, assign);
			}
		} else {
			if (assignType == AssignType.unassigned) {
				// A never-saved entry is simply dropped; a saved one is kept and flagged, so the
				// removal stays visible and can be undone.
				if (assign.getId() == null) 
					currentAssignsMap.remove(key);
				else
					assign.setDeleted(true);
			} else 
				assign.setDeleted(false);
		}
		// Any edit wipes the cell's earlier errors.
		if (assign!=null)
			assign.clearErrors();

	}

	/**
	 * Only presence and the deleted flag are compared. For example, assigning and then unassigning
	 * an unsaved cell removes the entry, leaving neither map with it, so the cell reads as
	 * unchanged.
	 */
	public boolean isUpdated(int columnIndex, int rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		Proset permset = permSets.get(columnIndex);
		String key = getMapKey(user, permset);
		PermAssignment currentAssign = currentAssignsMap.get(key);
		PermAssignment initialAssign = initialAssignsMap.get(key);

		if (initialAssign == null && currentAssign == null)
			return false;
		else if (initialAssign == null || currentAssign == null)
			return true;
		else {
			if (initialAssign.isDeleted() != currentAssign.isDeleted())
				return true;
			return false;
		}
	}

	/**
	 * Returns the error list as text when the cell has errors, otherwise null.
	 */
	public String getTooltip(int colIndex, int rowIndex) {
		PermAssignment assign = getCurrentAssignment(colIndex, rowIndex);
		if (assign == null)
			return null;
		if (!assign.getErrors().isEmpty())
			return assign.getErrors().toString();

		isUpdated(colIndex, rowIndex);
		return null;

	}

	private PermAssignment getCurrentAssignment(int colIndex, int rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		Proset permset = permSets.get(colIndex);
		String key = getMapKey(user, permset);
		return currentAssignsMap.get(key);
	}

	/**
	 * Undo for one cell: drops the current entry and puts back a deepClone of the snapshot entry,
	 * not the snapshot object itself; a cell with no snapshot ends with no entry.
	 */
	public void resetAssignment(Integer columnIndex, Integer rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		Proset permset = permSets.get(columnIndex);
		String key = getMapKey(user, permset);

		currentAssignsMap.remove(key);
		PermAssignment permAssignment = initialAssignsMap.get(key);
		if (permAssignment != null) {
			currentAssignsMap.put(key, JsonMapper.INSTANCE.deepClone(permAssignment));
		}
	}

	/**
	 * Scans only the current map: any deleted entry or entry without an id counts as a pending
	 * change, with no comparison to the snapshot.
	 */
	public boolean anyUpdated() {
		for (String key : currentAssignsMap.keySet() ) {
			PermAssignment assign = currentAssignsMap.get(key);
			if (assign.isDeleted() || assign.getId() == null ) 
				return true;
		}
		return false;
	}

	public void clearErrors() {
		for (PermAssignment assign : currentAssignsMap.values()) {
			assign.clearErrors();
		}
	}

	/**
	 * Error-free deleted entries leave both maps, other error-free entries become the new
	 * snapshot, and errored entries keep their pending state for another attempt.
	 */
	public void clearUpdateFlags() {
		// Loops over a list made from the values because the loop removes map entries.
		for (PermAssignment assign : Dtils.listOf(currentAssignsMap.values())){
			if (! assign.isErrored()) {
				String key = getMapKey(assign.getAssigneeId(), assign.getPermId());
				if (assign.isDeleted()) {
					initialAssignsMap.remove(key);
					currentAssignsMap.remove(key);
				} else 
					initialAssignsMap.put(key, JsonMapper.INSTANCE.deepClone(assign));
			}
		}
	}



	public List<Proset> getPermSets() {
		return permSets;
	}
	public List<UserRecord> getUsers() {
		return users;
	}

	/**
	 * "CsnOnly" gives "Chatter Free", while an unmapped code such as "X" comes back unchanged.
	 */
	public String getUserLicense(UserRecord user) {
		String license =  user.getLicense();
		return Dtils.firstNotBlank(licenseMap.get(license), license);
	}

	/**
	 * The name goes on the first line, then the username and raw license code in parentheses on
	 * the second.
	 */
	public String getUserDisplayLabel(UserRecord user) {
		return user.getName() + "\n(" 
				+ user.getString("username") + " - " + user.getLicense() + ")";
	}

	public List<PermAssignment> getCurrentAssignments() {
		return Dtils.listOf(currentAssignsMap.values());
	}


	public boolean hasErrors(int columnIndex, int rowIndex) {
		Proset permset = permSets.get(columnIndex);
		SfdcRecord user = users.get(rowIndex);
		String key = getMapKey(user, permset);
		PermAssignment currentAssign = currentAssignsMap.get(key);

		if (currentAssign != null  && !currentAssign.getErrors().isEmpty())
			return true;
		return false;
	}

	public boolean hasAnyErrors() {
		return currentAssignsMap.values().stream()
					.filter( assign -> !assign.getErrors().isEmpty())
					.findFirst().isPresent();
	}

	/**
	 * With no entry, the returned empty list is a fresh one that the model never reads back.
	 */
	public List<String> getErrors(int colIndex, int rowIndex) {
		PermAssignment permAssign = getCurrentAssignment(colIndex, rowIndex);
		return permAssign ==  null ? new ArrayList<>() : permAssign.getErrors();
	}

}
