/*
 * Defines a named group of prosets and decides membership. isProsetMatches switches on the group
 * type: most types test a proset's type, custom flag, license or decoded name, while user_defined
 * checks the group's own item list. Identity is a random UUID made per instance, and equals and
 * hashCode use it alone.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProsetGroup {
	/**
	 * A new UUID is made on each construction and there is no setter, so two groups built with the
	 * same name and type are still unequal.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private String connectionId;
	private List<Proset> items = new ArrayList<>();
	private ProsetGroupType type = ProsetGroupType.user_defined;

	public ProsetGroup() {
	}

	public ProsetGroup(ProsetGroupType type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ProsetGroup setName(String name) {
		this.name = name;
		return this;
	}

	public List<Proset> getItems() {
		return items;
	}

	public ProsetGroup setItems(List<Proset> items) {
		this.items = items;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProsetGroup other = (ProsetGroup) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public ProsetGroup setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getId() {
		return id;
	}

	public ProsetGroupType getType() {
		return type;
	}

	public ProsetGroup setType(ProsetGroupType type) {
		this.type = type;
		return this;
	}

	public boolean isProsetMatches(Proset proset) {
		// The name is URL-decoded and lower-cased once, and each name-based case below runs a
		// substring test on it. A name containing salesforce therefore also matches all_sales.
		String prosetName = Dtils.urlDecode(proset.getName()).toLowerCase();
		String license = proset.getLicense() == null ? null : proset.getLicense().toLowerCase();
		ProsetType prosetType = proset.getType();

		// A null group type makes this switch throw NullPointerException. Every current enum
		// constant has a case, so default is reached only by constants added later.
		switch (this.type) {
		case all:
			return true;
		case all_profiles:
			if (prosetType == ProsetType.profile) {
				return true;
			}
			return false;
		case all_permsets:
			if (prosetType == ProsetType.permset) {
				return true;
			}
			return false;
		case all_partner_licensed:
			// The license cases reject only a known license that lacks the keyword, so a proset
			// with a null license passes all three. Example: license Salesforce Platform fails
			// all_partner_licensed but passes all_salesforce_licensed.
			if (license != null && !license.contains("partner")) {
				return false;
			}
			return true;
		case all_community_licensed:
			if (license != null && !license.contains("license")) {
				return false;
			}
			return true;
		case all_salesforce_licensed:
			if (license != null && !license.contains("salesforce")) {
				return false;
			}
			return true;
		case user_defined:
			// An item must match the decoded name ignoring case, and must also match the type
			// unless the proset has none. Item names are compared as stored, without decoding.
			return items.stream().filter(item -> (prosetType == null || item.getType() == prosetType)
					&& item.getName().equalsIgnoreCase(prosetName)).findFirst().isPresent();
		case all_admins:
			return prosetName.contains("admin");
		case all_service:
			return prosetName.contains("service");
		case all_sales:
			return prosetName.contains("sales");
		case all_readonly:
			if (!prosetName.contains("readonly") && !prosetName.contains("read only")) {
				return false;
			}

			return true;
		case all_custom:
			return proset.isCustom();
		case all_custom_profiles:
			if (prosetType == ProsetType.profile && proset.isCustom()) {
				return true;
			}
			return false;
		case all_custom_permsets:
			if (prosetType == ProsetType.permset && proset.isCustom()) {
				return true;
			}
			return false;
		case all_standard:
			return !proset.isCustom();
		case all_standard_profiles:
			if (prosetType == ProsetType.profile && !proset.isCustom()) {
				return true;
			}
			return false;
		case all_standard_permsets:
			if (prosetType == ProsetType.permset && !proset.isCustom()) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
