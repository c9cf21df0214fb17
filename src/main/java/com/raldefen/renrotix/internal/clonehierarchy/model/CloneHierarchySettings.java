/*
 * Holds the per-object fields that are shown next to each record in clone hierarchy labels. Field
 * names with a dot, such as Contact.Email, read a value from a related record.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewFields;

import java.util.List;

public class CloneHierarchySettings {

	/**
	 * Builds new lists and new entries on every call, so each settings instance starts with its
	 * own defaults.
	 */
	public static List<RecordPreviewFields> getDefaultFields() {
		return Dtils.listOf(
				new RecordPreviewFields("Contact", Dtils.listOf("Email")),
				new RecordPreviewFields("Task", Dtils.listOf("Subject", "Status")),
				new RecordPreviewFields("Case", Dtils.listOf("CaseNumber", "Subject")),
				new RecordPreviewFields("Note", Dtils.listOf("Title")),
				new RecordPreviewFields("User", Dtils.listOf("Email")),
				new RecordPreviewFields("OpportunityContactRole", Dtils.listOf("Role")),
				new RecordPreviewFields("OpportunityHistory", Dtils.listOf("StageName", "Probability", "CloseDate")),
				new RecordPreviewFields("AccountContactRole", Dtils.listOf("Role", "Contact.Name", "Contact.Email"))
				);
	}
	
	/**
	 * Starts from the defaults; setAdditionalFields replaces the list as a whole.
	 */
	private List<RecordPreviewFields> additionalFields = getDefaultFields();

	public List<RecordPreviewFields> getAdditionalFields() {
		return additionalFields;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public CloneHierarchySettings setAdditionalFields(List<RecordPreviewFields> content) {
		this.additionalFields = content;
		return this;
	}
	
}
