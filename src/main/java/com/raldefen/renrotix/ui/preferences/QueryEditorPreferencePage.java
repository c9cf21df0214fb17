/*
 * Presents a grid-layout preference page that edits seven query-editor and data-grid settings,
 * each field editor bound to one key in the shared store that init installs.
 * FieldEditorPreferencePage loads, stores and restores defaults for every editor added in
 * createFieldEditors, so the keys used here are the only link between this page and the code that
 * reads the settings.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class QueryEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.raldefen.ui.preferences.Soql";
	
	public QueryEditorPreferencePage() {
		// GRID lays out each editor's label and control in the columns of one shared grid.
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor("soql.nullString", "Null value alias String", getFieldEditorParent()));
		addField(new ColorFieldEditor("soqlDatagrid.nullColor", "Null value Background Color", getFieldEditorParent()));
	    // IntegerFieldEditor rejects text that is not an integer before it reaches the store, and
	    // the row height, batch size and thread count settings all pass through this check.
	    addField(new IntegerFieldEditor("datagrid.rowHeight", "Grid Row Height", getFieldEditorParent()));
	    // SEPARATE_LABEL puts the text in its own label column instead of beside the checkbox,
	    // which keeps both check boxes aligned with the other labels.
	    addField(new BooleanFieldEditor("soqlDatagrid.showFieldInfo", "Show Field Info", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
	    addField(new BooleanFieldEditor("soql.formatDateDatetimes", "Format Date/Datetimes", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
	    addField(new IntegerFieldEditor("queryEditor.writeBatchSize", "Write Batch Size", getFieldEditorParent()));
	    addField(new IntegerFieldEditor("queryEditor.writeThreads", "Write Threads", getFieldEditorParent()));
	}
	
	@Override
	public void init(IWorkbench workbench) {
		// Every editor on this page reads and writes the store set here.
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Datagrid Preferences");
	}

}
