/*
 * Names each group membership rule: user_defined matches against an explicit list, and the rest
 * compute membership from proset fields.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

public enum ProsetGroupType {
	all, all_profiles, all_permsets, all_partner_licensed, all_community_licensed, all_salesforce_licensed, user_defined,
	all_admins, all_service, all_sales, all_readonly, all_custom, all_custom_profiles, all_custom_permsets,
	all_standard, all_standard_profiles, all_standard_permsets;
}
