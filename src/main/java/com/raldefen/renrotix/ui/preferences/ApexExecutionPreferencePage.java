/*
 * A preference page in grid layout that edits two Apex execution settings in the shared preference
 * store. These are a clear-console flag and the console log type, and each is followed by a line
 * of explanatory text. The workbench calls init before the page's controls are created, so the
 * editors load from and save to the store that init assigns.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Apex Execution Preferences page that shows the Apex Execution Config properties 
 * 
 *
 */
public class ApexExecutionPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public static final String ID = "com.raldefen.ui.preferences.ApexExecutionPreferencePage";

	public ApexExecutionPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		// With SEPARATE_LABEL, the label sits in its own column beside the checkbox, which keeps
		// it aligned with the other rows of the grid.
		addField(new BooleanFieldEditor("apexEditor.clearConsoleBeforeRun", "Clear Console before Run", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
		addField(new LabelFieldEditor("If checked, the console will be cleared before showing new execution log", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Each combo row is {shown label, stored value}, so choosing "User Debug" saves
		// "user_debug" under apexEditor.consoleLogType.
		addField(new ComboFieldEditor("apexEditor.consoleLogType", "Console Log Type", new String[][]{ {"All", "all"}, {"User Debug", "user_debug"} }, getFieldEditorParent()));
		addField(new LabelFieldEditor("Indicates what type of information from Apex Execution Log will be shown.", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		// This must run before the editors load their values, because the store is what they read
		// from and write to.
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Apex Execution Preferences");
	}

}
