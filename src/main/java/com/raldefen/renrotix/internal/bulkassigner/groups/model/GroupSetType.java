/*
 * Selects which group types a GroupSet admits; custom admits all of them.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups.model;

public enum GroupSetType {
	all_groups_queues,
	all_groups, all_queues, custom


}
