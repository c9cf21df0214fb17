/*
 * A grid-layout preference page with two free-text notification settings, default email addresses
 * and a Slack webhook URL, each followed by a help line.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * Preference page for showing notifications related settings
 * 
 *
 */
public class NotificationsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public static final String ID = "com.raldefen.ui.preferences.NotificationsPreference";

	public NotificationsPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		// All addresses are saved together as one string under notification.defaultEmails. Per the
		// help text they are separated by commas, and no parsing happens on this page.
		addField(new StringFieldEditor("notification.defaultEmails", "Default Emails", getFieldEditorParent()));
		addField(new LabelFieldEditor("Enter each email separated by comma", getFieldEditorParent()));
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The URL is saved as plain text under notification.defaultSlackUrl and is not checked for
		// format here.
		addField(new StringFieldEditor("notification.defaultSlackUrl", "Default Slack Webhook Url", getFieldEditorParent()));
		addField(new LabelFieldEditor("Enter the Slack Webhook Url to send notification to", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Notification Preferences");
	}

}
