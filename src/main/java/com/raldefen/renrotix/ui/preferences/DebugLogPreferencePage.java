/*
 * A grid-layout preference page with one integer setting, the refresh interval used while
 * streaming debug logs, placed under a line of help text.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for Debug Log related properties
 * 
 *
 */
public class DebugLogPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	/**
	 * Public id string for this page, available for code that needs to refer to it by id.
	 */
	public static final String Id = "com.raldefen.renrotix.ui.preferences.DebugLogPreferencePage";

	public DebugLogPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		addField(new LabelFieldEditor("Indicates how often the data is refreshed while streaming the Debug Logs. Defaults to 10s", getFieldEditorParent()));
		// IntegerFieldEditor accepts only integer text and by default rejects negative values. The
		// value is saved under debugLog.streamingRefreshInterval, and the field's label gives
		// milliseconds as the unit.
		addField(new IntegerFieldEditor("debugLog.streamingRefreshInterval", "Streaming Refresh Interval (ms)", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Debug Log Preferences");
		setTitle("Debug Log");
	}
}
