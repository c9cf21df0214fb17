/*
 * A grid-layout preference page with one combo that sets how often the cached object details are
 * refreshed, saved in the shared preference store.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * ObjectDetailsPreferencePage is the preference page that shows the preferences required to control the behavior of the Object details screen
 * 
 *
 */
public class ObjectDetailsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public ObjectDetailsPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The shown labels map to stored codes, so "Every Week" saves "per_week" under
		// objectDetails.cachePeriod.
		addField(new ComboFieldEditor("objectDetails.cachePeriod", "Cache Refresh Interval", new String[][]{ {"Every Session", "per_session"}, {"Every Day", "per_day"}, {"Every Week", "per_week"}, {"Every Month", "per_month"} }, getFieldEditorParent()));
		addField(new LabelFieldEditor("Indicates how long Object details cache will be refreshed.", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Objects Details screen Preferences");
	}
}
