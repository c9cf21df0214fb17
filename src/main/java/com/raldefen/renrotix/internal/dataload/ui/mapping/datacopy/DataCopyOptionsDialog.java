/*
 * A modal dialog that edits a DataCopyOptions instance in place. createDialogArea builds a
 * two-column grid of labelled inputs, each followed by a help-text row, and then fills every input
 * from the options. Values go back into the same object only in okPressed, through syncUIToModel,
 * so Cancel leaves the options unchanged. getOptions returns that same instance, so the caller
 * sees the edits even if it keeps its own reference.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyOptions;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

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

public class DataCopyOptionsDialog extends RfeTitleAreaDialog {
	private Text txtUpsertField;
	/**
	 * This is the caller's instance, not a copy. It is read once when the dialog area is built and
	 * written only on OK.
	 */
	private DataCopyOptions options;
	private Button chkDisableTriggers;
	private Button chkDisableValidationRules;
	private Button chkDisableWorkflows;
	private Text txtWriteBatchSize;
	private Text txtThreads;
	private Button chkDisableDuplicateRules;
	private Button chkSaveOutputData;
	private Button chkSaveInputData;
	private Button chkDisableProcessFlows;

	public DataCopyOptionsDialog(Shell parentShell, DataCopyOptions options) {
		super(parentShell, DataCopyOptionsDialog.class.getSimpleName(), true);
		this.options = options;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Edit the Data Copy options");
		setTitle("Data Copy Options");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// The grid fills its cells left to right, two per row. Every bare `new Label(container,
		// SWT.NONE)` exists only to occupy a cell. Removing or adding one shifts every later
		// widget into the wrong column.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblSyncExternalId = new Label(container, SWT.NONE);
		lblSyncExternalId.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblSyncExternalId.setText("Default Sync Field");

		txtUpsertField = new Text(container, SWT.BORDER);
		GridData gd_txtUpsertField = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtUpsertField.widthHint = 250;
		txtUpsertField.setLayoutData(gd_txtUpsertField);
		// This placeholder text is replaced by syncModelToUI at the end of this method, so the
		// field actually shows the value from options.
		txtUpsertField.setText("Renrotix_DataCopy_Id__c");
		// This empty left cell puts the help text below the input, in the right column.
		new Label(container, SWT.NONE);

		Label lblDefaultSyncField = new Label(container, SWT.WRAP);
		lblDefaultSyncField.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblDefaultSyncField.setText(
				"Default sync field in target system used to upsert record. Source record id will be copied to this field.");

		// These two empty cells make a blank spacer row between sections.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblDisableAutoActions = new Label(container, SWT.NONE);
		lblDisableAutoActions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblDisableAutoActions.setText("Disable Auto Actions");

		Composite compAutoActions = new Composite(container, SWT.NONE);
		// There are four columns but five checkboxes, so Disable Process Flows wraps onto a second
		// row. The three empty labels after it fill that row (5 + 3 = 8 cells, two full rows).
		GridLayout gl_compAutoActions = new GridLayout(4, false);
		gl_compAutoActions.marginWidth = 0;
		gl_compAutoActions.marginHeight = 0;
		compAutoActions.setLayout(gl_compAutoActions);
		compAutoActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		chkDisableTriggers = new Button(compAutoActions, SWT.CHECK);
		chkDisableTriggers.setText("Disable Triggers");

		chkDisableValidationRules = new Button(compAutoActions, SWT.CHECK);
		chkDisableValidationRules.setText("Disable Validation Rules");

		chkDisableWorkflows = new Button(compAutoActions, SWT.CHECK);
		chkDisableWorkflows.setText("Disable Workflows");

		chkDisableDuplicateRules = new Button(compAutoActions, SWT.CHECK);
		chkDisableDuplicateRules.setText("Disable Duplicate Rules");

		chkDisableProcessFlows = new Button(compAutoActions, SWT.CHECK);
		chkDisableProcessFlows.setText("Disable Process Flows");
		new Label(compAutoActions, SWT.NONE);
		new Label(compAutoActions, SWT.NONE);
		new Label(compAutoActions, SWT.NONE);
		// This is the empty left cell for the auto-actions help row in the outer grid.
		new Label(container, SWT.NONE);

		Label lblSelectTheAppropriate = new Label(container, SWT.WRAP);
		lblSelectTheAppropriate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblSelectTheAppropriate.setText(
				"Select the appropriate auto actions to disable during the copy. Selected actions in Objects being copied over will be disabled and they will be reenabled after copy process is completed. Managed triggers cannot be disabled.");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblWriteBatchSize = new Label(container, SWT.NONE);
		lblWriteBatchSize.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblWriteBatchSize.setText("Write Batch Size");

		txtWriteBatchSize = new Text(container, SWT.BORDER);
		GridData gd_txtWriteBatchSize = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtWriteBatchSize.widthHint = 250;
		txtWriteBatchSize.setLayoutData(gd_txtWriteBatchSize);
		new Label(container, SWT.NONE);

		Label lblTheBatchSize = new Label(container, SWT.WRAP);
		lblTheBatchSize.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblTheBatchSize.setText(
				"The batch size to use while writing records to target org. This value can be overwritten at individual object level.");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblThreads = new Label(container, SWT.NONE);
		lblThreads.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblThreads.setText("Threads");

		txtThreads = new Text(container, SWT.BORDER);
		GridData gd_txtThreads = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_txtThreads.widthHint = 250;
		txtThreads.setLayoutData(gd_txtThreads);
		new Label(container, SWT.NONE);

		// Unlike the other help labels, this one has no SWT.WRAP and no layout data, so its text
		// stays on a single line.
		Label lblIndicatesNumberOf = new Label(container, SWT.NONE);
		lblIndicatesNumberOf
				.setText("Indicates number of threads that we can use to speed up the data read or write process.");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblOutputFiles = new Label(container, SWT.NONE);
		lblOutputFiles.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOutputFiles.setText("Output Files");

		Composite compOutputFiles = new Composite(container, SWT.NONE);
		// Two columns put both checkboxes side by side on one row.
		GridLayout gl_compOutputFiles = new GridLayout(2, false);
		gl_compOutputFiles.marginHeight = 0;
		gl_compOutputFiles.marginWidth = 0;
		compOutputFiles.setLayout(gl_compOutputFiles);
		compOutputFiles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		chkSaveInputData = new Button(compOutputFiles, SWT.CHECK);
		chkSaveInputData.setText("Save Input Data Files");
		
		chkSaveOutputData = new Button(compOutputFiles, SWT.CHECK);
		chkSaveOutputData.setText("Save Output Data Files");
		new Label(container, SWT.NONE);

		Label lblIfCheckedThe = new Label(container, SWT.WRAP);
		lblIfCheckedThe.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblIfCheckedThe.setText(
				"If checked, the input and/or output data records will be written to file and saved. This can be helpful to understand which records are exported from Source and written to destination. Status files are always created.");

		// This must run after every widget above exists, because it writes into each one. It also
		// requires options to be non-null.
		syncModelToUI();

		return area;
	}

	/**
	 * Copies each option into its widget. The numeric options are turned into text by string
	 * concatenation; for example, a batch size of 200 becomes "200".
	 */
	private void syncModelToUI() {
		txtUpsertField.setText(options.getUpsert_field());
		chkDisableTriggers.setSelection(options.isDisable_triggers());
		chkDisableValidationRules.setSelection(options.isDisable_validation_rules());
		chkDisableWorkflows.setSelection(options.isDisable_workflows());
		chkDisableDuplicateRules.setSelection(options.isDisable_duplicate_rules());
		chkDisableProcessFlows.setSelection(options.isDisable_process_flows());
		chkSaveInputData.setSelection(options.isSave_input_data_files());
		chkSaveOutputData.setSelection(options.isSave_output_data_files());
		txtThreads.setText(options.getThreads()+"");
		txtWriteBatchSize.setText(options.getWrite_batch_size()+"");
	}

	private void syncUIToModel() {
		// A blank or whitespace-only entry falls back to the same default name used as the
		// placeholder. Any other entry is passed through Dtils.ensureSuffix with "__c" before it
		// is stored.
		options.setUpsert_field(
				Dtils.isBlank(txtUpsertField.getText()) ? "Renrotix_DataCopy_Id__c" : Dtils.ensureSuffix(txtUpsertField.getText(), "__c"));
		options.setDisable_triggers(chkDisableTriggers.getSelection());
		options.setDisable_validation_rules(chkDisableValidationRules.getSelection());
		options.setDisable_workflows(chkDisableWorkflows.getSelection());
		options.setDisable_duplicate_rules(chkDisableDuplicateRules.getSelection());
		options.setDisable_process_flows(chkDisableProcessFlows.getSelection());
		options.setSave_input_data_files(chkSaveInputData.getSelection());
		options.setSave_output_data_files(chkSaveOutputData.getSelection());
		// The second argument to Dtils.parseInt is the value stored when the text is not a number.
		// That is 5 for threads and 200 for write batch size, so an entry like "abc" never reaches
		// the setter as raw text.
		options.setThreads(Dtils.parseInt(txtThreads.getText(),5));
		options.setWrite_batch_size(Dtils.parseInt(txtWriteBatchSize.getText(),200));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		// The widgets must be read before super.okPressed. That call closes the dialog and
		// disposes the widgets, after which getText and getSelection can no longer be called.
		syncUIToModel();
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		// The initial size is 800 by 600 pixels, wide enough for the four-column checkbox row and
		// the help text.
		return new Point(800, 600);
	}

	public DataCopyOptions getOptions() {
		return options;
	}
}
