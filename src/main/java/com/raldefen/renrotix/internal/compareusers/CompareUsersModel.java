/*
 * Holds the data behind a grid that compares users (columns) against entities of one
 * CompareUsersEntityType (rows). Each cell is a CompareUsersItem found by a key built from
 * connection id, user id and entity key. The constructor sorts and indexes the input, filterUsers
 * and filterEntities narrow the visible lists, and the index-based accessors such as getItem,
 * getValue and getTooltip read those filtered lists. Entity filtering in any view mode other than
 * "all" inspects only the users visible at that moment, so the entity filter must be reapplied
 * after filterUsers for rows to match the shown columns.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CompareUsersModel {
	
	/**
	 * Full sorted list; users below is the visible subset that column indexes refer to.
	 */
	private List<UserRecord> allUsers;
	private List<UserRecord> users;
	
	private List<CompareUsersEntity> allEntities;
	private List<CompareUsersEntity> entities;
	
	/**
	 * Items indexed by their getItemKey; a later item with the same key replaces an earlier one.
	 */
	private Map<String, CompareUsersItem> itemsMap = new StringMap();
	
	private String userQuery;
	private String entityQuery;
	private ProsetCompareViewMode viewMode;
	
	private CompareUsersEntityType type;
	
	public CompareUsersModel(CompareUsersEntityType type, 
			List<UserRecord> allUsers, 
			List<CompareUsersEntity> allEntities,
			List<CompareUsersItem> items) {
		this.type = type;
		// Sorting into new lists leaves the caller's lists in their original order.
		this.allUsers = allUsers.stream().sorted(TypeUtils.compare(v -> v.getName())).collect(Collectors.toList());
		this.allEntities = allEntities.stream().sorted(TypeUtils.compare(v -> getEntitySortKey(v))).collect(Collectors.toList());
		
		// Both views start as the full lists, so getStatus at first reports plain counts without
		// "of".
		users = this.allUsers;
		entities = this.allEntities;
		
		for(CompareUsersItem item : items) {
			itemsMap.put(item.getItemKey(), item);
		}

		for(var entity : entities) {
			for(var user : users) {
				CompareUsersItem item = getItem(user, entity);
				if(item != null) {
					createMissingItem(user, entity);
				}
			}
		}
	}
	
	private void createMissingItem(UserRecord user, CompareUsersEntity entity) {
		new CompareUsersItem(user.getConnection(), user.getId(),
				entity.getKey(), null);
		type.isSetupEntity();
	}
	
	/**
	 * Builds the lookup key, e.g. connection "c1", user "u9", entity "Account" gives
	 * "c1-u9-Account"; getItem finds an item only when its getItemKey yields the same string.
	 */
	public String getKey(String connId, String userId, String entityKey) {
		return connId + "-" + userId + "-" + entityKey;
	}

	public void filterUsers(String query) {
		// A null query becomes "", so every user stays visible; the query is lower-cased but not
		// trimmed, unlike the entity query.
		userQuery = Dtils.firstNotNull(query, "").toLowerCase();
		users = allUsers.stream().filter(v -> isUserFiltered(v)).collect(Collectors.toList());
	}

	/**
	 * Returns true when the user stays visible: a blank query keeps everyone, otherwise the
	 * lower-cased UI label must contain the query.
	 */
	private boolean isUserFiltered(UserRecord user) {
		if(Dtils.isNotBlank(userQuery)) {
			String uiLabel = user.getUILabel().toLowerCase();
			if(!uiLabel.contains(userQuery)) {
				return false;
			}		
		}	
		return true;
	}
	
	public void filterEntities(ProsetCompareViewMode viewMode, String query) {
		entityQuery = Dtils.emptyIfNull(query).toLowerCase().trim();
		// A blank query in "all" mode shortcuts to the full list without testing each entity.
		if(Dtils.isBlank(entityQuery) && viewMode == ProsetCompareViewMode.all) {
			entities = allEntities;
			return;
		}
		this.viewMode = viewMode;
		// Each entity is tested against the users currently visible, through isEntityMatches.
		entities = allEntities.stream().filter(v -> isEntityMatches(v, entityQuery, viewMode)).collect(Collectors.toList());
	}
	
	/**
	 * colIndex picks the user and rowIndex the entity, both in the filtered lists; an index
	 * outside them throws IndexOutOfBoundsException from List.get.
	 */
	public CompareUsersItem getItem(int colIndex, int rowIndex) {
		CompareUsersEntity entity = getEntity(rowIndex);
		UserRecord user = getUser(colIndex);
		return getItem(user, entity);
	}

	private CompareUsersItem getItem(UserRecord user,
			CompareUsersEntity entity) {
		// The entity part comes from getEntityUniqueKey, so a subclass that overrides it changes
		// which items are found.
		return itemsMap.get(getKey(user.getConnection().getId(), user.getId(), getEntityUniqueKey(entity)));
	}

	public UserRecord getUser(int colIndex) {
		return users.get(colIndex);
	}

	public CompareUsersEntity getEntity(int rowIndex) {
		return entities.get(rowIndex);
	}
	
	/**
	 * Not-applicable cells get a message of the form "E is not applicable for U in connection C";
	 * other cells show the access source, or "" when there is none.
	 */
	public String getTooltip(int colIndex, int rowIndex) {
		if(!isApplicable(colIndex, rowIndex)) {
			UserRecord user = getUser(colIndex);
			CompareUsersEntity entity = getEntity(rowIndex);
			return entity.getLabel() + " is not applicable for " + user.getName() + " in connection " + user.getConnection().getName();
		}
		return Dtils.emptyIfNull(getAccessSource(colIndex, rowIndex));
	}

	public List<UserRecord> getUsers() {
		return users;
	}

	public List<CompareUsersEntity> getEntities() {
		return entities;
	}

	public String getStatus() {
		// For example, 10 visible of 40 entities and all 5 users gives "Showing 10 of 40 <label>
		// and 5 Users".
		String entitiesMsg = allEntities.size() == entities.size() ? entities.size() + " " + type.getLabel()
				: entities.size() + " of " + allEntities.size() + " " + type.getLabel();
		String usersMsg = allUsers.size() == users.size() ? users.size() + " Users" : users.size() + " of " + allUsers.size() + " Users"; 
		return "Showing " + entitiesMsg + " and " + usersMsg;
	}

	/**
	 * Four lines joined by newlines: name, username, profile name, connection name.
	 */
	public String getUserUILabel(UserRecord user) {
		return user.getName() + "\n" 
				+ user.getUsername() + "\n" 
				+ user.getProfileName() + "\n" + user.getConnection().getName();
	}

	/**
	 * Applicability is judged against the connection of the column's user, since users may come
	 * from different connections.
	 */
	public boolean isApplicable(int colIndex, int rowIndex) {
		return isEntityApplicable(getUser(colIndex).getConnection(), getEntity(rowIndex));
	}
	
	/**
	 * The label must first contain the query, case-insensitively; a row failing that, or any row
	 * in "all" mode, returns at once. The other modes then test the row's values across the
	 * visible users, mostly by looking for an access letter. Modes not listed in the switch keep
	 * the row.
	 */
	protected boolean isEntityMatches(CompareUsersEntity entity, String entityQuery, ProsetCompareViewMode viewMode) {
		boolean match = Dtils.isBlank(entityQuery) ? true : 
			entity.getLabel().toLowerCase().contains(entityQuery);
		if(!match || viewMode == ProsetCompareViewMode.all) {
			return match;
		}
			
		switch(viewMode) {
		case difference:
			return isRowDiffers(entity);
			
		case same:
			return !isRowDiffers(entity);
			
		case anyaccess:
			return !isRowAccess(entity, "");
			
		case noaccess:
			return isRowAccess(entity, "");
			
		case create:
			return isRowAccess(entity, "C");
			
		case edit:
			return isRowAccess(entity, "U");
			
		case delete:
			return isRowAccess(entity, "D");
			
		case viewall:
			return isRowAccess(entity, "V");	
			
		case modifyall:
			return isRowAccess(entity, "M");
			
		case assigned:
			return isRowAccess(entity, "A");

		case unassigned:
			return !isRowAccess(entity, "A");
		
		case defaultoff:
			return isRowAccess(entity, "N");
	
		case defaulton:
			return isRowAccess(entity, "O");
				
		case hidden:
			// Hidden rows have neither "O" nor "N" in any visible user's value.
			return !isRowAccess(entity, "O") && !isRowAccess(entity, "N");
		}
		
		return true;
	}
	
	/**
	 * True as soon as one visible user's item matches; users without an item are skipped. A blank
	 * value matches only a blank check, and a non-blank value matches when it contains the letter,
	 * e.g. values "CR" and "" with check "C" match on "CR".
	 */
	private boolean isRowAccess(CompareUsersEntity entity, String valueToCheck) {
		for(UserRecord user : users) {
			CompareUsersItem value = getItem(user, entity);
			if(value != null) {
				String itemStringValue = value.getStringValue();
				if(Dtils.isBlank(itemStringValue)) {
					if(Dtils.isBlank(valueToCheck)) {
						return true;
					}
				} else if(itemStringValue.contains(valueToCheck)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the distinct string values of the visible users, with a missing item counted as
	 * "X". For example, "CRU", "CRU" and a missing item give {"CRU", "X"}, so the row differs. No
	 * visible users gives an empty map and false.
	 */
	boolean isRowDiffers(CompareUsersEntity entity) {
		Map<String, Boolean> stringValues = new HashMap<>();
		for(UserRecord user : users) {
			CompareUsersItem value = getItem(user, entity);
			if(value != null) {
				stringValues.put(value.getStringValue(), true);
			} else {
				stringValues.put("X", true);
			}
		}
		if(stringValues.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Hook for subclasses; rows are ordered by this key in the constructor.
	 */
	protected String getEntitySortKey(CompareUsersEntity entity) {
		return entity.getLabel();
	}

	protected String getEntityUniqueKey(CompareUsersEntity entity) {
		return entity.getKey();
	}

	/**
	 * Asks the connection whether the entity exists there, in a different way for each entity
	 * type; types not listed are always applicable.
	 */
	protected boolean isEntityApplicable(Connection conn, CompareUsersEntity entity) {
		switch(type) {
		case Details:			
			return conn.getSobjectInProgress("User").isValidField(entity.getKey());
		case Objects:
			return conn.isValidSobject(entity.getKey());
			
		case Fields:
			// Field keys have the form "<object>.<field>"
			SobjectDetails sobj = conn.getSobjectInProgress(StringUtils.substringBefore(entity.getKey(), "."));
			if(sobj == null) return false;
			return sobj.isValidField(StringUtils.substringAfter(entity.getKey(), "."));
			
		case ApexClass:				
		case ApexPage:				
		case ConnectedApplication:				
		case CustomPermission:				
		case ExternalDataSource:				
		case ExternalSocialAccount:				
		case NamedCredential:				
		case Network:
			// The lookup runs with a NullProgressMonitor, so it reports no progress to the user.
			if(conn.getSetupEntityHandler()
					.getSetupEntityByName(type.getSetupEntityType(), entity.getKey(), new NullProgressMonitor()) != null) {
				return true;
			}
			return false;
			
		case Tabs:
			if(conn.getSetupEntityHandler().getTabByName(entity.getKey()) != null) {
				return true;
			}
			return false;
			
		case SystemPerms:
			return conn.getProsetHandler().getPermissionNames().contains(entity.getKey());
			
		default:
			return true;
		}		
	}
	
	private Object getValue(UserRecord user, CompareUsersEntity entity) {
		CompareUsersItem item = itemsMap.get(getKey(user.getConnection().getId(), user.getId(), 
				getEntityUniqueKey(entity)));
		return item == null ? null : item.getValue();
	}

	public Object getValue(int colIndex, int rowIndex) {
		CompareUsersItem item = getItem(colIndex, rowIndex);
		return item == null ? null : item.getValue();
	}
	
	/**
	 * Only values of type CompareUsersBaseAccess have a source; it is worked out with the user's
	 * profile, found in the connection's profiles map by profile id. Missing items and other value
	 * types give null.
	 */
	public String getAccessSource(int colIndex, int rowIndex) {
		CompareUsersItem item = getItem(colIndex, rowIndex);
		if(item == null) return null;
		Object value = item.getValue();
		
		UserRecord user = getUser(colIndex);
		if(value instanceof CompareUsersBaseAccess) {
			return ((CompareUsersBaseAccess)value)
					.getProsetsString(user.getConnection().getProsetHandler().getProfilesMap()
							.get(user.getProfileId()));					
		}
		return null;
	}
}
