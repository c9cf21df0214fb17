/*
 * Builds the import-options panel of a Salesforce data-load step and copies its values between the
 * controls and a shared `PropertiesBase` map. The constructor lays out labelled controls in a
 * two-column grid and then calls `syncModelToUI` to fill them from the stored properties. The
 * enclosing editor is expected to call `validate` before `syncUIToModel`, which writes the
 * controls back under the same keys. The assignment-rule picker and the attachment-folder picker
 * receive the same properties and read and write their own parts of them.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.GlobalPathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.GlobalPathPickerWidget;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.dataload.ui.ApiTypeCombo;
import com.raldefen.renrotix.internal.dataload.ui.BulkApiModeCombo;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SfdcImportOptionsWidget extends RfeMarginComposite {

	/**
	 * Upper bound that is passed to `props.getInt` when reading the thread count for the batch
	 * API, and is quoted in the threads tooltip.
	 */
	private static final int SFDC_MAX_BATCH_WRITE_THREADS = 100;
	/**
	 * Batch-API batch size. It is the default and the upper bound when reading, the fallback when
	 * the field cannot be parsed, and the value the API-type listener puts in for any type other
	 * than "bulk".
	 */
	private static final int SFDC_MAX_BATCH_WRITE_BATCH_SIZE = 200;
	/**
	 * Bulk-API batch size. It is used as the default and upper bound for non-batch types, and is
	 * written into the field whenever the combo text becomes "bulk".
	 */
	private static final int SFDC_MAX_BULK_WRITE_BATCH_SIZE = 10000;
	private ApiTypeCombo apiTypeCombo;
	private Text txtBatchSize;
	private BulkApiModeCombo bulkApiMode;
	private Button chkProcessNullValues;
	private Button chkWriteIdBackToFile;
	private Button chkIgnoreProcessedRecords;
	private AssignmentRulePicker assignmentRulePicker;
	/**
	 * Property map shared with the assignment-rule picker and read and written by the attachment
	 * picker; every control reads from and writes back to it.
	 */
	private PropertiesBase<?> props;
	private Text txtThreads;
	private GlobalPathPickerWidget attachmentFolder;
	
	public SfdcImportOptionsWidget(Composite parent, Connection conn, PropertiesBase<?> props) {
		super(parent);
		this.props = props;
		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		new RfeLabel(container, "API Type", "Salesforce API type to use while saving records in Salesforce. Depending on the selection dataloader will use Batch or Bulk API.");
		apiTypeCombo = new ApiTypeCombo(container, null);
		// Resets the batch size to that API's maximum on each API-type change: "bulk" gives 10000,
		// any other text gives 200. The listener reads `txtBatchSize` at event time, so it depends
		// on that field being created below before any change event arrives.
		apiTypeCombo.addModifyListener(e-> {
			if (apiTypeCombo.getText().equals("bulk")) {
				txtBatchSize.setText("" + SFDC_MAX_BULK_WRITE_BATCH_SIZE);
			} else {
				txtBatchSize.setText("" + SFDC_MAX_BATCH_WRITE_BATCH_SIZE);
			}
		});
		
		new RfeLabel(container, "Write Batch Size", "Batch size to use while saving records. This is applicable only if API Type is 'Batch'. If you leave it blank, default batch size (" + SFDC_MAX_BATCH_WRITE_BATCH_SIZE + ") will be used.");
		txtBatchSize = new Text(container, SWT.BORDER);
		GridData gd_txtBatchSize = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_txtBatchSize.widthHint = 100;
		txtBatchSize.setLayoutData(gd_txtBatchSize);
		
		new RfeLabel(container, "Write Threads", "Number of threads to use to import data into Salesforce. Should be between 1 and " + SFDC_MAX_BATCH_WRITE_THREADS + ". Threads * Batch Size indicates the number of records Renrotix will try to import at a time. This is applicable only if API Type is 'Batch'. If you leave it blank, default threads (1) will be used.");
		txtThreads = new Text(container, SWT.BORDER);
		GridData gd_txtThreads = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_txtThreads.widthHint = 100;
		txtThreads.setLayoutData(gd_txtThreads);
		
		RfeLabel lblProcessNullValues = new RfeLabel(container, "Process Null Values", "If checked, empty values in the input file will be saved to Salesforce. If unchecked, only non-blank values will be saved.");
		// double-clicking the label toggles the checkbox
		lblProcessNullValues.addMouseListener(Utils.mouseDoubleClick(event -> chkProcessNullValues.setSelection(!chkProcessNullValues.getSelection())));
		chkProcessNullValues = new Button(container, SWT.CHECK);
				
		new RfeLabel(container, "Bulk API Mode", "Bulk API Processing mode. If parallel, various records may be inserted in parallel.");
		bulkApiMode = new BulkApiModeCombo(container, null);
		
		new RfeLabel(container, "Write results to Input Source", "If checked, record processing results (including id for insert) will be written to input file.");
		chkWriteIdBackToFile = new Button(container, SWT.CHECK);
		
		new RfeLabel(container, "Ignore processed Records", "If checked, input records which are already processed will be ignored. "
				+ "For insert, if id is populated. For update, if renrotix_status != updated. "
				+ "For upsert, if renrotix_status != upserted. For delete, if renrotix_status != deleted. "
				+ "This allows you to re-process only errored or non-processed records.");
		chkIgnoreProcessedRecords = new Button(container, SWT.CHECK);
		
		new RfeLabel(container, "Assignment Rule", "Batch API Only: Select the required Assignment Rule options");
		assignmentRulePicker = new AssignmentRulePicker(container, conn, props);
		
		new RfeLabel(container, "Attachments Import Details", "If you are importing any binary content, then specify the base folder of those attachments. "
				+ "Specified location below will be prefixed to the file name specified in the input file. If it is blank and any binary fields are mapped, then it is assumed to be File System folder of input file.");
		// Restricted to folders, because the chosen location is prefixed to the file names given
		// in the input file.
		attachmentFolder = new GlobalPathPickerWidget(container, new GlobalPathPickerOptions().setPathType(PathType.folder));
		
		// Runs last because it writes into every control built above.
		syncModelToUI();
	}
	
	private void syncModelToUI() {
		// A blank or missing type falls back to "batch", so the batch branch below is taken for
		// new steps.
		String apiType = Dtils.firstNotBlank(props.getString("write_api_type"), SfdcApiType.batch.toString());
		// The batch size is written after the combo text is set, so the stored value replaces
		// whatever the API-type listener put in the field.
		apiTypeCombo.setText(apiType);
		if (apiType.equalsIgnoreCase(SfdcApiType.batch.toString())) {
			// For batch, the batch size is read with default 200 and bounds 1 and 200, and the
			// threads with default 1 and bounds 1 and 100.
			txtBatchSize.setText("" + props.getInt("write_batch_size", SFDC_MAX_BATCH_WRITE_BATCH_SIZE, 1, SFDC_MAX_BATCH_WRITE_BATCH_SIZE));
			txtThreads.setText("" + props.getInt("write_threads", 1, 1, SFDC_MAX_BATCH_WRITE_THREADS));
		} else {
			txtBatchSize.setText("" + props.getInt("write_batch_size", SFDC_MAX_BULK_WRITE_BATCH_SIZE, 1, SFDC_MAX_BULK_WRITE_BATCH_SIZE));
			txtThreads.setText("");
		}
		bulkApiMode.setText(props.getString("bulk_api_processing_mode"));
		chkProcessNullValues.setSelection(props.getBoolean("process_null_values", true));
		chkWriteIdBackToFile.setSelection(props.getBoolean("write_idstatus_to_input_source", true));
		chkIgnoreProcessedRecords.setSelection(props.getBoolean("ignore_processed_records", true));
		attachmentFolder.syncFromSfdcProps(props);
		assignmentRulePicker.syncModelToUI();
	}

	/**
	 * Stops at the first failing check and returns false, so at most one error from these checks
	 * reaches the consumer per call.
	 */
	public boolean validate(Consumer<Message> consumer) {
		if (!assignmentRulePicker.validate(consumer)) {
			return false;
		}
		
		// Skipping processed records relies on the results written back into the input file.
		// Unchecked write-back combined with checked ignore is therefore rejected.
		if (!chkWriteIdBackToFile.getSelection() && chkIgnoreProcessedRecords.getSelection()) {
			consumer.accept(Message.error("To be able to ignore processed records, we need to write results back into input file. So either select 'Write results to Input Source' or uncheck 'Ignore processed Records'"));
			return false;
		}
		
		if (!attachmentFolder.validate(consumer)) {
			return false;
		}
		
		return true;
	}
	
	public void syncUIToModel() {
		props.setString("write_api_type", apiTypeCombo.getText());
		props.setString("bulk_api_processing_mode", bulkApiMode.getText());
		props.setBoolean("process_null_values", chkProcessNullValues.getSelection());
		// A blank or unparsable batch size is stored as 200, even when the API type is bulk.
		props.setInt("write_batch_size", Dtils.parseInt(txtBatchSize.getText(), SFDC_MAX_BATCH_WRITE_BATCH_SIZE));
		// When threads were left blank (always the case after loading a bulk step), 1 is stored.
		props.setInt("write_threads", Dtils.parseInt(txtThreads.getText(), 1));
		props.setBoolean("write_idstatus_to_input_source", chkWriteIdBackToFile.getSelection());
		props.setBoolean("ignore_processed_records", chkIgnoreProcessedRecords.getSelection());
		attachmentFolder.syncToSfdcProps(props);
		assignmentRulePicker.syncUIToModel();
	}
}
