/*
 * Form dialog that creates a new SchemaDescribeProfile or edits an existing one. The constructor
 * picks add or edit mode from whether a profile was passed. createDialogArea builds the widgets
 * and then copies the profile's values into them. On OK the input is validated, the widget values
 * are copied back into the same profile object, and the dialog closes. The caller then reads the
 * result with getProfile. On Cancel, okPressed never runs, so the profile keeps its values.
 */
package com.raldefen.renrotix.internal.schemadescribe;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SchemaDescribeProfileDialog extends RfeTitleAreaDialog {
	private Text txtName;
	private Text txtIncludeObjectNames;
	/**
	 * Add when the constructor got null, edit otherwise. It only changes the title text.
	 */
	private DialogMode mode;
	/**
	 * Never null after construction. In edit mode it is the caller's own instance, so OK changes
	 * the caller's object directly.
	 */
	private SchemaDescribeProfile profile;
	private Text txtIncludeFieldNames;
	private Text txtIncludeFieldTypes;
	private Label lblOutputOptions;
	private Button btnOutputObjects;
	private Button btnIncludeStandardFields;
	private Button btnIncludeCustomFields;
	private Button btnIncludeSystemFields;
	private Button btnIncludePackageAppsFields;
	private Button btnIncludeChildFields;
	private Button btnOutputPicklistValues;
	private Button btnOutputPvByRecordTypes;
	private Button btnOutputRecordTypes;
	private Button btnOutputValRules;
	private Label lblExportOptions;
	private Button btnExportAllFieldsInSheet;
	private Button btnExportAllPicklistValues;
	private Button btnIncludeDataObjects;
	private Button btnIncludeMetadataObjects;
	private Button btnIncludeOtherObjects;
	private Label lblSourceOptions;
	private Composite compSourceOptions;
	private Label lblSeparator;
	private Button btnOutputFields;

	public SchemaDescribeProfileDialog(Shell parentShell, SchemaDescribeProfile profile) {
		super(parentShell, SchemaDescribeProfileDialog.class.getSimpleName(), true);
		// A null argument gets a fresh profile so the rest of the dialog can always read and write
		// profile. The mode check reads the original argument, not the field.
		this.profile = profile == null ? new SchemaDescribeProfile() : profile;
		this.mode = profile == null ? DialogMode.add : DialogMode.edit;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(mode.isAdd() ? "New Schema Describe Config" : "Edit Schema Describe Config - " + profile.name);

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns: a caption on the left and its control or option group on the right in each
		// row.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "Name", null);
		
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblSourceOptions = new Label(container, SWT.NONE);
		lblSourceOptions.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblSourceOptions.setText("Source Options");
		
		compSourceOptions = new Composite(container, SWT.NONE);
		compSourceOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Three-column group. The three object checkboxes fill the first row. Each caption plus
		// text field below also fills a row because the text spans two cells.
		compSourceOptions.setLayout(new GridLayout(3, false));
		
		btnIncludeDataObjects = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeDataObjects.setText("Data Objects");
		
		btnIncludeMetadataObjects = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeMetadataObjects.setText("Metadata Objects");
		
		btnIncludeOtherObjects = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeOtherObjects.setText("Other Objects");
		
		new RfeLabel(compSourceOptions, "Object", "Enter comma separated list of objects whose details to be shown. You can use wildcard char (*) to match multiple objects.");
		
		txtIncludeObjectNames = new Text(compSourceOptions, SWT.BORDER);
		txtIncludeObjectNames.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		lblSeparator = new Label(compSourceOptions, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The separator spans all three columns, so the field checkboxes start on a fresh row.
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		
		btnIncludeStandardFields = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeStandardFields.setText("Standard Fields");
		
		btnIncludeCustomFields = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeCustomFields.setText("Custom Fields");
		
		btnIncludeSystemFields = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeSystemFields.setText("System Fields");
		
		btnIncludeChildFields = new Button(compSourceOptions, SWT.CHECK);
		btnIncludeChildFields.setText("Child Fields");
		
		btnIncludePackageAppsFields = new Button(compSourceOptions, SWT.CHECK);
		btnIncludePackageAppsFields.setText("Managed Packages Fields");
		
		// Filler cell to complete the grid row
		new Label(compSourceOptions, SWT.NONE);
		
		new RfeLabel(compSourceOptions, "Field Names", "Enter comma separated list of field names to describe. You can use wildcard char (*) to match multiple fields.");
		
		txtIncludeFieldNames = new Text(compSourceOptions, SWT.BORDER);
		// Unlike the object names field, this text does not grab extra width, so it stays at its
		// natural width inside its two cells.
		txtIncludeFieldNames.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		
		new RfeLabel(compSourceOptions, "Field Types", "Enter comma separated list of field types to describe. You can use wildcard char (*) to match multiple fields.");
		
		txtIncludeFieldTypes = new Text(compSourceOptions, SWT.BORDER);
		txtIncludeFieldTypes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		
		lblOutputOptions = new Label(container, SWT.NONE);
		lblOutputOptions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblOutputOptions.setText("Output Options");
		
		Composite compOutputOptions = new Composite(container, SWT.NONE);
		// Five columns for six checkboxes, so "Validation Rules" wraps onto a second row.
		compOutputOptions.setLayout(new GridLayout(5, false));
		
		btnOutputObjects = new Button(compOutputOptions, SWT.CHECK);
		btnOutputObjects.setText("Objects");
		
		btnOutputFields = new Button(compOutputOptions, SWT.CHECK);
		btnOutputFields.setText("Fields");
		
		btnOutputPicklistValues = new Button(compOutputOptions, SWT.CHECK);
		btnOutputPicklistValues.setText("Picklist Values");
		
		btnOutputPvByRecordTypes = new Button(compOutputOptions, SWT.CHECK);
		btnOutputPvByRecordTypes.setText("Picklist Values by Record Types");
		
		btnOutputRecordTypes = new Button(compOutputOptions, SWT.CHECK);
		btnOutputRecordTypes.setText("Record Types");
		
		btnOutputValRules = new Button(compOutputOptions, SWT.CHECK);
		btnOutputValRules.setText("Validation Rules");
		
		lblExportOptions = new Label(container, SWT.NONE);
		lblExportOptions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExportOptions.setText("Export Options");
		
		Composite compExportOptions = new Composite(container, SWT.NONE);
		// Two columns, so both export checkboxes sit on a single row.
		compExportOptions.setLayout(new GridLayout(2, false));
		
		btnExportAllFieldsInSheet = new Button(compExportOptions, SWT.CHECK);
		btnExportAllFieldsInSheet.setText("All fields in single sheet");
		
		btnExportAllPicklistValues = new Button(compExportOptions, SWT.CHECK);
		btnExportAllPicklistValues.setText("All Picklist Values in single sheet");

		// Runs after every widget exists, because it writes into all of them.
		syncModelToUI();
		
		return area;
	}

	private void syncModelToUI() {
		if (profile == null) {
			return;
		}
		
		// SWT's Text.setText rejects null, so null strings in the profile are shown as empty text.
		txtName.setText(Dtils.emptyIfNull(profile.name));
		btnIncludeDataObjects.setSelection(profile.includeDataObjects);
		btnIncludeMetadataObjects.setSelection(profile.includeMetadataObjects);
		btnIncludeOtherObjects.setSelection(profile.includeOtherObjects);
		
		txtIncludeObjectNames.setText(Dtils.emptyIfNull(profile.includeObjectNames));
		btnIncludeCustomFields.setSelection(profile.includeCustomFields);
		btnIncludeStandardFields.setSelection(profile.includeStandardFields);
		btnIncludeSystemFields.setSelection(profile.includeSystemFields);
		
		btnIncludePackageAppsFields.setSelection(profile.includePackagedAppsFields);
		btnIncludeChildFields.setSelection(profile.includeChildFields);
		txtIncludeFieldNames.setText(Dtils.emptyIfNull(profile.includeFieldNames));
		txtIncludeFieldTypes.setText(Dtils.emptyIfNull(profile.includeFieldTypes));
		
		btnOutputObjects.setSelection(profile.outputObjects);
		btnOutputFields.setSelection(profile.outputFields);
		btnOutputPicklistValues.setSelection(profile.outputPicklistValues);
		btnOutputPvByRecordTypes.setSelection(profile.outputPvByRecordTypes);
		btnOutputRecordTypes.setSelection(profile.outputRecordTypes);
		btnOutputValRules.setSelection(profile.outputValRules);
		
		btnExportAllFieldsInSheet.setSelection(profile.exportFieldsInSingleSheet);
		btnExportAllPicklistValues.setSelection(profile.exportPicklistValuesInSingleSheet);
	}

	/**
	 * Copies every widget value back into profile and overwrites all of the listed fields,
	 * including ones the user left untouched. Only okPressed calls it, after validation, so an
	 * invalid or cancelled form leaves the profile unchanged.
	 */
	private void syncUIToModel() {
		if (profile == null) {
			profile = new SchemaDescribeProfile();
		}
		
		profile.name = txtName.getText();
		
		profile.includeDataObjects = btnIncludeDataObjects.getSelection();
		profile.includeMetadataObjects = btnIncludeMetadataObjects.getSelection();
		profile.includeOtherObjects = btnIncludeOtherObjects.getSelection();
		
		profile.includeObjectNames = txtIncludeObjectNames.getText();
		profile.includeCustomFields = btnIncludeCustomFields.getSelection();
		profile.includeSystemFields = btnIncludeSystemFields.getSelection();
		profile.includeStandardFields = btnIncludeStandardFields.getSelection();
		profile.includePackagedAppsFields = btnIncludePackageAppsFields.getSelection();
		profile.includeChildFields = btnIncludeChildFields.getSelection();
		
		profile.includeFieldNames = txtIncludeFieldNames.getText();
		profile.includeFieldTypes = txtIncludeFieldTypes.getText();

		profile.outputObjects = btnOutputObjects.getSelection();
		profile.outputFields = btnOutputFields.getSelection();
		profile.outputPicklistValues = btnOutputPicklistValues.getSelection();
		profile.outputPvByRecordTypes = btnOutputPvByRecordTypes.getSelection();
		profile.outputRecordTypes = btnOutputRecordTypes.getSelection();
		profile.outputValRules = btnOutputValRules.getSelection();
		
		profile.exportFieldsInSingleSheet = btnExportAllFieldsInSheet.getSelection();
		profile.exportPicklistValuesInSingleSheet = btnExportAllPicklistValues.getSelection();
	}

	/**
	 * Only the name and the object names are required. The checks run in that order and the first
	 * failure returns false, so one problem is reported at a time.
	 */
	private boolean validate() {
		if (!Utils.validateNotBlank(this, txtName, "Please enter name")) {
			return false;
		}
		
		if (!Utils.validateNotBlank(this, txtIncludeObjectNames, "Please enter objects to be described")) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}
		
		// Validation has already passed, so the profile is modified only when it can be saved.
		syncUIToModel();
		// Fall back to object output when no primary output is selected
		if (!profile.outputFields && !profile.outputObjects && !profile.outputPicklistValues) {
			// Only Fields, Objects and Picklist Values count here. A profile with just Record
			// Types or Validation Rules checked still gets outputObjects set to true.
			profile.outputObjects = true;
		}
		
		// Runs last, so the dialog closes with OK only once the profile holds its final values.
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK runs okPressed. Cancel closes without copying the widget values into the
		// profile.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * In add mode this is the fresh profile even after Cancel, so callers check the dialog's
	 * return code before using it.
	 */
	public SchemaDescribeProfile getProfile() {
		return profile;
	}
}
