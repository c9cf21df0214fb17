/*
 * A grid-layout preference page for two thread-count limits, one for production orgs and one for
 * non-production orgs. Each limit is kept under its own key in the shared preference store so the
 * two can differ.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Metadata Preferences page that shows the preferences for Metadata operations like list, get content and deploy
 */
public class MetadataPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public MetadataPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Saved as an integer under general.threadsProd. The help text gives the allowed range as
		// 1 to 25, and non-production orgs use general.threadsNonProd instead.
		addField(new IntegerFieldEditor("general.threadsProd", "Threads (Prod)", getFieldEditorParent()));
		addField(new LabelFieldEditor("Maximum number of threads to use while invoking salesforce apis in Production orgs. Must be between 1 and 25.", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		
		addField(new IntegerFieldEditor("general.threadsNonProd", "Threads (Non-Prod)", getFieldEditorParent()));
		addField(new LabelFieldEditor("Maximum number of threads to use while invoking salesforce apis in Non-Production orgs (Sandboxes and devorgs). Must be between 1 and 25.", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Preferences that deals with Metadata list/content retrieval, management and deployment");
	}

}
