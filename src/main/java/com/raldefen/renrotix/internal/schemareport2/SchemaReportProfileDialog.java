/*
 * Edits one schema report profile in a titled dialog: a name, whether to include objects and
 * fields with a column picker for each, which field categories to include, and whether to include
 * picklist values. After the widgets are built, syncModelToUI copies the profile into them and
 * turns its saved column names into Field objects held in objectColumns and fieldColumns. The
 * column pickers replace those two lists while the dialog is open. On OK the name must be
 * non-blank, and only then does syncUIToModel write everything back into the same profile instance
 * that getProfile returns, so Cancel leaves the profile untouched.
 */
package com.raldefen.renrotix.internal.schemareport2;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.connection.model.SchemaMetadataService;
import com.raldefen.renrotix.internal.schemareport2.model.SchemaReportProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class SchemaReportProfileDialog extends RfeTitleAreaDialog {
	/**
	 * Starts as every object column the metadata service offers, but syncModelToUI replaces it
	 * with the profile's saved columns once the dialog area is built.
	 */
	private List<Field> objectColumns = SchemaMetadataService.instance.getObjectColumns();
	/**
	 * Same lifecycle as objectColumns, for field columns.
	 */
	private List<Field> fieldColumns = SchemaMetadataService.instance.getFieldColumns();
	private Button chkIncludePicklistValues;
	private Button chkIncludeStandardFields;
	private Button chkIncludeSystemFields;
	private Button chkIncludeCustomFields;
	private Button chkIncludePackagedAppsFields;
	private Text txtName;
	private Button chkIncludeOrgLocal;
	private Button chkIncludeFields;
	private Composite compPicklistValues;
	/**
	 * The profile being edited. OK writes into this instance, so a caller that passed an existing
	 * profile sees it changed in place.
	 */
	private SchemaReportProfile profile;
	private Button chkIncludeObjects;
	private Label lblSeparatorFields;
	
	/**
	 * A null profile is replaced by a new SchemaReportProfile, so the sync methods never see null.
	 */
	public SchemaReportProfileDialog(Shell parentShell, SchemaReportProfile profile) {
		super(parentShell, SchemaReportProfileDialog.class.getSimpleName(), true, true);
		this.profile = profile;
		if (profile == null) {
			this.profile = new SchemaReportProfile();
		}
	}	

	/**
	 * Fixed starting size of 800 by 400.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800,400);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Schema Report Profile");
		setMessage("Set the Profile name and options");
		
		Composite area = (Composite)super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");
		
		this.txtName = new Text(container, SWT.BORDER);
		GridData gd_txtName = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtName.widthHint = 599;
		this.txtName.setLayoutData(gd_txtName);
		// Fills the left cell so the separator below lands in the right column.
		new Label(container, SWT.NONE);
		
		Label lblSeparatorObjects = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorObjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblObject = new Label(container, SWT.NONE);
		lblObject.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblObject.setText("Objects");
		
		Composite compObjects = new Composite(container, SWT.NONE);
		GridLayout glObjects = new GridLayout(2, false);
		glObjects.marginHeight = 0;
		glObjects.marginWidth = 0;
		compObjects.setLayout(glObjects);
		compObjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		chkIncludeObjects = new Button(compObjects, SWT.CHECK);
		chkIncludeObjects.setText("Include Objects");
		// These default selections are overwritten by syncModelToUI at the end of this method.
		chkIncludeObjects.setSelection(true);
		
		Button btnObjectColumns = new Button(compObjects, SWT.NONE);
		btnObjectColumns.setText("Object Columns");
		btnObjectColumns.addSelectionListener(Utils.newSelectionListener(e -> selectObjectColumns()));
		new Label(container, SWT.NONE);
		
		this.lblSeparatorFields = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblFields = new Label(container, SWT.NONE);
		lblFields.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFields.setText("Fields");
		
		Composite compFields = new Composite(container, SWT.NONE);
		// Three columns: row one holds the Include Fields box, the Field Columns button and a
		// filler. The five category checkboxes then flow three per row.
		GridLayout gl_compFields = new GridLayout(3, false);
		gl_compFields.marginHeight = 0;
		gl_compFields.marginWidth = 0;
		compFields.setLayout(gl_compFields);
		compFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		chkIncludeFields = new Button(compFields, SWT.CHECK);
		chkIncludeFields.setText("Include Fields");
		chkIncludeFields.setSelection(true);
		
		Button btnFieldColumns = new Button(compFields, SWT.NONE);
		btnFieldColumns.setText("Field Columns");
		btnFieldColumns.addSelectionListener(Utils.newSelectionListener(e -> selectFieldColumns()));
		new Label(compFields, SWT.NONE);
		
		this.chkIncludeStandardFields = new Button(compFields, SWT.CHECK);
		this.chkIncludeStandardFields.setText("Include Standard Fields");
		this.chkIncludeStandardFields.setSelection(true);
		
		chkIncludeCustomFields = new Button(compFields, SWT.CHECK);
		chkIncludeCustomFields.setText("Include Custom Fields");
		chkIncludeCustomFields.setSelection(true);
		
		chkIncludeSystemFields = new Button(compFields, SWT.CHECK);
		chkIncludeSystemFields.setText("Include System Fields");
		chkIncludeSystemFields.setToolTipText("If checked, System Fields (CreatedDate, CreatedById etc.,) will be included in the report.");
		
		chkIncludeOrgLocal = new Button(compFields, SWT.CHECK);
		chkIncludeOrgLocal.setToolTipText("If checked, fields from installed Managed Packages will be included in the report.");
		chkIncludeOrgLocal.setText("Include Org Local Fields");
		
		chkIncludePackagedAppsFields = new Button(compFields, SWT.CHECK);
		chkIncludePackagedAppsFields.setText("Include Managed Packages Fields");
		chkIncludePackagedAppsFields.setToolTipText("If checked, fields from installed Managed Packages will be included in the report.");
		// This filler completes the row with Org Local and Managed Packages. The next three make
		// an empty spacer row in the three-column grid.
		new Label(compFields, SWT.NONE);
		new Label(compFields, SWT.NONE);
		new Label(compFields, SWT.NONE);
		new Label(compFields, SWT.NONE);
		// Fills the left cell of the picklist separator row in the outer grid.
		new Label(container, SWT.NONE);
		
		Label lblSeparatorPicklists = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorPicklists.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPicklistValues = new Label(container, SWT.NONE);
		lblPicklistValues.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPicklistValues.setText("Picklist Values");
		
		compPicklistValues = new Composite(container, SWT.NONE);
		compPicklistValues.setLayout(new GridLayout(1, false));
		compPicklistValues.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		chkIncludePicklistValues = new Button(compPicklistValues, SWT.CHECK);
		chkIncludePicklistValues.setText("Include Picklist values");
		chkIncludePicklistValues.setSelection(true);
		
		// Must run after every widget exists, because it writes the text box and all checkboxes.
		syncModelToUI();
		
		return area;
	}	
	
	/**
	 * Opens a picker with all object columns available and the current ones preselected. On OK the
	 * selection replaces objectColumns. For example, if the user clears every box and presses OK,
	 * objectColumns becomes all available columns, so all their names are saved rather than an
	 * empty list.
	 */
	private void selectObjectColumns() {
		ListSelectionOptions<Field> options = new ListSelectionOptions<>();
		options.setAvailableItems(Dtils.listOf(SchemaMetadataService.instance.getObjectColumns()));
		options.setEmptyIsOk(true);
		// Preselection matches by column name.
		List<String> selectedCols = objectColumns.stream().map(Field::getName).collect(Collectors.toList());
		// selectedCols holds the current column names, so the selection dialog opens with them preselected.
		options.setSelectedItems(options.getAvailableItems().stream().filter(item -> selectedCols.contains(item.getName())).collect(Collectors.toList()));
		ListSelectionDialog2<Field> dialog = new ListSelectionDialog2<>(Utils.getMainShell(), "Object Columns", 
				"Select list of columns to includes for each of Object. If none are selected then all columns are included.", options);
		// On Cancel the previous column list is kept.
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		this.objectColumns = dialog.getSelection();
		// An empty selection means all columns
		if (this.objectColumns.isEmpty()) {
			this.objectColumns = options.getAvailableItems();
		}
	}

	/**
	 * Same flow as selectObjectColumns, but over the field columns, and it stores into
	 * fieldColumns.
	 */
	private void selectFieldColumns() {
		ListSelectionOptions<Field> options = new ListSelectionOptions<>();
		options.setAvailableItems(SchemaMetadataService.instance.getFieldColumns());
		options.setEmptyIsOk(true);
		List<String> selectedCols = fieldColumns.stream().map(Field::getName).collect(Collectors.toList());
		options.setSelectedItems(options.getAvailableItems().stream().filter(item -> selectedCols.contains(item.getName())).collect(Collectors.toList()));
		ListSelectionDialog2<Field> dialog = new ListSelectionDialog2<>(Utils.getMainShell(), "Field Columns", 
				"Select list of columns to includes for each of Field. If none are selected then all columns are included.", options);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		this.fieldColumns = dialog.getSelection();
		// An empty selection means all columns
		if (this.fieldColumns.isEmpty()) {
			this.fieldColumns = options.getAvailableItems();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * Copies the widgets into the existing profile. Column lists are stored as column names, not
	 * Field objects.
	 */
	private void syncUIToModel() {
		profile.name = txtName.getText();
		
		profile.includeObjects = chkIncludeObjects.getSelection();
		profile.objectColumns = Dtils.mapValues(objectColumns, fld -> fld.getName());

		profile.includeFields = chkIncludeFields.getSelection();
		profile.fieldColumns = Dtils.mapValues(fieldColumns, fld -> fld.getName());
		
		profile.systemFields = chkIncludeSystemFields.getSelection();
		profile.standardFields = chkIncludeStandardFields.getSelection();
		profile.customFields = chkIncludeCustomFields.getSelection();
		profile.orgLocalFields = chkIncludeOrgLocal.getSelection();
		profile.packagedAppsFields = chkIncludePackagedAppsFields.getSelection();
		profile.includePicklistValues = chkIncludePicklistValues.getSelection();
	}
	
	/**
	 * Fills the widgets from the profile, showing a null name as an empty text box. The profile's
	 * objectColumns and fieldColumns must be non-null, because both are streamed.
	 */
	private void syncModelToUI() {
		txtName.setText(Dtils.emptyIfNull(profile.name));
		
		chkIncludeObjects.setSelection(profile.includeObjects);
		// Keys are lower-cased so saved names match regardless of case. Collectors.toMap throws
		// IllegalStateException if two columns differ only in case, and a saved name with no match
		// is dropped.
		Map<String, Field> objectColsMap = SchemaMetadataService.instance.getObjectColumns().stream().collect(Collectors.toMap(col -> col.getName().toLowerCase(), col -> col));
		// For example, with saved names ["label", "Missing"] and a service column "Label",
		// objectColumns becomes [Label]. An empty saved list gives an empty objectColumns.
		objectColumns = profile.objectColumns.stream().map(col -> objectColsMap.get(col.toLowerCase())).filter(col -> col != null).collect(Collectors.toList());

		chkIncludeFields.setSelection(profile.includeFields);
		Map<String, Field> fieldColsMap = SchemaMetadataService.instance.getFieldColumns().stream().collect(Collectors.toMap(col -> col.getName().toLowerCase(), col -> col));
		fieldColumns = profile.fieldColumns.stream().map(col -> fieldColsMap.get(col.toLowerCase())).filter(col -> col != null).collect(Collectors.toList());
		
		chkIncludeStandardFields.setSelection(profile.standardFields);
		chkIncludeCustomFields.setSelection(profile.customFields);
		chkIncludeSystemFields.setSelection(profile.systemFields);
		chkIncludeOrgLocal.setSelection(profile.orgLocalFields);
		chkIncludePackagedAppsFields.setSelection(profile.packagedAppsFields);
		
		chkIncludePicklistValues.setSelection(profile.includePicklistValues);
	}

	/**
	 * A failed validation keeps the dialog open with its error shown. The profile is changed only
	 * after validation passes and before the dialog closes.
	 */
	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}
		syncUIToModel();
		super.okPressed();
	}	
	
	/**
	 * Only the name is checked: a blank name shows an error and moves focus to the name box.
	 */
	private boolean validate() {
		if (Dtils.isBlank(txtName.getText())) {
			setErrorMessage("Please enter a name");
			txtName.setFocus();
			return false;
		}
		return true;
	}

	/**
	 * Either the instance given to the constructor or the one created there for a null argument.
	 */
	public SchemaReportProfile getProfile() {
		return profile;
	}
}
