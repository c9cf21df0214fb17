/*
 * Builds lookup indexes once from the profiles, roles, existing users and imported CSV rows passed
 * to the constructor. Import code then resolves references and detects duplicates through the
 * getters. Profiles and roles are keyed by id and by name. Existing users are keyed by id,
 * username, lowercased name and lowercased email. CSV rows are keyed by username, by lowercased
 * "first last" name and by lowercased email. Email and name indexes are multimaps because several
 * users may share them.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.editor.csveditor.CsvContent;
import com.raldefen.renrotix.internal.editor.csveditor.CsvRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.UserRoleRecord;
import com.raldefen.renrotix.internal.utils.MultiMap;

import java.util.List;
import java.util.Map;

public class UserImportState {
	
	private Map<String, Proset> profileByName = Dtils.newMapIgnoreCase();
	private Map<String, Proset> profileById = Dtils.newMapIgnoreCase();
	
	private Map<String, UserRoleRecord> roleByName = Dtils.newMapIgnoreCase();
	private Map<String, UserRoleRecord> roleByLabel = Dtils.newMapIgnoreCase();
	private Map<String, UserRoleRecord> roleById = Dtils.newMapIgnoreCase();
	
	private Map<String, CsvRecord> newUserByUsername = Dtils.newMapIgnoreCase();
	private MultiMap<String, CsvRecord> newUserByName = new MultiMap<>();
	private MultiMap<String, CsvRecord> newUserByEmail = new MultiMap<>();
	
	private Map<String, UserRecord> oldUserByUsername = Dtils.newMapIgnoreCase();
	private Map<String, UserRecord> oldUserById = Dtils.newMapIgnoreCase();
	private MultiMap<String, UserRecord> oldUserByName = new MultiMap<>();
	private MultiMap<String, UserRecord> oldUserByEmail = new MultiMap<>();


	public UserImportState(List<Proset> profiles, List<UserRoleRecord> roles, List<UserRecord> existingUsers, CsvContent newContent) {
		for (UserRoleRecord role : roles) {
			// The role's getName value feeds the label index, and its developer name feeds the
			// name index.
			roleByLabel.put(role.getName(), role);
			roleById.put(role.getId(), role);
			roleByName.put(role.getDeveloperName(), role);
		}
		for (Proset profile : profiles) {
			profileById.put(profile.getId(), profile);
			profileByName.put(profile.getName(), profile);
		}
		for (UserRecord user : existingUsers) {
			// Email and name keys are lowercased here, and the list getters lowercase their
			// argument too, so lookups ignore case.
			oldUserByEmail.put(user.getEmail().toLowerCase(), user);
			oldUserByName.put(user.getName().toLowerCase(), user);
			// In these single-valued maps, a later user with the same username or id replaces the
			// earlier one.
			oldUserByUsername.put(user.getUsername(), user);
			oldUserById.put(user.getId(), user);
		}
		
		for (CsvRecord rec : newContent.getRecords()) {
			String email = newContent.getValue(rec, "email");
			// CSV rows with a blank email, name part or username are left out of that index only,
			// not skipped entirely.
			if (Dtils.isNotBlank(email)) {
				newUserByEmail.put(email.toLowerCase(), rec);
			}
			String firstName = newContent.getValue(rec, "firstname");
			String lastName = newContent.getValue(rec, "lastname");
			if (Dtils.isNotBlank(firstName) && Dtils.isNotBlank(lastName)) {
				// The key joins the lowercased first and last name with one space, so "Ann" and
				// "Lee" give "ann lee"; getNewUserByName needs that same form.
				newUserByName.put(firstName.toLowerCase() + " " + lastName.toLowerCase(), rec);
			}
			String username = newContent.getValue(rec, "username");
			if (Dtils.isNotBlank(username)) {
				// When two rows share a username, the later row wins.
				newUserByUsername.put(username, rec);
			}
		}
		
	}

	public Proset getProfileById(String value) {
		return profileById.get(value);
	}

	public Proset getProfileByName(String value) {
		return profileByName.get(value);
	}
	
	public UserRoleRecord getRoleById(String value) {
		return roleById.get(value);
	}

	public UserRoleRecord getRoleByName(String value) {
		return roleByName.get(value);
	}

	public UserRoleRecord getRoleByLabel(String value) {
		return roleByLabel.get(value);
	}

	public UserRecord getUserById(String value) {
		return oldUserById.get(value);
	}
	
	public List<UserRecord> getUserByName(String value) {
		List<UserRecord> list = oldUserByName.get(value.toLowerCase());
		// Empty results come back as null, so callers only need a null check; a null argument
		// throws because it is lowercased first.
		return list == null || list.isEmpty() ? null : list;
	}

	public List<UserRecord> getUserByEmail(String value) {
		List<UserRecord> list = oldUserByEmail.get(value.toLowerCase());
		return list == null || list.isEmpty() ? null : list;
	}

	public UserRecord getUserByUsername(String value) {
		return oldUserByUsername.get(value);
	}

	public CsvRecord getNewUserByUsername(String value) {
		return newUserByUsername.get(value);
	}

	public List<CsvRecord> getNewUserByName(String value) {
		List<CsvRecord> list = newUserByName.get(value.toLowerCase());
		return list == null || list.isEmpty() ? null : list;
	}

	public List<CsvRecord> getNewUserByEmail(String value) {
		List<CsvRecord> list = Dtils.initList(newUserByEmail.get(value.toLowerCase()));
		return list == null || list.isEmpty() ? null : list;
	}

}
