/*
 * Dialog that collects the settings for an Excel schema report and starts generation in a
 * background job. The user picks a connection, the objects, an output path, optional subsets of
 * object and field columns, and checkboxes that include or exclude groups of fields. Changing the
 * connection rebinds the object picker. Column choices come from separate list dialogs; the
 * results are kept in fields and saved to preferences, which preselect them the next time. On
 * Generate, validate must pass; then the checkbox states and column names are copied into a
 * SchemaReportExcelOptions and passed, with the object names and path, to
 * SchemaReportExcelGenerator inside the connection's job, and the dialog closes without waiting
 * for the result.
 */
package com.raldefen.renrotix.internal.schemareport;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerInlineTextWidget;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SchemaMetadataService;
import com.raldefen.renrotix.internal.schemareport.model.SchemaReportExcelOptions;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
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

public class SchemaReportExcelDialog extends RfeTitleAreaDialog {

	/**
	 * Preference key that selectFieldColumns reads its preselection from and writes the chosen
	 * names to.
	 */
	private static final String PREF_FIELD_COLS = "schemaExcelReport.selectedObjectColumns";
	/**
	 * Preference key that selectObjectColumns reads its preselection from and writes the chosen
	 * names to.
	 */
	private static final String PREF_OBJECT_COLS = "schemaExcelReport.selectedFieldColumns";

	private Connection conn;
	private PathPicker path;
	/**
	 * Columns sent to the report. They start as every object column the metadata service offers,
	 * so a report generated without opening the column dialog includes all of them;
	 * selectObjectColumns replaces them.
	 */
	private List<Field> objectColumns = SchemaMetadataService.instance.getObjectColumns();
	/**
	 * Same as objectColumns, for field columns; selectFieldColumns replaces them.
	 */
	private List<Field> fieldColumns = SchemaMetadataService.instance.getFieldColumns();
	private ComboConns conns;
	private ObjectPickerInlineTextWidget objectPicker;
	private Button chkRefreshDetails;
	private Button chkIncludePicklistValues;
	private Button chkSingleFieldsSheet;
	private Button chkIncludeStandardFields;
	private Button chkIncludeSystemFields;
	private Button chkIncludeCustomFields;
	private Button chkIncludeNonLocalOrgFields;
	private Button chkAllPicklistValues;
	private Label lblSeparatorPicklists;
	private Label lblSeparatorRefresh;

	/**
	 * Create the dialog.
	 * 
	 * @wbp.parser.constructor
	 */
	public SchemaReportExcelDialog(final Shell parentShell, Connection conn) {
		super(parentShell, SchemaReportExcelDialog.class.getSimpleName(), true, true);
		// Initial connection for the combo and the object picker; okPressed overwrites it with the
		// connected connection chosen in the combo.
		this.conn = conn;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 400);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage(
				"Select the objects which to be included in the report, select applicable options and then click Generate. "
						+ "Once clicked, dialog will close, report will be generated in background and confirmation will be shown when complete.");
		setTitle("Schema Report (Excel)");

		final Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns: a label on the left and its widget on the right, matching each RfeLabel and
		// widget pair added below.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "Connection", "Connection whose objects to be exported");

		conns = new ComboConns(container, conn);
		// Keeps the object picker pointed at whichever connection is currently chosen, so the
		// objects offered belong to it.
		conns.setConnectionChangeCallback(conn -> handleConnectionChange());

		new RfeLabel(container, "Objects", "Select the objects whose details and fields needs to be exported.");
		objectPicker = new ObjectPickerInlineTextWidget(container, conn, new ObjectPickerOptions());
		objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new RfeLabel(container, "Save As", "Select the path where the generated report needs to be saved to.");
		// Save mode lets the user name a file that does not exist yet; the generator adds .xlsx if
		// it is missing and also accepts an existing directory.
		path = new PathPicker(container, new PathPickerOptions().setType(PathType.file).setMode(PathMode.save));
		path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new RfeLabel(container, "Options", null);
		Composite compOptions = new Composite(container, SWT.NONE);
		// Three-column grid that the controls fill row by row; the empty Labels pad short rows so
		// that each group starts in the first column.
		GridLayout gl_compOptions = new GridLayout(3, false);
		gl_compOptions.marginHeight = 0;
		gl_compOptions.marginWidth = 0;
		compOptions.setLayout(gl_compOptions);
		compOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnObjectColumns = new Button(compOptions, SWT.NONE);
		btnObjectColumns.setText("Object Columns");
		btnObjectColumns.addSelectionListener(Utils.newSelectionListener(e -> selectObjectColumns()));
		Button btnFieldColumns = new Button(compOptions, SWT.NONE);
		btnFieldColumns.setText("Field Columns");
		btnFieldColumns.addSelectionListener(Utils.newSelectionListener(e -> selectFieldColumns()));
		// Pads the first row, the two column buttons, to three cells.
		new Label(compOptions, SWT.NONE);

		chkIncludeStandardFields = new Button(compOptions, SWT.CHECK);
		chkIncludeStandardFields.setText("Include Standard Fields");
		chkIncludeStandardFields.setSelection(true);
		
		chkIncludeCustomFields = new Button(compOptions, SWT.CHECK);
		chkIncludeCustomFields.setText("Include Custom Fields");
		chkIncludeCustomFields.setSelection(true);
		
		chkIncludeSystemFields = new Button(compOptions, SWT.CHECK);
		chkIncludeSystemFields.setText("Include System Fields");
		chkIncludeSystemFields.setToolTipText("If checked, System Fields (CreatedDate, CreatedById etc.,) will be included in the report.");
		
		chkIncludeNonLocalOrgFields = new Button(compOptions, SWT.CHECK);
		chkIncludeNonLocalOrgFields.setText("Include Managed Packages Fields");
		chkIncludeNonLocalOrgFields.setToolTipText("If checked, fields from installed Managed Packages will be included in the report.");
		
		chkSingleFieldsSheet = new Button(compOptions, SWT.CHECK);
		chkSingleFieldsSheet.setText("All Fields in single Sheet");
		chkSingleFieldsSheet.setToolTipText("If checked, all Fields of all Objects will be exported in a single Excel sheet. Otherwise, new sheet will be created for each Object.");

		// Pads the row holding the managed-package and single-sheet checkboxes so the separator
		// starts on a fresh row.
		new Label(compOptions, SWT.NONE);
		
		lblSeparatorPicklists = new Label(compOptions, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorPicklists.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		chkIncludePicklistValues = new Button(compOptions, SWT.CHECK);
		chkIncludePicklistValues.setText("Include Picklist values");
		chkIncludePicklistValues.setSelection(true);

		chkAllPicklistValues = new Button(compOptions, SWT.CHECK);
		// Spans the two remaining cells so the picklist row is complete before the next separator.
		chkAllPicklistValues.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		chkAllPicklistValues.setText("All Picklist Values in single sheet");
		chkAllPicklistValues.setToolTipText("If checked, all Picklist Values of all Objects will be exported in a single Excel sheet. Otherwise, new sheet will be created for each Object.");
		
		lblSeparatorRefresh = new Label(compOptions, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorRefresh.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		chkRefreshDetails = new Button(compOptions, SWT.CHECK);
		chkRefreshDetails.setText("Refresh details from Server");
		chkRefreshDetails.setToolTipText(
				"If checked, details of selected Objects will be fetched from Server before generating report. Use this option if you think Object details might have been updated in server.");

		// Fill the last row's two remaining cells after the refresh checkbox.
		new Label(compOptions, SWT.NONE);
		new Label(compOptions, SWT.NONE);

		return area;
	}

	/**
	 * Called by the combo when its selection changes; only the object picker is rebound, while the
	 * column lists and checkboxes stay as they are.
	 */
	private void handleConnectionChange() {
		objectPicker.setConnection(conns.getConnection());
	}

	private void selectObjectColumns() {
		ListSelectionOptions<Field> options = new ListSelectionOptions<Field>();
		options.setAvailableItems(Dtils.listOf(SchemaMetadataService.instance.getObjectColumns()));
		options.setEmptyIsOk(true);
		// Names saved by an earlier selection; only available columns whose names appear here are
		// preselected, so a saved name that no longer exists is ignored.
		List<String> selectedCols = Preferences.getList(PREF_OBJECT_COLS);
		options.setSelectedItems(options.getAvailableItems().stream().filter(item -> selectedCols.contains(item.getName()))
				.collect(Collectors.toList()));

		ListSelectionDialog2<Field> dialog = new ListSelectionDialog2<Field>(Utils.getMainShell(), "Object Columns",
				"Select list of columns to includes for each of Object. If none are selected then all columns are included.",
				options);
		// Cancel leaves the current columns and the saved preference untouched.
		if (!Utils.isOk(dialog.open()))
			return;
		
		objectColumns = dialog.getSelection();
		// An empty selection means all columns, as the dialog message says, so the full available
		// list is stored instead. For example, with none of 10 columns checked, objectColumns
		// becomes all 10 and all 10 names are saved.
		if (objectColumns.isEmpty()) {
			objectColumns = options.getAvailableItems();
		}

		Preferences.setList(PREF_OBJECT_COLS, objectColumns.stream().map(item -> item.getName()).collect(Collectors.toList()));
	}

	/**
	 * Same flow as selectObjectColumns, using the field column list and PREF_FIELD_COLS.
	 */
	private void selectFieldColumns() {
		ListSelectionOptions<Field> options = new ListSelectionOptions<Field>();
		options.setAvailableItems(SchemaMetadataService.instance.getFieldColumns());
		options.setEmptyIsOk(true);
		List<String> selectedCols = Preferences.getList(PREF_FIELD_COLS);
		options.setSelectedItems(options.getAvailableItems().stream().filter(item -> selectedCols.contains(item.getName()))
				.collect(Collectors.toList()));

		ListSelectionDialog2<Field> dialog = new ListSelectionDialog2<Field>(Utils.getMainShell(), "Field Columns", "Select list of columns to includes for each of Field. If none are selected then all columns are included.",
				options);
		if (!Utils.isOk(dialog.open()))
			return;
		
		fieldColumns = dialog.getSelection();
		// Empty again means all, so the report always receives a non-empty column list from this
		// path.
		if (fieldColumns.isEmpty()) {
			fieldColumns = options.getAvailableItems();
		}

		Preferences.setList(PREF_FIELD_COLS, fieldColumns.stream().map(item -> item.getName()).collect(Collectors.toList()));
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is relabelled Generate and made the default button, so it leads to okPressed.
		createButton(parent, IDialogConstants.OK_ID, "Generate", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Starts the report generation in a background job and closes the dialog.
	 */
	@Override
	protected void okPressed() {
		// On failure validate has already set the error message; returning here keeps the dialog
		// open so the user can correct the input.
		if (!validate()) {
			return;
		}

		SchemaReportExcelOptions options = new SchemaReportExcelOptions();
		options.setSingleFieldsSheet(chkSingleFieldsSheet.getSelection());
		options.setIncludePicklistValues(chkIncludePicklistValues.getSelection());
		options.setSinglePicklistValuesSheet(chkAllPicklistValues.getSelection());
		options.setRefreshDetails(chkRefreshDetails.getSelection());
		// Only column names are passed on; the generator matches them by name against the
		// service's own column definitions.
		options.setFieldColumns(Dtils.mapValues(fieldColumns, fld -> fld.getName()));
		options.setObjectColumns(Dtils.mapValues(objectColumns, fld -> fld.getName()));
		options.setIncludeCustomFields(chkIncludeCustomFields.getSelection());
		options.setIncludeNonLocalOrgFields(chkIncludeNonLocalOrgFields.getSelection());
		options.setIncludeStandardFields(chkIncludeStandardFields.getSelection());
		options.setIncludeSystemFields(chkIncludeSystemFields.getSelection());

		// Widget values are read here, before the job is scheduled and before super.okPressed
		// closes the dialog, so the background work does not touch widgets.
		List<String> sobjects = objectPicker.getObjectNames();
		String file = path.getPath();
		// Uses the connection selected in the combo, in its connected form, rather than the one
		// the dialog was opened with.
		conn = conns.getConnectedConnection();
		conn.runInJob("Generating Excel Schema Report...", (monitor) -> {
			// UNKNOWN gives an indeterminate progress bar, because the number of steps is not known
			// up front.
			monitor.beginTask("", IProgressMonitor.UNKNOWN);
			try {
				File outputFile = SchemaReportExcelGenerator.instance.generate(conn, sobjects, file, options, monitor);
				// A null result means the monitor was already cancelled when generation started,
				// so no confirmation is shown.
				if(outputFile != null)
					ActionsManager.instance.showFileGeneratedDialog(outputFile, "Schema Report Excel Generated", "Schema Report Excel generation completed. Output file is available at " + outputFile.getAbsolutePath());
			} catch(Exception e) {
				// Failures are reported through Utils.handleException with the exception's message
				// appended, instead of being thrown out of the job.
				Utils.handleException("Error generating Schema Report Excel. " + e.getMessage(), e);
			}
		});
		// Closes the dialog right after scheduling, without waiting for the report.
		super.okPressed();
	}

	/*
	 * Checks that at least one object and an output path are selected; shows an
	 * error message otherwise.
	 */
	private boolean validate() {
		if(objectPicker.getObjectNames().isEmpty()) {
			setErrorMessage("Please select one or more Objects and try again");
			return false;
		}
		// Only blankness is checked; a path whose directories do not exist yet is accepted,
		// because the generator creates missing parent directories.
		if (Dtils.isBlank(path.getPath())) {
			setErrorMessage("Please select the Excel file to save the report as");
			return false;
		}

		return true;
	}

}
