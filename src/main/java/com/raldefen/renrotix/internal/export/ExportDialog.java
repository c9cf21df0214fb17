/*
 * Builds a dialog where the user picks which fields, which records and which target (clipboard,
 * file or Google Sheet) to export, then writes those choices into the caller's ExportOptions.
 * createDialogArea builds the radio groups, and syncModelToUI then selects the target stored in
 * the options and has handleTargetChange build the panel for that target. Preview and OK both run
 * syncUIToModel, which reads the radios and panels back into the options; OK first checks that a
 * file target has a path. After the dialog closes, callers read the result through getOptions.
 */
package com.raldefen.renrotix.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.GsheetDetailsWidget;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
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
import org.eclipse.wb.swt.ResourceManager;

///
/// Dialog which is used to configure the export
///
public class ExportDialog extends RfeTitleAreaDialog {

    private PathPicker pathPicker;

    /**
     * Starts as the caller's list and is replaced by the result of the field picker.
     */
    private List<Field> selectedFields;

    private List<Field> allFields;

    /**
     * Both suppliers are called here only by preview; for the real export, the chosen supplier is
     * passed on into the options.
     */
    private Supplier<List<Record>> selectedRecordsSupplier;

    private Supplier<List<Record>> allRecordsSupplier;

    /**
     * Read for the initial target and written by syncUIToModel, so it is both input and result.
     */
    private ExportOptions options;

    /**
     * btnClipboard and btnGoogleSheet stay null when hidden by dialogOptions or by the license
     * check; btnFile is always created.
     */
    private Button btnClipboard;

    private Button btnFile;

    private Button btnGoogleSheet;

    /**
     * The record and field radios stay null when their rows are hidden, and each null is read as
     * "all".
     */
    private Button btnSelectedRecords;

    private Button btnAllRecords;

    private Button btnSelectedFields;

    private Button btnAllFields;

    private String exportTitle;

    private Composite container;

    /**
     * gsheetWidget and optionsWidget are replaced on each target change, and each is read only
     * while its own target is selected.
     */
    private GsheetDetailsWidget gsheetWidget;

    private RfeFillingComposite compOptions;

    private FileOptionsWidget optionsWidget;

    /**
     * These three controls exist only while File is the target and Excel is the format; a null
     * txtSheetName marks them as absent.
     */
    private Text txtSheetName;
    private Button chkTrimValues;
    private Label lblSheetName;

    /**
     * Both counts are used only in the record radio labels.
     */
    private int selectedRecordsCount;

    private int allRecordsCount;
    private ExportDialogOptions dialogOptions;

    public ExportDialog(Shell parentShell, String exportTitle, List<Field> selectedFields, List<Field> allFields, int selectedRecordsCount, int allRecordsCount, Supplier<List<Record>> selectedRecordsSupplier, Supplier<List<Record>> allRecordsSupplier, ExportOptions options) {
        this(parentShell, exportTitle, selectedFields, allFields, selectedRecordsCount, allRecordsCount, selectedRecordsSupplier, allRecordsSupplier, options, new ExportDialogOptions());
    }

    public ExportDialog(Shell parentShell, String exportTitle, List<Field> selectedFields, List<Field> allFields, int selectedRecordsCount, int allRecordsCount, Supplier<List<Record>> selectedRecordsSupplier, Supplier<List<Record>> allRecordsSupplier, ExportOptions options, ExportDialogOptions dialogOptions) {
        super(parentShell, ExportDialog.class.getSimpleName(), true, false);
        this.selectedRecordsCount = selectedRecordsCount;
        this.allRecordsCount = allRecordsCount;
        this.dialogOptions = dialogOptions;

        // A blank title falls back to "data-export"; the title is also the default Google or Excel
        // sheet name.
        this.exportTitle = Dtils.firstNotBlank(exportTitle, "data-export");
        this.selectedFields = selectedFields;
        this.allFields = allFields;
        this.selectedRecordsSupplier = selectedRecordsSupplier;
        this.allRecordsSupplier = allRecordsSupplier;
        this.options = options;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        setTitle("Export Records");
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/export_wiz.gif"));
        setMessage("Select options and Click 'Ok' to complete the action");

        // Two columns: a right-aligned label, then its controls.
        this.container = new RfeFillingComposite((Composite) super.createDialogArea(parent), SWT.NONE, 2);

        if (this.dialogOptions.isShowFields()) {
            RfeLabel lblFields = new RfeLabel(container, "Fields", null);
            lblFields.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

            Composite compFields = new Composite(container, SWT.NONE);
            compFields.setLayout(new GridLayout(3, false));
            compFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            // All Fields starts selected; choosing fields in the picker switches the selection to
            // Selected Fields.
            this.btnAllFields = new Button(compFields, SWT.RADIO);
            btnAllFields.setSelection(true);
            btnAllFields.setText("All Fields");

            this.btnSelectedFields = new Button(compFields, SWT.RADIO);
            btnSelectedFields.setText("Selected Fields");

            Button btnSelectFields = new Button(compFields, SWT.NONE);
            btnSelectFields.setText("Select Fields");
            btnSelectFields.addSelectionListener(Utils.newSelectionAdapter(e -> selectFields()));
        }

        if (this.dialogOptions.isShowRecords()) {
            RfeLabel lblRecords = new RfeLabel(container, "Records", null);
            lblRecords.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

            Composite compRecords = new Composite(container, SWT.NONE);
            compRecords.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            compRecords.setLayout(new GridLayout(2, false));

            this.btnAllRecords = new Button(compRecords, SWT.RADIO);
            btnAllRecords.setText("All (" + this.allRecordsCount + ") Records in Data Grid");
            btnAllRecords.setSelection(true);

            this.btnSelectedRecords = new Button(compRecords, SWT.RADIO);
            btnSelectedRecords.setText("Selected (" + this.selectedRecordsCount + ") Records");
        }

        RfeLabel lblExportTo = new RfeLabel(container, "Export To", null);
        lblExportTo.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));

        Composite compExportTo = new Composite(container, SWT.NONE);
        compExportTo.setLayout(new GridLayout(3, false));
        compExportTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Clipboard is selected here, but syncModelToUI later resets every target radio from the
        // options.
        if (this.dialogOptions.isShowClipboard()) {
            this.btnClipboard = new Button(compExportTo, SWT.RADIO);
            btnClipboard.setSelection(true);
            btnClipboard.setText("Clipboard");
            btnClipboard.addSelectionListener(Utils.newSelectionAdapter(e -> handleTargetChange()));
        }

        this.btnFile = new Button(compExportTo, SWT.RADIO);
        btnFile.setText("File");
        btnFile.addSelectionListener(Utils.newSelectionAdapter(e -> handleTargetChange()));

        // The Google Sheet target is offered only under a ProPlus license.
        if (LicenseLimits.instance.isProPlus()) {
            this.btnGoogleSheet = new Button(compExportTo, SWT.RADIO);
            btnGoogleSheet.setText("Google Sheet");
            btnGoogleSheet.addSelectionListener(Utils.newSelectionAdapter(e -> handleTargetChange()));
        }

        // Spans all three columns under the target radios; its children are rebuilt on every
        // target change.
        this.compOptions = new RfeFillingComposite(compExportTo);
        compOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        // This must run after every radio exists, because it sets their selection and builds the
        // options panel. A null target in the options would throw here.
        syncModelToUI();

        return container;
    }

    private void handleTargetChange() {
        // The old panel is disposed, and txtSheetName is reset so the Excel row is rebuilt when
        // Excel is chosen again.
        Utils.disposeChildren(compOptions);
        txtSheetName = null;

        // Checks run in the order Google Sheet, clipboard, file; if no radio is selected, the
        // panel stays empty.
        if ((btnGoogleSheet != null) && btnGoogleSheet.getSelection()) {
            this.gsheetWidget = new GsheetDetailsWidget(compOptions, true);
            this.gsheetWidget.setSheetName(this.exportTitle);
        } else if ((btnClipboard != null) && btnClipboard.getSelection()) {
            optionsWidget = new FileOptionsWidget(compOptions, false);

        } else if (btnFile.getSelection()) {
            optionsWidget = new FileOptionsWidget(compOptions, true);
            optionsWidget.setFormatChangeListener(format -> {

                // The null check stops a repeated Excel notification from adding a second Sheet
                // Name row. Because the row is created after the path picker, it appears below it.
                if ((format == ExportFormat.Excel) && (txtSheetName == null)) {
                    RfeFillingComposite comp = new RfeFillingComposite(compOptions, SWT.NONE, 4);
                    this.lblSheetName = new Label(comp, SWT.NONE);
                    lblSheetName.setText("Sheet Name");
                    txtSheetName = new Text(comp, SWT.BORDER);
                    txtSheetName.setText(this.exportTitle);

                    this.chkTrimValues = new Button(comp, SWT.CHECK);
                    this.chkTrimValues.setText("Trim values to Max Length");

                    GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
                    gd.widthHint = 200;
                    txtSheetName.setLayoutData(gd);
                } else {
                    Utils.dispose(txtSheetName);
                    Utils.dispose(lblSheetName);
                    Utils.dispose(chkTrimValues);
                    txtSheetName = null;
                }
                // Both composites are laid out again so the dialog resizes when the Excel row is
                // added or removed.
                compOptions.layout();
                container.layout();
            });

            this.pathPicker = new PathPicker(compOptions, new PathPickerOptions().setMode(PathMode.save));
            pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        }
        compOptions.layout();
        container.layout();
    }

    protected void selectFields() {
        ListSelectionOptions<Field> options = new ListSelectionOptions<>();
        // The picker requires at least one field and opens with the current selection.
        options.setEmptyIsOk(false);
        options.setMulti(true);
        options.setAvailableItems(this.allFields);
        options.setSelectedItems(this.selectedFields);
        options.setImageProvider(v -> UIResources.getImage("TableViewerColumn.png"));

        ListSelectionDialog2<Field> dialog = new ListSelectionDialog2<>(this.getParentShell(), "Select Fields", "Select the fields to be included in the export.", options);

        // Cancel keeps the previous selection. btnSelectedFields exists here because this method
        // is reached only from the fields row.
        if (Utils.isOk(dialog.open())) {
            this.selectedFields = dialog.getSelection();
            btnSelectedFields.setSelection(true);
            btnAllFields.setSelection(false);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // 999 is neither OK nor CANCEL, so JFace's default handling keeps the dialog open and only
        // the added listener runs.
        Button btn = createButton(parent, 999, "Preview", false);
        btn.addSelectionListener(Utils.newSelectionListener(e -> preview()));
    }

    private void preview() {
        // Syncing first means the preview reflects the current choices, not the state when the
        // dialog opened.
        syncUIToModel();

        // Preview only uses the first 10 records
        List<Record> selectedRecs = ((this.selectedRecordsSupplier == null) || (this.btnAllRecords == null) || this.btnAllRecords.getSelection()) ? this.allRecordsSupplier.get() : this.selectedRecordsSupplier.get();
        // An empty selection falls back to all records, and only the first chunk of at most 10 is
        // kept; for example, 25 records preview the first 10.
        List<Record> records = Utils.splitList(selectedRecs.isEmpty() ? this.allRecordsSupplier.get() : selectedRecs, 10).get(0);
        // This replaces the options' records supplier with the preview slice. okPressed later runs
        // syncUIToModel, which sets it back to the full supplier.
        this.options.setRecordsSupplier(() -> records);

        String text = Exporter.instance.exportToString(this.options, new NullProgressMonitor());

        Utils.showLongText("Export Preview", text);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 400);
    }

    @Override
    protected void okPressed() {
        // Validation runs before syncing, so a failed check leaves the options untouched and the
        // dialog open.
        if (!validate()) {
            return;
        }

        syncUIToModel();

        super.okPressed();
    }

    private boolean validate() {
        // pathPicker is created only in the File branch of handleTargetChange, and the btnFile
        // check comes first so getPath is reached only then.
        if (btnFile.getSelection() && Dtils.isBlank(pathPicker.getPath())) {
            setErrorMessage("Please specify File path to save the exported file");
            pathPicker.setFocus();
            return false;
        }

        if ((btnGoogleSheet != null) && btnGoogleSheet.getSelection()) {
            // no extra checks for the Google Sheet target
        }

        return true;
    }

    private void syncUIToModel() {
        // A null radio means the row was hidden, so all fields and all records are exported.
        if ((btnAllFields == null) || btnAllFields.getSelection()) {
            this.options.setFields(this.allFields);
        } else {
            this.options.setFields(this.selectedFields);
        }

        if ((this.btnAllRecords == null) || this.btnAllRecords.getSelection()) {
            this.options.setRecordsSupplier(allRecordsSupplier);
        } else {
            this.options.setRecordsSupplier(selectedRecordsSupplier);
        }

        // Target precedence is clipboard, then Google Sheet, then file as the fallback.
        if ((btnClipboard != null) && btnClipboard.getSelection()) {
            this.options.setTarget(ExportTarget.clipboard);
        } else if ((btnGoogleSheet != null) && btnGoogleSheet.getSelection()) {
            this.options.setTarget(ExportTarget.gsheet);
        } else {
            this.options.setTarget(ExportTarget.file);
        }

        // Format and separators come from the options widget only for clipboard and file; a Google
        // Sheet target keeps whatever values the options already held.
        if (this.options.getTarget().isClipboard() || this.options.getTarget().isFile()) {
            this.options.setFormat(this.optionsWidget.getFormat());
            this.options.setDelimiter(this.optionsWidget.getLineDelimiter());
            this.options.setLineSeparator(this.optionsWidget.getLineEncoding());
        }

        if (this.options.getTarget().isClipboard()) {
            this.options.setFile(null);
        } else if (this.options.getTarget().isGsheet()) {
            this.options.setGoogleAccount(this.gsheetWidget.getGoogleAccount());
            this.options.setGsheetName(this.gsheetWidget.getSheetName());
            this.options.setGsheetTitle(gsheetWidget.getSheetTitle());
            this.options.setGsheetUrl(this.gsheetWidget.getSheetUrl());
        } else {
            // The file path gets the format's extension appended when it is missing.
            this.options.setFile(getFilePath(this.options.getFormat(), this.pathPicker.getPath()));
        }

        // Sheet settings apply only when the Excel row exists. A blank sheet name falls back to
        // exportTitle.
        if (this.options.getFormat().isExcel() && (this.txtSheetName != null)) {
            this.options.setExcelSheetName(Dtils.firstNotBlank(this.txtSheetName.getText(), this.exportTitle));
            this.options.setTrimToMaxLength(this.chkTrimValues.getSelection());
        }
    }

    private String getFilePath(ExportFormat exportType, String path) {
        // The extension is the text after the filter's last dot. A filter of "*.csv" gives ".csv",
        // so "out" becomes "out.csv"; a filter with no dot gives just ".".
        String extn = "." + StringUtils.substringAfterLast(exportType.getFilter(), ".");
        return Dtils.ensureSuffix(path, extn);
    }

    private void syncModelToUI() {
        // Only the target is restored from the options; fields, records and format start from the
        // dialog's defaults.
        ExportTarget target = this.options.getTarget();

        // Every radio is cleared first so that exactly one ends up selected. File is the fallback
        // when the stored target's radio is not shown, for example Google Sheet without ProPlus.
        if (btnClipboard != null) {
            btnClipboard.setSelection(false);
        }

        if (btnGoogleSheet != null) {
            btnGoogleSheet.setSelection(false);
        }
        btnFile.setSelection(false);

        if (target.isClipboard() && (btnClipboard != null)) {
            btnClipboard.setSelection(true);
        } else if (target.isGsheet() && (btnGoogleSheet != null)) {
            btnGoogleSheet.setSelection(true);
        } else {
            btnFile.setSelection(true);
        }

        handleTargetChange();
    }

    /**
     * Returns the same object that was passed in, as changed by syncUIToModel.
     */
    public ExportOptions getOptions() {
        return options;
    }

}
