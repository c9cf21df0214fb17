/*
 * Builds the Copy and Export context menus for a data grid and runs the export each entry picks.
 * Every menu action ends in an ExportOptions object, built directly in export or exportGsheet or
 * edited through ExportDialog in exportWithDialog, which doExport then hands to Exporter in a
 * background job. The field lists and record suppliers given to addMenuItems are captured by the
 * actions and passed on uncalled, while the counts only label and gate entries. Gsheet and Excel
 * entries depend on the license level, CSV and TSV entries do not.
 */
package com.raldefen.renrotix.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ExportManager {

    /**
     * Adds top-level Copy and Export entries plus Copy Other and Export Other submenus to mgr. A
     * non-null copyOtherConsumer or exportOtherConsumer puts its own entries at the top of the
     * matching submenu, followed by a separator. A null or empty selectedFields hides the
     * selected-columns entries, and a count of zero or less hides the selected-records entries.
     */
    public void addMenuItems(String title, RfeMenuManager mgr, List<Field> selectedFields, List<Field> allFields,
                             int selectedRecordsCount, int allRecordsCount, Supplier<List<Record>> selectedRecordsSupplier,
                             Supplier<List<Record>> allRecordsSupplier, Consumer<RfeMenuManager> copyOtherConsumer, Consumer<RfeMenuManager> exportOtherConsumer) {

        // Quick copy writes TEXT to the clipboard with no header, using only the selected fields
        // and selected records, unlike the Export entry below, which writes CSV with a header.
        mgr.add("Copy", () -> export(title, ExportFormat.TEXT, ExportTarget.clipboard, false, selectedFields, selectedRecordsSupplier, null));

        mgr.addMenu("Copy Other", cmgr -> {
            if (copyOtherConsumer != null) {
                copyOtherConsumer.accept(cmgr);
                cmgr.separator();
            }

            // Header-only entries pass a null records supplier, so with the header flag on they
            // contribute just the names of allFields.
            cmgr.add("Copy Header as CSV", () -> export(title, ExportFormat.CSV, ExportTarget.clipboard, true, allFields, null, null));
            cmgr.add("Copy Header as TSV", () -> export(title, ExportFormat.TSV, ExportTarget.clipboard, true, allFields, null, null));

            if (!(selectedFields == null || selectedFields.isEmpty())) {
                cmgr.separator();
                // Selected columns are paired with all records, not only the selected ones.
                cmgr.add("Copy selected Columns as CSV", () -> export(title, ExportFormat.CSV, ExportTarget.clipboard, true, selectedFields, allRecordsSupplier, null));
                cmgr.add("Copy selected Columns as TSV", () -> export(title, ExportFormat.TSV, ExportTarget.clipboard, true, selectedFields, allRecordsSupplier, null));
            }

            if (selectedRecordsCount > 0) {
                cmgr.separator();
                cmgr.add("Copy selected (" + selectedRecordsCount + ") Records as CSV", () -> export(title, ExportFormat.CSV, ExportTarget.clipboard, true, allFields, selectedRecordsSupplier, null));
                cmgr.add("Copy selected (" + selectedRecordsCount + ") Records as TSV", () -> export(title, ExportFormat.TSV, ExportTarget.clipboard, true, allFields, selectedRecordsSupplier, null));
            }

            String allRecordsPrefix = "Copy all (" + allRecordsCount + ") Records in Data Grid as";

            cmgr.separator();

            cmgr.add(allRecordsPrefix + " CSV", () -> export(title, ExportFormat.CSV, ExportTarget.clipboard, true, allFields, allRecordsSupplier, null));
            cmgr.add(allRecordsPrefix + " TSV", () -> export(title, ExportFormat.TSV, ExportTarget.clipboard, true, allFields, allRecordsSupplier, null));

            cmgr.separator();
            // Copy... opens the dialog preset to TSV with the selected fields and records; the
            // dialog may change any of these before exporting.
            cmgr.add("Copy...", () -> exportWithDialog(title, ExportFormat.TSV, ExportTarget.clipboard, selectedFields, allFields, selectedRecordsCount, allRecordsCount, selectedRecordsSupplier, allRecordsSupplier));
        });

        // One-click export: CSV with a header to a file picked in a save dialog, using the
        // selected fields and selected records.
        mgr.add("Export", () -> export(title, ExportFormat.CSV, ExportTarget.file, true, selectedFields, selectedRecordsSupplier, null));

        mgr.addMenu("Export Other", cmgr -> {
            if (exportOtherConsumer != null) {
                exportOtherConsumer.accept(cmgr);
                cmgr.separator();
            }

            if (!(selectedFields == null || selectedFields.isEmpty())) {
                // Gsheet entries need a Pro Plus license and Excel entries any paid license; the
                // CSV and TSV entries are added whatever the license.
                if (LicenseLimits.instance.isProPlus()) {
                    addGSheetOptions(cmgr, "Export selected Columns as Gsheet", gaccount -> exportGsheet(title, selectedFields, allRecordsSupplier, gaccount));
                }
                if (LicenseLimits.instance.isPaid()) {
                    // Every Excel entry here uses ExcelMode.add_sheet, with the sheet named after
                    // the title in export.
                    cmgr.add("Export selected Columns as Excel", () -> export(title, ExportFormat.Excel, ExportTarget.file, true, selectedFields, allRecordsSupplier, ExcelMode.add_sheet));
                }
                cmgr.add("Export selected Columns as CSV", () -> export(title, ExportFormat.CSV, ExportTarget.file, true, selectedFields, allRecordsSupplier, null));
                cmgr.add("Export selected Columns as TSV", () -> export(title, ExportFormat.TSV, ExportTarget.file, true, selectedFields, allRecordsSupplier, null));
                cmgr.separator();
            }

            // Built even when the count is zero, but only used inside the positive-count branch
            // below.
            String selectedRecordsPrefix = "Export selected (" + selectedRecordsCount + ") Records as";

            if (selectedRecordsCount > 0) {
                if (LicenseLimits.instance.isProPlus()) {
                    addGSheetOptions(cmgr, selectedRecordsPrefix + " Gsheet", gaccount -> exportGsheet(title, allFields, selectedRecordsSupplier, gaccount));
                }
                if (LicenseLimits.instance.isPaid()) {
                    cmgr.add(selectedRecordsPrefix + " Excel", () -> export(title, ExportFormat.Excel, ExportTarget.file, true, allFields, selectedRecordsSupplier, ExcelMode.add_sheet));
                }
                cmgr.add(selectedRecordsPrefix + " CSV", () -> export(title, ExportFormat.CSV, ExportTarget.file, true, allFields, selectedRecordsSupplier, null));
                cmgr.add(selectedRecordsPrefix + " TSV", () -> export(title, ExportFormat.TSV, ExportTarget.file, true, allFields, selectedRecordsSupplier, null));
                cmgr.separator();
            }

            // The all-records group is always added, even when allRecordsCount is zero.
            String allRecordsPrefix = "Export all (" + allRecordsCount + ") Records in Data Grid as";
            if (LicenseLimits.instance.isProPlus()) {
                addGSheetOptions(cmgr, allRecordsPrefix + " Gsheet", gaccount -> exportGsheet(title, allFields, allRecordsSupplier, gaccount));
            }
            if (LicenseLimits.instance.isPaid()) {
                cmgr.add(allRecordsPrefix + " Excel", () -> export(title, ExportFormat.Excel, ExportTarget.file, true, allFields, allRecordsSupplier, ExcelMode.add_sheet));
            }
            cmgr.add(allRecordsPrefix + " CSV", () -> export(title, ExportFormat.CSV, ExportTarget.file, true, allFields, allRecordsSupplier, null));
            cmgr.add(allRecordsPrefix + " TSV", () -> export(title, ExportFormat.TSV, ExportTarget.file, true, allFields, allRecordsSupplier, null));

            cmgr.separator();
            cmgr.add("Export...", () -> exportWithDialog(title, ExportFormat.TSV, ExportTarget.file, selectedFields, allFields, selectedRecordsCount, allRecordsCount, selectedRecordsSupplier, allRecordsSupplier));
        });
    }

    /**
     * Adds one Gsheet entry under the given label. With no Google account it is a single item that
     * explains how to add one; otherwise it is a submenu with one item per account, labelled with
     * the account name, whose action hands that account to acctConsumer. The account list is read
     * once per call and captured by the submenu.
     */
    private void addGSheetOptions(RfeMenuManager cmgr, String title, Consumer<DataAccount> acctConsumer) {

        List<DataAccount> gaccounts = DataAccountsService.instance.getGoogleAccounts();

        if (gaccounts.isEmpty()) {
            cmgr.add(title, () -> showNoGoogleAccount());
        } else {
            cmgr.addMenu(title, sheetmgr -> {
                for (DataAccount acct : gaccounts) {
                    sheetmgr.add(acct.getName(), () -> acctConsumer.accept(acct));
                }
            });
        }
    }

    private void showNoGoogleAccount() {
        Utils.showError("Google Account not Configured", "To Export to Gsheet, Google Acccount needs to be added and authorized. You can add a Google Account from 'Data Accounts' view which can be opened via [Window Menu -> Show View -> Data Accounts].");
    }

    /**
     * Opens ExportDialog preloaded with the selected fields and records, the given format and
     * target and the header on, then exports with the options the dialog returns. The dialog also
     * receives allFields, allRecordsSupplier and both counts. Any result Utils.isOk rejects ends
     * the call without exporting.
     */
    private void exportWithDialog(String title, ExportFormat format, ExportTarget target, List<Field> selectedFields, List<Field> allFields,
                                  int selectedRecordsCount, int allRecordsCount, Supplier<List<Record>> selectedRecordsSupplier,
                                  Supplier<List<Record>> allRecordsSupplier) {

        ExportOptions options = new ExportOptions()
                .setTitle(title)
                .setFields(selectedFields)
                .setRecordsSupplier(selectedRecordsSupplier)
                .setFormat(format)
                .setTarget(target)
                .setIncludeHeader(true);

        ExportDialog dialog = new ExportDialog(Utils.getMainShell(), title, selectedFields, allFields, selectedRecordsCount, allRecordsCount, selectedRecordsSupplier, allRecordsSupplier, options);
        if (!Utils.isOk(dialog.open())) {
            return;
        }

        ExportOptions exportOptions = dialog.getOptions();

        // The suffix is applied after the dialog closes and taken from the format finally chosen
        // there, e.g. ".xlsx" if the preset TSV was switched to Excel.
        if (exportOptions.getTarget().isFile()) {
            exportOptions.setFile(Dtils.ensureSuffixIgnoreCase(exportOptions.getFile(), exportOptions.getFormat().getExtnWithDot()));
        }

        doExport(exportOptions);
    }

    /**
     * Runs a one-click export without the options dialog. For a file target it first asks for a
     * save path; for other targets file stays null, and excelMode is null for every non-Excel
     * entry.
     */
    private void export(String title, ExportFormat format, ExportTarget target, boolean addHeader, List<Field> fields,
                        Supplier<List<Record>> recordsSupplier, ExcelMode excelMode) {

        String file = null;
        if (target.isFile()) {
            // A blank title falls back to "data-export"; the same fallback names the Excel sheet
            // below.
            String name = Dtils.firstNotBlank(title, "data-export");
            file = Utils.openFileSaveDialog(Dtils.ensureSuffixIgnoreCase(name, format.getExtnWithDot()), Dtils.listOf());
            // A blank path from the save dialog ends the export with nothing written.
            if (Dtils.isBlank(file)) {
                return;
            }
            // The suffix is applied again because the path typed in the dialog may lack the
            // extension given in the suggested name.
            file = Dtils.ensureSuffixIgnoreCase(file, format.getExtnWithDot());
        }
        ExportOptions options = new ExportOptions()
                .setTitle(title)
                .setFields(fields)
                .setRecordsSupplier(recordsSupplier)
                .setFormat(format)
                .setTarget(target)
                .setExcelMode(excelMode)
                .setIncludeHeader(addHeader)
                .setFile(file)
                .setExcelSheetName(Dtils.firstNotBlank(title, "data-export"));
        doExport(options);
    }

    /**
     * Builds options for a Google Sheets export with the given account and a header row. No format
     * is set, so the options keep their CSV default, and a blank title gives the sheet name
     * "data-export".
     */
    private void exportGsheet(String title, List<Field> fields, Supplier<List<Record>> recordsSupplier, DataAccount gaccount) {
        ExportOptions options = new ExportOptions()
                .setTitle(title)
                .setFields(fields)
                .setRecordsSupplier(recordsSupplier)
                .setTarget(ExportTarget.gsheet)
                .setGoogleAccount(gaccount)
                .setIncludeHeader(true)
                .setExcelSheetName(Dtils.firstNotBlank(title, "data-export"));
        doExport(options);
    }

    /**
     * Runs Exporter in a background job through Utils.runInJob, passing the job's monitor, then
     * uses Utils.syncExec to show the result. File targets get a dialog with the absolute path and
     * Gsheet targets one with the URL from the response; clipboard exports show no confirmation
     * here.
     */
    private void doExport(ExportOptions options) {
        Utils.runInJob("Exporting Records...", (monitor) -> {
            ExportResponse resp = Exporter.instance.export(options, monitor);
            Utils.syncExec(() -> {
                if (options.getTarget().isFile()) {
                    ActionsManager.instance.showFileGeneratedDialog(new File(options.getFile()), "Records Exported", "Records have been exported to file at " + new File(options.getFile()).getAbsolutePath());
                }
                if (options.getTarget().isGsheet()) {
                    ActionsManager.instance.showUrlGeneratedDialog(resp.getGsheetUrl(), "Records Exported", "Records have been exported to Gsheet Url " + resp.getGsheetUrl());
                }
            });
        });
    }
}
