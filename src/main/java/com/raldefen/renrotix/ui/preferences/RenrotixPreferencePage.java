/*
 * Builds the root preference page, which holds only a hint label that sends the user to the
 * sub-category pages. It stores no values of its own, but init still attaches the shared
 * preference store.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RenrotixPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.raldefen.ui.preferences.Renrotix";
	
	public RenrotixPreferencePage() {
		super(GRID);		
	}

	@Override
	protected void createFieldEditors() {
		addField(new LabelFieldEditor("Choose one of the category on the left to access the preferences", getFieldEditorParent()));
		
	}
	
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	

		setDescription("Renrotix Preferences");
	}

}
