/*
 * Edits a LookupConfig for one field, choosing between no lookup and a lookup from a CSV file,
 * plus what to do when no row or several rows match. createDialogArea builds the controls, loads
 * the config into them, then enables only those the chosen lookup type needs, and the radio
 * listeners keep that in step. On OK, validate checks the file choice, syncUIToModel rewrites the
 * config and getIdLookup hands the same object back. Picking a file reloads the column names
 * offered in the lookup field combo.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.LookupConfig;
import com.raldefen.dataloader.common.model.LookupMatchMode;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.editor.csveditor.CsvReader;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class MappingLookupConfigDialog extends RfeTitleAreaDialog {

	/**
	 * Never null: the constructor puts a new LookupConfig here when none is given, and okPressed
	 * edits this object in place.
	 */
	private LookupConfig idLookup;
	private Button rdoLookupNone;
	private Composite comLookupFile;
	private PathPicker pathPicker;
	private Combo cboFileField;
	private Button rdoMoreMatchThrowError;
	private Button rdoMoreMatchPickFirst;
	private Button rdoNoneMatchSetNull;
	private Button rdoNoneMatchThrowError;

	private Group grpLookupDefinition;
	private Connection conn;
	private SobjectSummary parentObject;
	private String field;
	private Button rdoLookupFile;
	private Group grpOptions;

	public MappingLookupConfigDialog(Shell parentShell, String field, LookupConfig idLookup, Connection conn,
			SobjectSummary parentObject) {
		super(parentShell, "MappingLookupConfigDialog", true);

		this.field = field;
		this.conn = conn;
		this.parentObject = parentObject;
		this.idLookup = idLookup == null ? new LookupConfig() : idLookup;
		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/find_wizban.png"));
		// The field name given to the constructor appears in the title.
		setTitle("Lookup Config - " + field);

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		grpLookupDefinition = new Group(container, SWT.NONE);
		grpLookupDefinition.setText("Lookup Definition");
		grpLookupDefinition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpLookupDefinition.setLayout(new GridLayout(2, false));

		rdoLookupNone = new Button(grpLookupDefinition, SWT.RADIO);
		rdoLookupNone.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// SWT also sends a selection event to a radio button that loses its selection, so this
		// listener runs when the file option is picked too.
		rdoLookupNone.addSelectionListener(Utils.newSelectionAdapter(event -> enableDisableControls()));
		rdoLookupNone.setText("No Lookup");
		rdoLookupNone.addSelectionListener(Utils.newSelectionAdapter(event -> enableDisableControls()));
		
		rdoLookupFile = new Button(grpLookupDefinition, SWT.RADIO);
		rdoLookupFile.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		rdoLookupFile.setText("Lookup from File");

		comLookupFile = new Composite(grpLookupDefinition, SWT.NONE);
		comLookupFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		comLookupFile.setLayout(new GridLayout(4, false));

		Label lblFile = new Label(comLookupFile, SWT.NONE);
		lblFile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFile.setText("File");

		pathPicker = new PathPicker(comLookupFile, new PathPickerOptions().setType(PathType.file)
				.setExtension(".csv").setMode(PathMode.open));
		// Each new path reloads the column names offered in the lookup field combo.
		pathPicker.setPathSelectionListener(path -> refreshFileFields());
		pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblField = new Label(comLookupFile, SWT.NONE);
		lblField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblField.setText("Lookup Field");

		// Read-only, so a column name can only be chosen from the loaded items, and setting its
		// text only works for one of them.
		cboFileField = new Combo(comLookupFile, SWT.READ_ONLY);

		grpOptions = new Group(container, SWT.NONE);
		grpOptions.setText("Options");
		GridLayout gl_grpOptions = new GridLayout(2, false);
		gl_grpOptions.marginWidth = 0;
		gl_grpOptions.marginHeight = 0;
		grpOptions.setLayout(gl_grpOptions);
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNoLookupFound = new Label(grpOptions, SWT.NONE);
		lblNoLookupFound.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNoLookupFound.setText("None Matched");

		Composite comNoneMatched = new Composite(grpOptions, SWT.NONE);
		comNoneMatched.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		comNoneMatched.setLayout(new GridLayout(2, false));
		
		rdoNoneMatchSetNull = new Button(comNoneMatched, SWT.RADIO);
		// Populate Null and Pick First are the starting choices; syncModelToUi then sets the
		// radios from the config.
		rdoNoneMatchSetNull.setSelection(true);
		rdoNoneMatchSetNull.setText("Populate Null");
		
		rdoNoneMatchThrowError = new Button(comNoneMatched, SWT.RADIO);
		rdoNoneMatchThrowError.setText("Treat as Error");

		Label lblMoreThanOne = new Label(grpOptions, SWT.NONE);
		lblMoreThanOne.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));		
		lblMoreThanOne.setText("More than one Matched");
		
		Composite comMoreMatched = new Composite(grpOptions, SWT.NONE);
		comMoreMatched.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		comMoreMatched.setLayout(new GridLayout(2, false));
		
		rdoMoreMatchPickFirst = new Button(comMoreMatched, SWT.RADIO);
		rdoMoreMatchPickFirst.setSelection(true);
		rdoMoreMatchPickFirst.setText("Pick First one");
		
		rdoMoreMatchThrowError = new Button(comMoreMatched, SWT.RADIO);
		rdoMoreMatchThrowError.setText("Treat as Error");
		
		syncModelToUi();
		enableDisableControls();

		return area;
	}

	private void enableDisableControls() {
		// Everything is disabled first, so each branch below only needs to enable what it allows.
		Utils.disable(pathPicker, cboFileField, rdoNoneMatchSetNull, rdoNoneMatchThrowError, rdoMoreMatchPickFirst, rdoMoreMatchThrowError);
		
		// disable all - for no lookup
		if (rdoLookupNone.getSelection()) {
			return;
		}
		
		// The match options apply to any real lookup, whatever its source.
		Utils.enable(rdoNoneMatchSetNull, rdoNoneMatchThrowError, rdoMoreMatchPickFirst, rdoMoreMatchThrowError);
		
		if (rdoLookupFile.getSelection()) {
			// File controls are enabled only when the file source is chosen.
			Utils.enable(pathPicker, cboFileField);
		}
		
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size in pixels, 700 wide and 500 high.
		return new Point(700, 500);
	}

	private void refreshFileFields() {
		// CsvReader supplies the column names of the file at the current path.
		List<String> fieldNames = CsvReader.getFieldNames(pathPicker.getPath());
		// setItems replaces the previous file's columns.
		cboFileField.setItems(fieldNames.toArray(new String[fieldNames.size()]));
		// Lays the row out again so the combo is resized for its new items.
		comLookupFile.layout();
	}

	private String getIdField(String[] fields) {
		return Arrays.asList(fields).stream().filter(fld -> fld.equalsIgnoreCase("Id")).findFirst().orElse(null);
	}

	@Override
	protected void okPressed() {
		// An invalid form keeps the dialog open with an error message and leaves the config
		// untouched.
		if (!validate()) {
			return;
		}
		syncUIToModel();
		super.okPressed();
	}

	private void syncUIToModel() {
		// All file and SOQL fields are cleared first so no stale value survives a change of type;
		// for example, choosing No Lookup after a file lookup ends with file and file_lookup_field
		// both null.
		idLookup.setFile(null);
		idLookup.setFile_lookup_field(null);
		idLookup.setParent_lookup_field(null);
		idLookup.setSoql(null);
		idLookup.setSoql_lookup_field(null);
		idLookup.setSoql_value_field(null);
		
		// Match modes are written even for no lookup; when a Treat as Error radio is unselected,
		// set_null or pick_first is stored.
		idLookup.setNone_match_mode(rdoNoneMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.set_null);
		idLookup.setMore_match_mode(rdoMoreMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.pick_first);
		
		if (rdoLookupNone.getSelection()) {
			idLookup.setType(LookupType.none);
			return;
		}
		
		if (rdoLookupFile.getSelection()) {
			idLookup.setType(LookupType.from_file);
			
			// validate has already checked that the path and the field are not blank.
			idLookup.setFile(pathPicker.getPath());
			idLookup.setFile_lookup_field(cboFileField.getText());
			return;
		}
		
	}

	private void syncModelToUi() {
		// Each radio is selected only when the stored mode equals its own value.
		rdoNoneMatchThrowError.setSelection(idLookup.getNone_match_mode()== LookupMatchMode.throw_error);
		rdoNoneMatchSetNull.setSelection(idLookup.getNone_match_mode() == LookupMatchMode.set_null);
		rdoMoreMatchThrowError.setSelection(idLookup.getMore_match_mode()==LookupMatchMode.throw_error);
		rdoMoreMatchPickFirst.setSelection(idLookup.getMore_match_mode() == LookupMatchMode.pick_first);

		// Writes the modes back from the radios, so any stored mode other than throw_error ends up
		// as set_null or pick_first in the config.
		idLookup.setNone_match_mode(rdoNoneMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.set_null);
		idLookup.setMore_match_mode(rdoMoreMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.pick_first);
		
		if (idLookup.getType() == LookupType.from_file) {
			rdoLookupFile.setSelection(true);
			pathPicker.setPath(idLookup.getFile());
			// Columns are loaded before the field is set, because a read-only combo only accepts
			// text that matches one of its items.
			refreshFileFields();
			cboFileField.setText(idLookup.getFile_lookup_field());
		} else {
			// Any type other than from_file is shown as No Lookup.
			rdoLookupNone.setSelection(true);
		}
	}

	public boolean validate() {
		// No lookup needs no further input.
		if (rdoLookupNone.getSelection()) {
			return true;
		}
		
		if (rdoLookupFile.getSelection()) {
			// The path is checked before the field, so a missing file is reported first and gets
			// the focus.
			if (Dtils.isBlank(pathPicker.getPath())) {
				setErrorMessage("Please select file to lookup Id");
				pathPicker.setFocus();
				return false;
			}
			if (Dtils.isBlank(cboFileField.getText())) {
				setErrorMessage("Please select Field to look up against selected file");
				cboFileField.setFocus();
				return false;
			}
			return true; 
		}
		
		return true;
	}

	/**
	 * Returns the config given to the constructor, or the one made there. After Cancel its lookup
	 * settings are unchanged, though syncModelToUi may have rewritten its match modes.
	 */
	public LookupConfig getIdLookup() {
		return idLookup;
	}

}
