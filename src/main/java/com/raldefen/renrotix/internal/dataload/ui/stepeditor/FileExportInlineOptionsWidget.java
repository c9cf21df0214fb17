/*
 * Edits file-export settings stored as named entries in a shared PropertiesBase. The settings are
 * file format, a delimiter, splitting into several files, Excel sheet options, and a button that
 * opens the attachment options dialog. The constructor loads the properties into the controls, and
 * the syncUiToModel override writes them back under the same keys. Choosing a format other than
 * txt clears and disables the delimiter.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.Line;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FileExportInlineOptionsWidget extends InlinePropertiesEditor {

	private Button chkSplitFile;
	private Text txtMaxRecordsPerSplit;
	private Text txtSheetName;
	private Button chkExcelTrimValues;
	private KeyValueCombo2 cboFormat;
	private Text txtDelimiter;

	public FileExportInlineOptionsWidget(Composite parent, PropertiesBase<?> props, Runnable changeListener,
			Consumer<Message> errorHandler) {
		super(parent, props, changeListener, errorHandler);

		this.props = props;

		// Two columns per row: a label on the left and a filling composite on the right.
		setLayout(new GridLayout(2, false));

		new RfeLabel(this, "File Format",
				"Format of the file. If selected file names extension doesn't match selected format's extension, then it will be appended.");
		Composite compFileOptions = new RfeFillingComposite(this, SWT.NONE, 3);
		compFileOptions.setLayoutData(Utils.newGridDataFillingHorizontal());

		// Keys csv, tsv, txt and excel are what get stored under file_format; csv is the initial
		// selection.
		cboFormat = new KeyValueCombo2(compFileOptions, Dtils.listOf(new Pair<>("csv", "Comma Separated File (.csv)"),
				new Pair<>("tsv", "Tab Separated File (.tsv)"), new Pair<>("txt", "Text File (.txt)"),
				new Pair<>("excel", "Excel File (.xslx)")), "csv");
		cboFormat.addSelectionListener(Utils.newSelectionListener((e) -> handleFileFormatChange()));

		new RfeLabel(compFileOptions, "Delimiter",
				"If selected File Format is [Text File], then field values are separated by this delimiter. It must be a single text character. If value contains this delimiter, then they will be double quoted.");
		txtDelimiter = new Text(compFileOptions, SWT.BORDER);
		GridData dg = new GridData();
		dg.widthHint = 25;
		txtDelimiter.setLayoutData(dg);

		new Line(this, 3);

		new RfeLabel(this, "Split Options", "");
		Composite compSplit = new RfeFillingComposite(this, SWT.NONE, 2);
		compSplit.setLayoutData(Utils.newGridDataFillingHorizontal());
		Composite compSplitDetails = new RfeFillingComposite(compSplit, SWT.NONE, 2);
		new RfeLabel(compSplitDetails, "Split File",
				"If you are exporting huge number of records, and if you want to output those records into multiple files, you can use this option. To use it, select Split File and specify the max number of records per split file. If you enable splitting, you can specify the split index placeholder ${split.index} in the file name");
		chkSplitFile = new Button(compSplitDetails, SWT.CHECK);

		new RfeLabel(compSplitDetails, "Max Records Per Split File",
				"If you have enabled Split File (see above), then specify the max number of records to output per split file.");
		txtMaxRecordsPerSplit = new Text(compSplitDetails, SWT.BORDER);

		new Line(this, 3);
		new RfeLabel(this, "Excel Options", "");
		Composite compExcel = new RfeFillingComposite(this, SWT.NONE, 2);
		compExcel.setLayoutData(Utils.newGridDataFillingHorizontal());
		Composite compExcelDetails = new RfeFillingComposite(compExcel, SWT.NONE, 2);

		new RfeLabel(compExcelDetails, "Sheet Name",
				"If specified file is excel file (ends with .xlsx), then you can specify the sheet name thta should be used to output the records. It can be blank and if so, default value will be used.");
		txtSheetName = new Text(compExcelDetails, SWT.BORDER);
		GridData gd_txtSheetName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtSheetName.widthHint = 250;
		txtSheetName.setLayoutData(gd_txtSheetName);

		new RfeLabel(compExcelDetails, "Trim Values to Max Length",
				"Excel allows upto 32k chars per cell. If you are exporting a Sfdc field that could have more chars than this, then we will not be able to create Excel file. In such cases, you can enable this option which will trim the output values to max allowed length");
		chkExcelTrimValues = new Button(compExcelDetails, SWT.CHECK);

		new Line(this, 3);
		new RfeLabel(this, "Attachment Options", //
				"Configure where and how attachments are exported. Applicable only if you are exporting from Objects "
						+ "with base64 fields like Attachment, Document, ContentVersion etc.,");

		Composite compAttach = new RfeFillingComposite(this, SWT.NONE, 2);
		compAttach.setLayoutData(Utils.newGridDataFillingHorizontal());
		Utils.newButton(compAttach, "Edit Attachment Options", this::openAttachmentOptionsDialog);

		syncModelToUI();
		// Runs after loading so the delimiter's enabled state matches the loaded format; for a
		// non-txt format this also clears any delimiter read from the properties.
		handleFileFormatChange();
	}

	/**
	 * The dialog is given this widget's properties object, and its return value is not checked.
	 */
	private void openAttachmentOptionsDialog() {
		AttachmentExportOptionsDialog dialog = new AttachmentExportOptionsDialog(Utils.getMainShell(), this.props);
		dialog.open();
	}

	/**
	 * For any format other than txt the text is cleared, so the next syncUiToModel stores null for
	 * file_delimiter. For example, switching from txt with "|" to csv saves no delimiter.
	 */
	private void handleFileFormatChange() {
		String format = cboFormat.getText();
		if (format.equalsIgnoreCase("txt")) {
			txtDelimiter.setEnabled(true);
			txtDelimiter.setFocus();
		} else {
			txtDelimiter.setText("");
			txtDelimiter.setEnabled(false);
		}
	}

	/**
	 * Max records is read only when split_file is true, defaulting to 50000; otherwise the field
	 * keeps its current text. The format defaults to csv.
	 */
	private void syncModelToUI() {
		cboFormat.setText(props.getString("file_format", "csv"));
		txtDelimiter.setText(Dtils.emptyIfNull(props.getString("file_delimiter", "")));

		chkSplitFile.setSelection(props.getBoolean("split_file"));
		if (chkSplitFile.getSelection()) {
			txtMaxRecordsPerSplit.setText("" + props.getInt("split_file_max_records", 50000, null, null));
		}

		txtSheetName.setText(Dtils.emptyIfNull(props.getString("excel_sheet_name")));
		chkExcelTrimValues.setSelection(props.getBoolean("excel_trim_values"));
	}

	/**
	 * When splitting is off, split_file_max_records is set to null. When it is on, unparsable text
	 * falls back to 50000, so "abc" is saved as 50000. The sheet name is saved even when blank.
	 */
	@Override
	protected void syncUiToModel() {
		props.setString("file_format", cboFormat.getText());
		props.setString("file_delimiter", Dtils.nullIfEmpty(txtDelimiter.getText()));

		props.setBoolean("split_file", chkSplitFile.getSelection());
		if (chkSplitFile.getSelection()) {
			props.setInt("split_file_max_records", //
					Dtils.parseInt(txtMaxRecordsPerSplit.getText(), 50000));
		} else {
			props.setString("split_file_max_records", null);
		}

		props.setString("excel_sheet_name", txtSheetName.getText());
		props.setBoolean("excel_trim_values", chkExcelTrimValues.getSelection());
	}

	@Override
	public boolean validate() {
		return true;
	}

	public void setFile(String file) {
	}
}
