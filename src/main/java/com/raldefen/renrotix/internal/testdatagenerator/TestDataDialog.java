/*
 * Edits a working copy of a test data profile: a brand-new one when the constructor gets null,
 * otherwise a deep clone, so Cancel discards everything. The grid's data provider and the type
 * settings editors both change that copy's entries directly. Selecting a grid row calls showProps,
 * which first writes the previous editor back into its entry and then builds the editor for the
 * new row's type. The toolbar actions also sync the open editor before they change the entries,
 * and OK syncs, validates, copies the name and locale, and saves through TestDataService before
 * closing.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.testdatagenerator.editors.TestDataDateEditor;
import com.raldefen.renrotix.internal.testdatagenerator.editors.TestDataNumberEditor;
import com.raldefen.renrotix.internal.testdatagenerator.editors.TestDataPropEditor;
import com.raldefen.renrotix.internal.testdatagenerator.editors.TestDataSequenceEditor;
import com.raldefen.renrotix.internal.testdatagenerator.editors.TestDataWordsEditor;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfileEntry;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates (profile null) or edits a test data generator: its name, locale and the fields to
 * generate with their types. The selected field's type settings are edited on the right. A copy
 * is edited, so Cancel leaves the profile untouched; OK saves through TestDataService.
 */
public class TestDataDialog extends RfeTitleAreaDialog {

	/**
	 * True only when the constructor got a null profile; it picks the title and whether OK calls
	 * saveNew or saveUpdate.
	 */
	private final boolean add;
	private final TestDataProfile profile;
	private Text txtName;
	private Text txtLocale;
	private Datagrid grid;
	private Composite cmpProps;
	/**
	 * The editor bound to the entry at editedRow, or null while only a label is shown.
	 */
	private TestDataPropEditor propEditor;
	/**
	 * -1 means no row. It can point past the last entry after a delete, so syncProps checks it
	 * against the entry count.
	 */
	private int editedRow = -1;

	public TestDataDialog(Shell parentShell, TestDataProfile profile) {
		super(parentShell, TestDataDialog.class.getSimpleName(), true);
		this.add = profile == null;
		// A new profile starts with locale en-US and gets one entry from addNew before the UI is
		// built.
		this.profile = add ? new TestDataProfile().setLocale("en-US") : JsonMapper.INSTANCE.deepClone(profile);
		if (add) {
			this.profile.addNew();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Four columns hold the name label and text and the locale label and text; the toolbar and
		// the sash span all four.
		container.setLayout(Utils.newGridLayout(4, 5, 5));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(container, SWT.NONE).setText("Name");
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(Utils.newGridDataFillingHorizontal());
		// SWT Text.setText rejects null, so an unnamed profile shows as empty.
		txtName.setText(Dtils.emptyIfNull(profile.getName()));

		new Label(container, SWT.NONE).setText("Locale");
		txtLocale = new Text(container, SWT.BORDER);
		txtLocale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		txtLocale.setMessage("e.g. en-US, de, fr");
		txtLocale.setText(Dtils.emptyIfNull(profile.getLocale()));

		RfeToolBar tb = new RfeToolBar(container);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		tb.buttonNew(this::addEntry);
		tb.buttonClone(this::duplicateEntries);
		tb.buttonDelete(this::deleteEntries);

		RfeSash sash = new RfeSash(container, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		createGrid(sash);
		cmpProps = new Composite(sash, SWT.BORDER);
		cmpProps.setLayout(Utils.newGridLayout(1, 5, 5));
		sash.setSizes(3, 2);
		// Shows the placeholder label, which needs cmpProps to exist, before any row is selected.
		showProps(-1);

		setTitle(add ? "New Test Data Generator" : "Edit Test Data Generator - " + profile.getName());
		setMessage("Add the fields to generate and pick a type for each. Select a field to edit its type settings.");
		return area;
	}

	private void createGrid(Composite parent) {
		DatagridOptions options = new DatagridOptions();
		// The provider wraps the same profile object, so cell edits change the entries in place.
		// The listener passes the first selected row, or -1 when nothing is selected.
		options.setDataProvider(new TestDataRowDataProvider(profile))
				.setColumns(Dtils.listOf("Field", "Type"), Dtils.listOf(250, 200))
				.setEditable(true)
				.setNullString("")
				.setSelectionListener(sel -> showProps(sel.getSelectedRows().isEmpty() ? -1 : sel.getSelectedRows().get(0)));
		options.setConfigProvider(new TestDataDatagridConfigProvider(options));
		grid = new Datagrid(parent, options);
	}

	/**
	 * Shows the settings editor of the row's type, if the type has settings. A type changed in the
	 * grid resets the settings, so the editor is rebuilt on every selection.
	 */
	private void showProps(int row) {
		// Runs before the old widgets are disposed, so the previous row's settings reach its entry
		// while they can still be read.
		syncProps();
		Utils.disposeChildren(cmpProps);
		propEditor = null;
		editedRow = row;

		// A blank or unknown type gives null and falls through to the placeholder text.
		TestDataProfileEntry entry = row < 0 ? null : profile.getEntry(row);
		TestDataType type = entry == null || !TestDataType.isValid(entry.getType()) ? null
				: TestDataType.getFakerType(entry.getType());
		if (type == TestDataType.number) {
			propEditor = new TestDataNumberEditor(cmpProps, entry.getProps());
		} else if (type == TestDataType.words) {
			propEditor = new TestDataWordsEditor(cmpProps, entry.getProps());
		} else if (type == TestDataType.date) {
			propEditor = new TestDataDateEditor(cmpProps, entry.getProps());
		} else if (type == TestDataType.sequence) {
			propEditor = new TestDataSequenceEditor(cmpProps, entry.getProps());
		} else {
			new Label(cmpProps, SWT.WRAP).setText(type == null ? "Select a field with a type to see its settings."
					: type.getLabel() + " has no settings.");
		}
		cmpProps.layout(true, true);
	}

	private void syncProps() {
		// Skips the write when the edited row no longer exists, for example after rows were
		// deleted.
		if (propEditor != null && editedRow >= 0 && editedRow < profile.getEntries().size()) {
			propEditor.syncUIToModel();
		}
	}

	private List<Integer> getSelectedRows() {
		return grid.getSelection().getSelectedRows();
	}

	private void addEntry() {
		// Writes any pending settings into their entry before the entry list changes.
		syncProps();
		profile.addNew();
		grid.refresh();
	}

	private void duplicateEntries() {
		// Syncing first makes the copies carry the settings currently shown in the editor.
		syncProps();
		profile.duplicate(getSelectedRows());
		grid.refresh();
	}

	private void deleteEntries() {
		List<Integer> rows = getSelectedRows();
		if (rows.isEmpty()) {
			return;
		}
		// Dropped before deleting: once rows shift, editedRow may name another entry, and
		// showProps(-1) would otherwise write the old values into it.
		propEditor = null;
		profile.deleteEntries(rows);
		grid.clearSelection();
		grid.refresh();
		showProps(-1);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(900, 600);
	}

	@Override
	protected void okPressed() {
		// Pulls the open editor's values in first, so they are validated and saved too.
		syncProps();
		if (!Utils.validateNotBlank(this, txtName, "Please enter name")) {
			// On a blank name the dialog stays open.
			return;
		}
		String error = validateEntries();
		if (error != null) {
			setErrorMessage(error);
			return;
		}
		profile.setName(txtName.getText().trim());
		// A blank locale falls back to en-US.
		profile.setLocale(Dtils.firstNotBlank(txtLocale.getText().trim(), "en-US"));
		if (add) {
			TestDataService.INSTANCE.saveNew(profile);
		} else {
			TestDataService.INSTANCE.saveUpdate(profile);
		}
		super.okPressed();
	}

	/**
	 * Null when at least one field is defined, every field has a valid type and no field name is
	 * repeated (ignoring case).
	 */
	private String validateEntries() {
		// Names are stored lowercased, so "Name" and "name" count as the same field.
		Set<String> fields = new HashSet<>();
		for (int i = 0; i < profile.getEntries().size(); i++) {
			TestDataProfileEntry entry = profile.getEntries().get(i);
			if (Dtils.isBlank(entry.getField())) {
				// The row number is 1-based, so the first entry reports as Row# 1.
				return "Please enter the field name in Row# " + (i + 1);
			}
			if (Dtils.isBlank(entry.getType()) || !TestDataType.isValid(entry.getType())) {
				return "Please select a valid type for field [" + entry.getField() + "]";
			}
			if (!fields.add(entry.getField().toLowerCase())) {
				return "Field [" + entry.getField() + "] is defined more than once";
			}
		}
		// The set is empty only when there are no entries, since every entry that passes the
		// checks adds its name.
		return fields.isEmpty() ? "Please add at least one field" : null;
	}
}
