/*
 * Builds the startup and shutdown preference page: a spacer followed by one checkbox bound to the
 * exit-confirmation key in the shared store that init attaches.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class StartupShutdownPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	public static final String ID = "com.raldefen.ui.preferences.StartupShutdown";
	
	public StartupShutdownPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		// The spacer comes first, so the checkbox sits below an empty label rather than directly
		// under the page description.
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		
		// This constructor uses the default checkbox style, so the label text appears beside the
		// box.
		BooleanFieldEditor exitConfirmation = new BooleanFieldEditor("general.exitConfirmation",
				"Prompt for Exit confirmation", getFieldEditorParent());
		addField(exitConfirmation);
	}
	

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	

		setDescription("Preferences used during Startup and Shutdown of Renrotix");		
	}

}
