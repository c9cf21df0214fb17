/*
 * Holds the extra fields shown for records of particular objects, as RecordPreviewFields entries.
 * A new instance starts with the default list.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewFields;

import java.util.List;

public class ParentChildBrowserSettings {
	private List<RecordPreviewFields> additionalFields = getDefaultFields();

	public static List<RecordPreviewFields> getDefaultFields() {
		// Builds a new list on every call, one entry per object with its extra field names;
		// entries may use dotted paths such as Contact.Email.
		return Dtils.listOf(new RecordPreviewFields("Contact", Dtils.listOf("Email")),
				new RecordPreviewFields("Task", Dtils.listOf("Subject", "Status")),
				new RecordPreviewFields("Case", Dtils.listOf("CaseNumber", "Subject")),
				new RecordPreviewFields("Note", Dtils.listOf("Title")),
				new RecordPreviewFields("User", Dtils.listOf("Email")),
				new RecordPreviewFields("OpportunityContactRole", Dtils.listOf("Role")),
				new RecordPreviewFields("OpportunityHistory", Dtils.listOf("StageName", "Probability", "CloseDate")),
				new RecordPreviewFields("AccountContactRole", Dtils.listOf("Role", "Contact.Name", "Contact.Email")));
	}

	public List<RecordPreviewFields> getAdditionalFields() {
		return additionalFields;
	}

	public ParentChildBrowserSettings setAdditionalFields(List<RecordPreviewFields> content) {
		this.additionalFields = content;
		return this;
	}
}
