/*
 * Builds the inline editor for file-import step options: a file format combo with a delimiter box,
 * an Excel sheet name combo, and a button that opens the attachment import options dialog. The
 * constructor lays out the widgets and then loads their values from the properties. syncUiToModel
 * writes them back under the keys file_format, file_delimiter and excel_sheet_name. Changing the
 * format enables the delimiter box only for the txt choice. setFile refills the sheet name list
 * from an .xlsx file on disk.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.Line;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileImportInlineOptionsWidget extends InlinePropertiesEditor {
    private static final Logger logger = LoggerFactory.getLogger(FileImportInlineOptionsWidget.class);
    /**
     * Editable combo, so the user may type a sheet name or pick one of the names that setFile
     * loads from the chosen workbook.
     */
    private Combo cboSheetName;

    private KeyValueCombo2 cboFormat;
    /**
     * Delimiter for the txt format; handleFileFormatChange enables it, or clears and disables it.
     */
    private Text txtDelimiter;

    public FileImportInlineOptionsWidget(Composite parent, PropertiesBase<?> props, Runnable changeListener,
            Consumer<Message> errorHandler) {
        super(parent, props, changeListener, errorHandler);
        this.props = props;
        setLayout(new GridLayout(2, false));

        new RfeLabel(this, "File Format",
                "Format of the file. If it is [Auto Detect] then file names with any of [csv, tsv, xlsx] "
                        + "will be auto detected. Otherwise, it must be explicitly configured.");
        Composite compFileOptions = new RfeFillingComposite(this, SWT.NONE, 3);
        compFileOptions.setLayoutData(Utils.newGridDataFillingHorizontal());
        // Each pair holds the key and the text shown. The key auto is also the fallback
        // syncModelToUI uses when file_format is absent.
        cboFormat = new KeyValueCombo2(compFileOptions, Dtils.listOf(new Pair<>("auto", "Auto Detect"),
                new Pair<>("csv", "Comma Separated File (.csv)"), new Pair<>("tsv", "Tab Separated File (.tsv)"),
                new Pair<>("txt", "Text File (.txt)"), new Pair<>("excel", "Excel File (.xslx)")), "auto");
        cboFormat.addSelectionListener(Utils.newSelectionListener(e -> handleFileFormatChange()));
        new RfeLabel(compFileOptions, "Delimiter",
                "If selected File Format is [Text File], then field values are separated by this delimiter. "
                        + "It must be a single text character. If value contains this delimiter, then they will be double quoted.");
        this.txtDelimiter = new Text(compFileOptions, SWT.BORDER);
        GridData dg = new GridData();
        dg.widthHint = 25;
        this.txtDelimiter.setLayoutData(dg);

        new Line(this, 3);
        new RfeLabel(this, "Excel Options",
                "If file format is Excel, you can specify options to customize how excel is created.");
        Composite compExcelDetails = new RfeFillingComposite(this, SWT.NONE, 2);
        compExcelDetails.setLayoutData(Utils.newGridDataFillingHorizontal());
        new RfeLabel(compExcelDetails, "Sheet Name",
                "If specified file is excel file (ends with .xlsx), then you can specify the sheet name thta should be used"
                        + " to output the records. It can be blank and if so, default value will be used.");
        this.cboSheetName = new Combo(compExcelDetails, SWT.BORDER);
        GridData gd_txtSheetName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_txtSheetName.widthHint = 250;
        cboSheetName.setLayoutData(gd_txtSheetName);

        new Line(this, 3);
        new RfeLabel(this, "Attachment Options",
                "Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,");
        Composite compAttach = new RfeFillingComposite(this, SWT.NONE, 2);
        compAttach.setLayoutData(Utils.newGridDataFillingHorizontal());

        Utils.newButton(compAttach, "Edit Attachment Options", () -> openAttachmentOptionsDialog());

        // Runs last because it writes into cboSheetName, cboFormat and txtDelimiter, which must
        // already exist at this point.
        syncModelToUI();
    }

    /**
     * Compares the combo text with txt regardless of case. For any other format the delimiter is
     * emptied and disabled, so a later syncUiToModel saves no delimiter text.
     */
    private void handleFileFormatChange() {
        var format = cboFormat.getText();
        if (format.equalsIgnoreCase("txt")) {
            txtDelimiter.setEnabled(true);
            Utils.setFocus(txtDelimiter);
        } else {
            txtDelimiter.setText("");
            txtDelimiter.setEnabled(false);
        }
    }

    private void openAttachmentOptionsDialog() {
        // The dialog is handed the same props object that this widget edits.
        AttachmentImportOptionsDialog dialog = new AttachmentImportOptionsDialog(Utils.getMainShell(), props);
        dialog.open();
    }

    private void syncModelToUI() {
        cboSheetName.setText(Dtils.emptyIfNull(props.getString("excel_sheet_name")));
        // A missing file_format falls back to auto.
        cboFormat.setText(props.getString("file_format", "auto"));
        txtDelimiter.setText(Dtils.emptyIfNull(props.getString("file_delimiter", "")));
    }

    @Override
    protected void syncUiToModel() {
        props.setString("file_format", cboFormat.getText());
        // An empty box is passed through Dtils.nullIfEmpty before being stored.
        props.setString("file_delimiter", Dtils.nullIfEmpty(txtDelimiter.getText()));
        // The sheet name is stored as typed, even when blank.
        props.setString("excel_sheet_name", cboSheetName.getText());
    }

    @Override
    public boolean validate() {
        return true;
    }

    /**
     * Sets the file for which sheet names will be shown/set.
     */
    public void setFile(String file) {
        // A null path, a name not ending in .xlsx in any letter case, or a path that
        // Dtils.isValidFile rejects leaves the list empty. For example, report.XLSX passes the
        // suffix test while report.xls does not.
        if (file == null || !StringUtils.endsWithIgnoreCase(file, ".xlsx") || !Dtils.isValidFile(file)) {
            cboSheetName.setItems(Utils.toArray(new ArrayList<>()));
            return;
        }

        // Try-with-resources closes the reader whether or not reading the names succeeds.
        try (var reader = new ExcelStreamReader(new File(file));) {
            cboSheetName.setItems(Utils.toArray(reader.getSheetNames()));
        } catch (Exception e) {
            // On failure the list holds a single message item, and the typed text is left as it is.
            cboSheetName.setItems(new String[] { "Error reading the Sheet Names" });
            logger.error("Exception reading the Sheet Names from file " + file + ". " + e.getMessage(), e);
            return;
        }
        // When names were read, the first one replaces whatever sheet name was shown. A saved name
        // is therefore overwritten each time setFile loads a workbook that has sheets.
        if (cboSheetName.getItems().length > 0) {
            cboSheetName.setText(cboSheetName.getItem(0));
        }
    }

}
