/*
 * Lays out a two-column form of Salesforce read options and moves values between that form and a
 * properties object under fixed keys: read_api_type, read_batch_size, include_deleted_records and
 * bulk_api_pk_chunking_enabled. When the load type supports export by values, it adds a nested
 * section for an input CSV file, a per-query value limit and a quoting flag. The constructor
 * builds every control and then calls syncModelToUI. syncUIToModel is only called by the owner.
 * Both sync methods check isSupportsExportByValues again, because the fields for the values
 * section stay null when that section is not built.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.renrotix.internal.common.widgets.Line;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.dataload.ui.ApiTypeCombo;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SfdcExportOptionsWidget extends RfeMarginComposite {

	/**
	 * Used in two places: as the fallback batch size and as the bound passed when reading the
	 * stored size, so the form shows at most this value.
	 */
	private static final int SFDC_MAX_BATCH_READ_BATCH_SIZE = 2000;

	private ApiTypeCombo apiTypeCombo;
	private Button chkBulkApiPkChunking;
	private Button chkQueryAll;
	private Text txtReadBatchSize;
	private PropertiesBase<?> props;
	/**
	 * pathPicker, txtMaxValues and chkQuoteValues are created only when the load type supports
	 * export by values; otherwise they stay null.
	 */
	private PathPicker pathPicker;
	private RfeText txtMaxValues;
	private Button chkQuoteValues;
	private DataloadType dataloadType;

	public SfdcExportOptionsWidget(Composite parent, DataloadType dataloadType, PropertiesBase<?> props) {
		super(parent);

		this.dataloadType = dataloadType;
		this.props = props;

		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "API Type", //$NON-NLS-1$
				"The API type to use while reading records from Salesforce");
		apiTypeCombo = new ApiTypeCombo(container, null);
		GridData gd_apiTypeCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_apiTypeCombo.widthHint = 100;
		apiTypeCombo.setLayoutData(gd_apiTypeCombo);

		new RfeLabel(container, "Batch Size", //$NON-NLS-1$
				"Number of records to read per batch. Depends on the API. Salesforce may or may not honor this value.");
		txtReadBatchSize = new Text(container, SWT.BORDER);
		GridData gd_txtBatchSize = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_txtBatchSize.widthHint = 100;
		txtReadBatchSize.setLayoutData(gd_txtBatchSize);

		// include deleted records
		new RfeLabel(container, "Include Deleted Records", //$NON-NLS-1$
				"If checked, then deleted records will be included in records.");
		chkQueryAll = new Button(container, SWT.CHECK);

		// bulk api pk chunking
		RfeLabel lblBulkApiPk = new RfeLabel(container, "Bulk API: Enable PK Chunking", //$NON-NLS-1$
				"[Bulk API Only] If checked, PK chunking will be enabled while reading records using Bulk API. "
						+ "This is helpful if you have massive number of records to be exported.");
		// Double-clicking the label toggles the checkbox. The lambda reads chkBulkApiPkChunking
		// when the click happens, not now, so it works even though the checkbox is created on the
		// next line.
		lblBulkApiPk.addMouseListener( Utils.mouseDoubleClick( event-> chkBulkApiPkChunking.setSelection(!chkBulkApiPkChunking.getSelection())));
		chkBulkApiPkChunking = new Button(container, SWT.CHECK);

		// The values section is a nested two-column composite. It spans the second column and
		// starts with a separator line.
		if(dataloadType.isSupportsExportByValues()) {
			new RfeLabel(container, "Input Values", "Configure the Input Values to Soql query");
			Composite compInput = new RfeFillingComposite(container, SWT.NONE, 2);
			compInput.setLayoutData( Utils.newGridDataFillingHorizontal());

			new Line(compInput, 2);
			new RfeLabel(compInput, "Input Values File", "Input file that must be used replace the placeholders while querying records");
			pathPicker = new PathPicker(compInput, new PathPickerOptions().setExtension("csv").setMode(PathMode.open).setType(PathType.file));
			pathPicker.setLayoutData( Utils.newGridDataFillingHorizontal());
			
			new RfeLabel(compInput, "Max Input Values Per Query", "Specify max number values to be substituted per query execution. If blank, maximum possible values which results in 20k or less Soql chars will be substituted. If value is more than 1, then values from multiple records would be concatenated as comma separated values and fed into query");
			txtMaxValues = new RfeText(compInput).setWidth(150);
			
			new RfeLabel(compInput, "Single Quote Input Values", "Specify whether to enclose each value with single quote or not. If you are using numbers or date/datetime inputs, this flag must be off");
			chkQuoteValues = new Button(compInput, SWT.CHECK);
		}

		// Must run last, because it writes into every control built above.
		syncModelToUI();
	}

	public void syncModelToUI() {
		// Falls back to the batch API type name when no API type is stored, so the combo never
		// starts empty.
		String apiType = Dtils.firstNotBlank(props.getString("read_api_type"), SfdcApiType.batch.toString());
		apiTypeCombo.setText(apiType);
		chkQueryAll.setSelection(props.getBoolean("include_deleted_records"));
		chkBulkApiPkChunking.setSelection(props.getBoolean("bulk_api_pk_chunking_enabled"));
		// The arguments are the constant, then 1, then the constant again. A missing stored value
		// therefore shows as 2000, and a stored value is read against the range 1 to 2000.
		txtReadBatchSize.setText(props.getInt("read_batch_size", SFDC_MAX_BATCH_READ_BATCH_SIZE, 1, SFDC_MAX_BATCH_READ_BATCH_SIZE) + "");

		// Uses the same condition as the constructor. This guard is what keeps the null
		// values-section fields from being used.
		if(dataloadType.isSupportsExportByValues()) {
			pathPicker.setPath(props.getString("values_input_file"));
			txtMaxValues.setText(Dtils.emptyIfNull(props.getString("values_per_query")));
			// Quoting defaults to on when the key has never been stored.
			chkQuoteValues.setSelection(props.getBoolean("values_quoted", true));
		} 

	}

	public void syncUIToModel() {
		// The combo text is stored as typed, without checking that it names a known API type.
		props.setString("read_api_type", apiTypeCombo.getText());
		props.setBoolean("include_deleted_records", chkQueryAll.getSelection());
		props.setBoolean("bulk_api_pk_chunking_enabled", chkBulkApiPkChunking.getSelection());
		// The constant is passed as the parse fallback, so text that does not yield a number is
		// meant to store 2000. No range is applied on the way back.
		props.setInt("read_batch_size", Dtils.parseInt(txtReadBatchSize.getText(), SFDC_MAX_BATCH_READ_BATCH_SIZE));

		if(dataloadType.isSupportsExportByValues()) {
			props.setString("values_input_file", pathPicker.getPath());
			// An empty box is stored as null, which the label describes as "use as many values as
			// fit in about 20k SOQL characters." syncModelToUI turns null back into an empty
			// string.
			props.setString("values_per_query",  Dtils.nullIfEmpty( txtMaxValues.getText()));
			props.setBoolean("values_quoted",  chkQuoteValues.getSelection());
		} 

	}

}
