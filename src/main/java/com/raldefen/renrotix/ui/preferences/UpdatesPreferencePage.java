/*
 * Builds the updates preference page from two checkbox settings. Each is preceded by a spacer and
 * followed by an explanatory label, and both are stored through the shared preference store
 * attached in init. The two keys are independent booleans, and nothing on this page keeps them
 * consistent with each other.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class UpdatesPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	public UpdatesPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new SpacerFieldEditor(getFieldEditorParent()));

		BooleanFieldEditor autoDownloadUpdates = new BooleanFieldEditor("updates.autoDownloadUpdates",
				"Automatically download updates", getFieldEditorParent());
		addField(autoDownloadUpdates);
		// The explanation is added as its own field editor right after the checkbox, so the page
		// places it in the order the editors were added.
		addField(new LabelFieldEditor("If checked, new updates will be downloaded automatically and then install confirmation prompt will be shown", getFieldEditorParent()));
		
		// The second spacer separates the download setting's group from the install setting's
		// group.
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		BooleanFieldEditor manuallyInstallUpdates = new BooleanFieldEditor("updates.manuallyInstallUpdates",
				"Manually install updates", getFieldEditorParent());
		addField(manuallyInstallUpdates);
		addField(new LabelFieldEditor("If checked, downloaded update will be shown and user would need to apply the updates manually", getFieldEditorParent()));

	}
	

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	
		setDescription("Preferences control how new updates are downloaded and installed");		
	}

}
