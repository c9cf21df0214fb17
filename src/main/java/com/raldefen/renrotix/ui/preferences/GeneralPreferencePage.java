/*
 * A grid-layout preference page for general plugin settings, all saved in the shared preference
 * store. These are the popup close delay, the connection color border size, the diff editor type,
 * an external text editor executable, and default folders for file open and save dialogs. Each
 * setting is followed by a help line, and spacer rows separate the groups.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * General preferences that deals with display, editor and file dialog options in the plugin
 * 
 *
 */
public class GeneralPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public static final String ID = "com.raldefen.ui.preferences.GeneralPreference";

	public GeneralPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Saved as an integer number of seconds. The 5 to 60 range is stated in the help text
		// below.
		addField(new IntegerFieldEditor("general.messagePopup.closeDelaySecs", "Message Popup Close Delay (secs)", getFieldEditorParent()));
		addField(new LabelFieldEditor("Number of seconds after which the message popup dialog auto closes (between 5 and 60 secs)", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		
		addField(new IntegerFieldEditor("conn.connColorSize", "Connection Color Border Size", getFieldEditorParent()));
		addField(new LabelFieldEditor("Size of the Connection Color border in pixels. Must be between 3 and 50", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));

		// The second element of each row is what gets stored, so "Browser Based" saves "browser"
		// under diff.editor.
		addField(new ComboFieldEditor("diff.editor", "Diff Editor", new String[][]{ {"Default", "default"}, {"Eclipse Based", "eclipse"}, {"Browser Based", "browser"} }, getFieldEditorParent()));
		addField(new LabelFieldEditor("The type of Diff editor to use.", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		
		addField(new FileFieldEditor("general.textEditorPath", "External Text Editor", getFieldEditorParent()));
		addField(new LabelFieldEditor("Specify the external text editor (executable) to use to open some of the Metadata files", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));

		// Stores a folder path as a string. The help text says a blank value means the dialog
		// falls back to the last used directory.
		addField(new DirectoryFieldEditor("general.defaultFileOpenDir", "Default File Open Folder", getFieldEditorParent()));
		addField(new LabelFieldEditor("Specify the directory to which File Open dialog will be defaulted to.\nIf blank, it will be defaulted to last used directory.", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));

		addField(new DirectoryFieldEditor("general.defaultFileSaveDir", "Default File Save Folder", getFieldEditorParent()));
		addField(new LabelFieldEditor("Specify the directory to which File Save dialog will be defaulted to.\nIf blank, it will be defaulted to last used directory.", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		// Binds every editor on the page to the shared store before its controls are created.
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("General Preferences");
	}

}
