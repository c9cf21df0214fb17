/*
 * Names a set of groups by a label and a GroupSetType, and decides for each GroupRecord whether it
 * belongs by that record's type string.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.GroupRecord;

import java.util.List;

public class GroupSet {
	private String label;
	private GroupSetType type;

	public GroupSet(String label, GroupSetType type) {
		this.label = label;
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public GroupSetType getType() {
		return type;
	}

	/**
	 * A null or custom type matches every group; all_groups accepts only type "Regular" and
	 * all_queues only "Queue", both ignoring case, so a record typed "queue" joins all_queues but
	 * not all_groups.
	 */
	public boolean isMatches(GroupRecord group) {
		if (type == null)
			return true;

		switch (type) {
		case all_groups_queues:
			return true;
		case all_groups:
			return "Regular".equalsIgnoreCase(group.getType());
		case all_queues:
			return "Queue".equalsIgnoreCase(group.getType()); 
		}
		return true;
		
	}

	//------------------------------------------ STATIC ----------------------------------
	public static List<GroupSet> getStandardGroupSets() {
		// The built-in choices in display order; custom is not among them.
		return Dtils.listOf(
			new GroupSet("All Public Groups/Queues", GroupSetType.all_groups_queues),
			new GroupSet("All Public Groups", GroupSetType.all_groups),
			new GroupSet("All Queues", GroupSetType.all_queues));
	}


	
}
