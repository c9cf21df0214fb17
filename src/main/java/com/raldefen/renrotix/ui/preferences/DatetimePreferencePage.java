/*
 * A grid-layout preference page for the time zone id and the date and datetime format patterns,
 * all saved in the shared preference store. getTimezoneIds supplies the combo rows from the JVM's
 * known zone ids. getDatetimeFormats builds rows that pair a sample of the current time with the
 * pattern that renders it.
 */
package com.raldefen.renrotix.ui.preferences;

import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Date and time related preferences 
 * 
 */
public class DatetimePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

	public DatetimePreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors() 
	{
		// The date and datetime format editors take free text, so the pattern strings saved here
		// are not checked on this page.
		addField(new ComboFieldEditor("datetime.timezoneId", "Timezone Id", getTimezoneIds(), getFieldEditorParent()));
		addField(new StringFieldEditor("datetime.dateFormat", "Date format", getFieldEditorParent()));
		addField(new StringFieldEditor("datetime.datetimeFormat", "Datetime format", getFieldEditorParent()));
	}
	
	private String[][] getDatetimeFormats()
	{
		// Each row pairs the current time formatted in the preferred zone (the shown label) with
		// its pattern (the stored value). Because of this, the labels change each time the method
		// is called.
		return new String[][]
		{
			{Utils.formatDatetime(ZonedDateTime.now(), "MMM d yyyy hh:mm:ss a z", Preferences.getTimezoneId()), "MMM d yyyy hh:mm:ss a z"},
			{Utils.formatDatetime(ZonedDateTime.now(), "MMM d yyyy hh:mm a z", Preferences.getTimezoneId()), "MMM d yyyy hh:mm a z"},
			{Utils.formatDatetime(ZonedDateTime.now(), "MMM d yyyy HH:mm z", Preferences.getTimezoneId()), "MMM d yyyy HH:mm z"},
		};
	}
	
	private String[][] getTimezoneIds()
	{
		String[] ids = TimeZone.getAvailableIDs();
		
		// The array has one more row than there are ids, for the leading default entry. With 600
		// ids it has 601 rows, and id k goes to row k+1.
		String[][] timezoneIds = new String[ids.length+1][2];
		// This row is shown as "Default (UTC)" but stores the plain value "Default", not a zone
		// id.
		timezoneIds[0] = new String[] {"Default (UTC)", "Default"};
		
		for(int i=0; i<ids.length; i++)
			timezoneIds[i+1] = new String[] {ids[i], ids[i]};
			
		return timezoneIds;
	}
	
	@Override
	public void init(IWorkbench workbench) 
	{
		// Assigned before the page's controls exist, so all three editors are bound to the shared
		// store.
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Date/Time Preferences");
	}


}
