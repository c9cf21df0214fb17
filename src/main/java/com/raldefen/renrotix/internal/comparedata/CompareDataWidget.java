/*
 * Provides an SWT panel where a user picks a stored comparison profile, runs the comparison
 * through CompareDataService, and edits the resulting source and target records in a matrix grid.
 * The Compare button calls refresh, which builds a CompareDataModel in the background and hands it
 * to initGrid; initGrid rebuilds the grid toolbar and grid around that model. The model field is
 * shared state: the grid's DataProvider reads and writes it, context-menu actions change it, and
 * save, search and filter return early until a model exists. Saving splits each side's changed
 * records into inserts, updates and deletes and sends the two sides to their own connections in
 * parallel. Export writes the current rows to CSV or TSV, with a column layout that follows the
 * render mode.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.renrotix.internal.common.DisplayLabel;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrix;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixDataProvider;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeComboViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compare.DiffViewerWidget;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataProfile;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.univocity.parsers.common.AbstractWriter;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * CompaerData provides an interface to get source and target connection and query to establish the 
 * the records and keys to be linked to compare.
 */
public class CompareDataWidget extends RfeMarginComposite {

    /**
     * Preference key whose stored SOQL the constructor uses when the soql argument is blank.
     */
    private static final String COMPARE_DATA_SOQL = "CompareDataSoql";
    private RfeToolBar tb;
    private Connection connTarget;
    private Connection connSource;

    /**
     * Adapts the model to the grid. The grid passes (row, column), while the model takes (column,
     * row), so every call swaps the order.
     */
    private class DataProvider implements DatagridMatrixDataProvider<CompareDataRow, CompareDataColumn> {

        private CompareDataModel model;

        public DataProvider(CompareDataModel model) {
            this.model = model;
        }
        
        @Override
        public Object getValue(CompareDataRow row, CompareDataColumn col) {
            return model.getValue(col, row);
        }

        @Override
        public void setValue(CompareDataRow row, CompareDataColumn col, Object value) {
            model.setValue(col, row, value);
        }

        /**
         * Returns at most one style label, chosen by the precedence of this chain. For example, a
         * cell in an added row that also differs gets RENROTIX_NEW, because isRowAdded is tested
         * before isDifferent. If no case applies, the list is empty and the cell keeps its default
         * style.
         */
        @Override
        public List<String> getLabels(CompareDataRow row, CompareDataColumn col) {
            List<String> labels = new ArrayList<>();
            if(!model.isApplicable(col, row)) {
                labels.add("RENROTIX_NULL3");
            }
            else if(model.isErrored(col, row)) {
                labels.add("RENROTIX_ERROR_ROW");
            }
            else if(model.isNew(col, row)) {
                labels.add("RENROTIX_NEW_DARK1");
            }
            else if(model.isChangeDeleted(col, row)) {
                labels.add("RENROTIX_DELETED");
            }
            else if(model.isChangeUpdated(col, row)) {
                labels.add("RENROTIX_UPDATED_DARK1");
            }
            else if(model.isRowAdded(row)) {
                labels.add("RENROTIX_NEW");
            }
            else if(model.isRowDeleted(row)) {
                labels.add("RENROTIX_DELETED");
            }
            else if(highlightDifferences && model.isDifferent(col, row)) {
                labels.add("RENROTIX_UPDATED");
            }
            return labels;
        }

        @Override
        public String getTooltip(CompareDataRow row, CompareDataColumn col) {
            return model.getTooltip(col, row);
        }
        
    }

    private Refresher refresher = new Refresher();
    private RfeToolBar tbGrid;
    /**
     * Read by DataProvider.getLabels and shown as the check state of the Highlight menu item.
     */
    private boolean highlightDifferences = true;
    /**
     * Tracks the mode last applied through changeViewMode, so the Filter menu can check the active
     * entry.
     */
    private CompareDataViewMode viewMode = CompareDataViewMode.all;

    private String soql;
    private RfeMarginComposite gridComp;
    private DatagridMatrix<CompareDataRow, CompareDataColumn> grid;
    private CompareDataModel model;
    private DatagridMatrixOptions<CompareDataRow, CompareDataColumn> goptions;
    private List<String> compareFields = new ArrayList<>();
    private DiffViewerWidget diffWidget;
    private String dataQuery;
    private String fieldQuery;
    private SoqlStmt soqlStmt;
    private SoqlStmt prevStmt;
    /**
     * Reset to side_by_side after each fetch and flipped by toggleRenderMode. getHeaders and
     * getWriteRow read it to choose the export layout, so it must match the mode set on the model.
     */
    private CompareDataRenderMode renderMode = CompareDataRenderMode.side_by_side;
    private CompareDataService service = CompareDataService.instance;
    private RfeComboViewer<CompareDataProfile> cboProfiles;
    private Text txtStatus;
    private CompareDataProfile profile;

    /**
     * Builds only the profile toolbar, the status line and an empty grid area with a hint. No data
     * is fetched until Compare is pressed.
     */
    public CompareDataWidget(Composite parent, Connection connSource, Connection connTarget, String soql) {
        super(parent);
        this.connSource = connSource;
        this.connTarget = connTarget;
        // Uses the given soql unless it is blank; in that case it falls back to the saved
        // preference.
        this.soql = Dtils.firstNotBlank(soql, Preferences.getString(COMPARE_DATA_SOQL));
        createToolbar();
        createProfileStatus();
        // Container that initGrid empties and refills with a new grid toolbar and grid for each
        // model.
        gridComp = new RfeMarginComposite(this);
        new DisplayLabel(gridComp, "Please select a profile and click Compare. If there are no profiles, please create one.");
    }

    @Override
    public void dispose() {
        super.dispose();
    }


    /**
     * Called from initGrid after gridComp's children are disposed, so each model gets a fresh
     * toolbar whose callbacks act on the current model field.
     */
    private void createGridToolbar(Composite parent) {
        tbGrid = new RfeToolBar(parent);
        tbGrid.buttonRefresh(() -> refresh());
        tbGrid.separator();
        tbGrid.addSearchRows(val -> searchData(val));
        tbGrid.addSearchCols(val -> searchFields(val));
        tbGrid.separator();
        
        tbGrid.button("defaults_ps.gif", "Toggles compare rendering from top/bottom to side/side", () -> toggleRenderMode());
        // Each filter check calls changeViewMode without looking at the checked flag, so clicking
        // the active entry simply applies the same mode again.
        tbGrid.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
            mgr.addCheck("All", viewMode == CompareDataViewMode.all, checked -> changeViewMode(CompareDataViewMode.all));
            mgr.addCheck("Changed", viewMode == CompareDataViewMode.changed, checked -> changeViewMode(CompareDataViewMode.changed));
            mgr.addCheck("Errors", viewMode == CompareDataViewMode.error, checked -> changeViewMode(CompareDataViewMode.error));
            mgr.separator();
            mgr.addCheck("Differences", viewMode == CompareDataViewMode.difference, checked -> changeViewMode(CompareDataViewMode.difference));
            mgr.addCheck("Same", viewMode == CompareDataViewMode.same, checked -> changeViewMode(CompareDataViewMode.same));
            mgr.addCheck("Added", viewMode == CompareDataViewMode.added, checked -> changeViewMode(CompareDataViewMode.added));
            mgr.addCheck("Modified", viewMode == CompareDataViewMode.modified, checked -> changeViewMode(CompareDataViewMode.modified));
            mgr.addCheck("Deleted", viewMode == CompareDataViewMode.deleted, checked -> changeViewMode(CompareDataViewMode.deleted));
            mgr.separator();
            mgr.addCheck("Higilight Differences", highlightDifferences, checked -> toggleDifferenceHighlight(checked));
        });
        tbGrid.separator();
        tbGrid.buttonSave(() -> save());
        tbGrid.separator();
        tbGrid.addStatus("", 500);
    }

    /**
     * Throws BusinessException unless the model was built from the same SOQL on both sides.
     * Otherwise it flips the mode, pushes it to the model and rebuilds the whole grid from the
     * model's rows and columns, then re-lays out gridComp.
     */
    private void toggleRenderMode() {
        if(!model.isSameSoql()) {
            throw new BusinessException("Top bottom view mode is supported only when same SOQL is used for source and target");
        }
        if(renderMode.isTopBottom()) {
            renderMode = CompareDataRenderMode.side_by_side;
        }
        else {
            renderMode = CompareDataRenderMode.top_bottom;
        }
        
        model.setRenderMode(renderMode);
        initGrid(model);
        gridComp.layout(true);
    }


    /**
     * Seeds compareFields from the model the first time. After the user confirms the dialog, it
     * stores the selection and rebuilds the grid in the background; cancelling leaves everything
     * unchanged.
     */
    private void selectCompareFields() {
        if(model == null) {
            tbGrid.setStatusError("Please build soql and fetch data before selecting compare fields");
            return;
        }
        
        if(compareFields.isEmpty()) {
            compareFields.addAll(model.getCompareFields());
        }
        
        ListSelectionOptions<String> options = new ListSelectionOptions<>();
        options.setMulti(true);
        options.setEmptyIsOk(false);
        options.setAvailableItems(getFields());
        options.setSelectedItems(compareFields);
        
        ListSelectionDialog2<String> dialog = new ListSelectionDialog2<>(Utils.getMainShell(), "Select Compare Fields", 
                        "Select one or more fields which to be used to compare records", options);
        if(!Utils.isOk(dialog.open())) {
            return;
        }

        compareFields = dialog.getSelection();
        refresher.runInExecutingWidget(gridComp, "Initializing...", monitor -> initGrid(model));
    }

    private List<String> getFields() {
        return Dtils.listOf();
    }

    /**
     * Collects the changed records of both sides before asking for confirmation. It shows an error
     * when both lists are empty. It then saves in the background and refreshes the grid on the UI
     * thread after both sides finish.
     */
    private void save() {
        if(this.model == null) {
            return;
        }
        
        List<SfdcRecord> sourceRecs = this.model.getChangedSourceRecords();
        List<SfdcRecord> targetRecs = this.model.getChangedTargetRecords();
        
        if(sourceRecs.isEmpty() && targetRecs.isEmpty()){
            Utils.showError("No Changes", "No changes have been made to either Source or Target records to save");
            return;
        }
        
        if(!Utils.openQuestion("Save Changes?", "Are you sure you want to save changes?")) {
            return;
        }
        
        refresher.runInExecutingWidget(gridComp, "Saving Changes...", monitor -> {
            saveChanges(model.getSobject(), sourceRecs, targetRecs, monitor);
            Utils.syncExec(() -> refreshGrid());
        });
    }
    
    /**
     * Runs the source and target saves concurrently through ParallelExecutor. Each supplier
     * returns null because only the side effects matter.
     */
    private void saveChanges(String sobject, List<SfdcRecord> sourceRecs, List<SfdcRecord> targetRecs, IProgressMonitor monitor) {
        ParallelExecutor.call("Saving Changes...", new Supplier[] {() -> saveChanges(true, this.connSource, sobject, sourceRecs, monitor),
                () -> saveChanges(false, this.connTarget, sobject, targetRecs, monitor)});
    }


    /**
     * Partitions the records by state and sends inserts, then updates, then deletes; an empty
     * group makes no call. Deleted records that did not error are removed from that side of the
     * model. Finally, every non-errored record is marked saved. For example, [new A, updated B,
     * deleted C] yields one insert, one update and one delete; if nothing errors, C leaves the
     * model and A, B and C are marked saved.
     */
    private Object saveChanges(boolean source, Connection conn, String sobject, List<SfdcRecord> records, IProgressMonitor monitor) {
        List<SfdcRecord> inserts = records.stream().filter(r -> r.isNew()).collect(Collectors.toList());
        List<SfdcRecord> updates = records.stream().filter(r -> r.isUpdated()).collect(Collectors.toList());
        List<SfdcRecord> deletes = records.stream().filter(r -> r.isDeleted()).collect(Collectors.toList());

        if(!inserts.isEmpty()) {
            insertRecords(conn, sobject, inserts, monitor);
        }
        if(!updates.isEmpty()) {
            conn.updateRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), updates), monitor);
        }
        if(!deletes.isEmpty()) {
            conn.deleteRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), deletes), monitor);
            for(SfdcRecord delRec : deletes) {
                if(!delRec.isErrored()) {
                    model.removeRecord(source, delRec);
                }
            }
        }
        records.forEach(rec -> {
            if(!rec.isErrored()) {
                rec.saved();
            }
        });
        return null;
    }


    /**
     * Inserts new records retrieves newly added ids and copy to original new record
     * @param conn
     * @param sobject
     * @param inserts
     */
    private void insertRecords(Connection conn, String sobject, List<SfdcRecord> inserts, IProgressMonitor monitor) {
        // After the insert, a record counts as successful only when it now has a non-blank id.
        // Failed inserts keep no id and are skipped below.
        conn.insertRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), inserts), monitor);
        List<SfdcRecord> insertsSuccess = Dtils.filter(inserts, rec -> Dtils.isNotBlank(rec.getId()));
        
        // Generate query
        SobjectDetails sobj = conn.getSobject(sobject, monitor);
        // Selects the fields of the model's columns that exist on the sobject, with distinct
        // dropping repeats. For example, two columns on Name plus one on an unknown field produce
        // a single Name in the select list. It restricts the query to the ids of the successful
        // inserts.
        String soql = new StringBuilder("select ").append(model.getColumns().stream()
                        .filter(fld -> sobj.isValidField(fld.getField()))
                        .map(fld -> fld.getField()).distinct().collect(Collectors.joining(", ")))
                        .append(" from ")
                        .append(sobj.getName())
                        .append(" where id in ")
                        .append(Dtils.joinAsInClause(Dtils.map(insertsSuccess, rec -> rec.getId()))).toString();
        SoqlQueryState state = conn.executeSoql(soql, monitor);
        // Keys the inserted records by id, so queried values are copied back into the same record
        // objects the model holds, replacing local values with the ones the server returns.
        Map<String, SfdcRecord> recordsMap = Dtils.toMap(insertsSuccess, rec -> rec.getId());
        
        for(SfdcRecord newRec : state.getRecords()) {
            if(recordsMap.containsKey(newRec.getId())) {
                recordsMap.get(newRec.getId()).setValues(newRec.getValues());
            }
        }
    }


    /**
     * Stores the row search text even without a model. The model receives it only when one exists,
     * and the grid is then re-fed with the filtered rows.
     */
    private void searchData(String dataQuery) {
        this.dataQuery = dataQuery;
        if(this.model == null) {
            return;
        }
        
        this.model.setSearchData(dataQuery);
        refreshGrid();
    }

    /**
     * Same as searchData, but for the column search; the model applies the text to its columns.
     */
    private void searchFields(String fieldQuery) {
        this.fieldQuery = fieldQuery;
        if(model == null) {
            return;
        }
        
        model.setFieldQuery(fieldQuery);
        refreshGrid();
    }

    /**
     * Asks before discarding unsaved edits from either side, then re-runs the comparison for the
     * profile now selected in the combo. Declining leaves the current model and grid untouched.
     */
    private void refresh() {
        if(this.model != null && (!this.model.getChangedSourceRecords().isEmpty() 
                || !this.model.getChangedTargetRecords().isEmpty()) &&
                !Utils.openQuestion("Changes have been made", "Some changes have been made but not saved yet. Are you sure you want to discard the changes and refresh?")) {
            return;
        }
        
        // Read before the task starts; the background task uses this field, not the combo.
        this.profile = cboProfiles.getItem();
        
        // Runs over the whole widget, not just gridComp, so the profile toolbar is covered while
        // fetching.
        refresher.runInExecutingWidget(this, "Fetching Data...", monitor -> {
            CompareDataModel model = service.execute(profile, monitor);
            // The service builds the model side by side, so the widget's mode follows it.
            renderMode = CompareDataRenderMode.side_by_side;
            initGrid(model);
        });
    }

    /**
     * Reached from background tasks, so widget work is wrapped in syncExec and syncCall. The model
     * field is set first so the new toolbar and grid callbacks see it. The toolbar is created
     * before the grid so it sits above it in gridComp.
     */
    private void initGrid(CompareDataModel model) {
        this.model = model;
        
        Utils.syncExec(() -> {
            Utils.disposeChildren(gridComp);
            createGridToolbar(gridComp);
        });
        
        this.goptions = new DatagridMatrixOptions<>();
        this.goptions.setDefaultRowHeight(25);
        this.goptions.setDefaultRowHeaderWidth(400);
        this.goptions.setColumns(model.getColumns());
        this.goptions.setRows(model.getRows());
        this.goptions.setDefaultColumnHeaderHeight(30);
        this.goptions.setDefaultColumnWidth(200);
        this.goptions.setDataProvider(new DataProvider(model));
        // Editable, so cell edits reach the model through DataProvider.setValue and count as
        // changes for save and refresh.
        this.goptions.setEditable(true);
        this.goptions.setMenuProvider(this::addMenuItems);
        this.goptions.setSelectionListener(sel -> handleSelection(sel));
        // Adds six export entries, one for each combination of side and format.
        this.goptions.setExportOtherConsumer(eomgr -> {
            eomgr.add("Export Both Records as Csv", () -> export(CompareDataSide.both, "csv"));
            eomgr.add("Export Both Records as Tsv", () -> export(CompareDataSide.both, "tsv"));
            eomgr.add("Export Source Records as Csv", () -> export(CompareDataSide.source, "csv"));
            eomgr.add("Export Source Records as Tsv", () -> export(CompareDataSide.source, "tsv"));
            eomgr.add("Export Target Records as Csv", () -> export(CompareDataSide.target, "csv"));
            eomgr.add("Export Target Records as Tsv", () -> export(CompareDataSide.target, "tsv"));
        });
        
        // Created on the UI thread inside gridComp; the returned grid replaces the previous one,
        // which was disposed with gridComp's children.
        this.grid = Utils.syncCall(() -> new DatagridMatrix<>(this.gridComp, goptions));
    }


    /**
     * Builds "Compared by (" plus the model's compare fields joined by Dtils.toSpacedCsv, plus
     * ")". The same string serves as an export header and as a row-map key, so both uses must stay
     * identical.
     */
    private String getComparedByLabel(CompareDataModel model) {
        return new StringBuilder("Compared by (").append(Dtils.toSpacedCsv(model.getCompareFields())).append(")").toString();
    }
    

    /**
     * Ignores empty selections and uses only the first selected row and column. It shows that
     * cell's source and target values in the diff viewer when one is attached.
     */
    private void handleSelection(DatagridSelection sel) {
        if(!sel.isSelected() || sel.getSelectedRows().isEmpty() || sel.getSelectedColumns().isEmpty()) {
            return;
        }

        CompareDataRow row = this.grid.getRow(sel.getSelectedRows().get(0));
        CompareDataColumn col = this.grid.getColumn(sel.getSelectedColumns().get(0));
        
        if(diffWidget != null) {
            diffWidget.setInput(TypeUtils.toString(this.model.getSourceValue(col, row)), TypeUtils.toString(this.model.getTargetValue(col, row)), null);
        }
    }

    /**
     * The anchor cell fixes the column. Each bulk action then applies that column to every
     * selected row and rerenders once at the end. Nothing is added when the anchor row or column
     * cannot be resolved.
     */
    private void addMenuItems(DatagridMenuRequest req) {
        RfeMenuManager mgr = req.getMenuManager();
        CompareDataRow row = this.grid.getRow(req.getAnchorRow());
        CompareDataColumn col = this.grid.getColumn(req.getAnchorColumn());
        if(col == null || row == null) {
            return;
        }
        
        mgr.add("View Value", () -> Utils.showInfo(new StringBuilder("Cell Value: ").append(row).append(" - ").append(col.getField()).toString(), TypeUtils.toString(this.model.getValue(col, row))));
        // Offers the error details only for cells the model marks as errored.
        if(this.model.isErrored(col, row)) {
            mgr.add("View Error", () -> Utils.showInfo("Error Message", Dtils.join(this.model.getRecord(col, row).getErrors(), "\n\n")));
        }
        
        mgr.separator();
        
        mgr.add("Copy to Source", () -> {
            for(Integer rowIndex : req.getSelection().getSelectedRows()) {
                this.model.copyToSource(col, this.grid.getRow(rowIndex));
            }
            this.grid.rerender();
        });
        
        mgr.add("Copy to Target", () -> {
            for(Integer rowIndex : req.getSelection().getSelectedRows()) {
                this.model.copyToTarget(col, this.grid.getRow(rowIndex));
            }
            this.grid.rerender();
        });
        
        mgr.add("Delete Source Record", () -> {
            for(Integer rowIndex : req.getSelection().getSelectedRows()) {
                this.model.deleteSource(col, this.grid.getRow(rowIndex));
            }
            this.grid.rerender();
        });
        
        mgr.add("Delete Target Record", () -> {
            for(Integer rowIndex : req.getSelection().getSelectedRows()) {
                this.model.deleteTarget(col, this.grid.getRow(rowIndex));
            }
            this.grid.rerender();
        });


        mgr.add("Revert Changes", () -> {
            for(Integer rowIndex : req.getSelection().getSelectedRows()) {
                this.model.revertChanges(col, this.grid.getRow(rowIndex));
            }
            this.grid.rerender();
        });
    }
    
    /**
     * Suggests a file name made from both connection names, the sobject, the side and the format;
     * a blank result means the user cancelled. The job builds the whole output in memory, writes
     * it once and shows the result dialog on the UI thread.
     */
    private void export(CompareDataSide side, String format) {
        String file = Utils.openFileSaveDialog(new StringBuilder("comparedata-").append(connSource.getName()).append("-to-").append(connTarget.getName()).append("-").append(this.model.getSobject()).append("-").append(side).append(".").append(format).toString(), format);
        if(Dtils.isBlank(file)) {
            return;
        }
        
        this.connSource.runInJob("Exporting Records...", monitor -> {
                    StringWriter sw = new StringWriter();
                    AbstractWriter<?> writer = this.createExportWriter(format, sw);
                    writer.writeHeaders(getHeaders(side));
                    List<CompareDataRow> rows = this.model.getRows();
                    for(CompareDataRow row : rows) {
                        // A null row means getWriteRow filtered it out for the chosen side.
                        Map<String, Object> writeRow = getWriteRow(side, row);
                        if(writeRow != null) {
                            writer.writeRow(writeRow);
                        }
                    }
                    writer.flush();
                    Dtils.writeFile(file, sw.toString());
                    Utils.syncExec(() -> ActionsManager.instance.showFileGeneratedDialog(new File(file), "Records Exported",
                                    new StringBuilder("Records have been exported to file at ").append(new File(file).getAbsolutePath()).toString()));
                });
    }


    /**
     * In side-by-side mode the headers are the compare label, Diff Type and the UI labels of the
     * columns for the chosen side, or all columns for both sides. In top/bottom mode they are
     * Side, the compare label, Diff Type and every column's field name. The univocity writer
     * matches row-map keys to these headers, so getWriteRow must use the same strings.
     */
    private List<String> getHeaders(CompareDataSide side) {
        List<String> headers = new ArrayList<>();
        if(!this.renderMode.isTopBottom()) {
            headers.add(this.getComparedByLabel(this.model));
            headers.add("Diff Type");
            for(CompareDataColumn col : this.model.getColumns()) {
                if(side.isSource() && col.isSource()
                        || side.isTarget() && col.isTarget()
                        || side.isBoth()) {
                    headers.add(col.getUILabel());
                }
            }
            return headers;
        }
        
        headers.add("Side");
        headers.add(this.getComparedByLabel(this.model));
        headers.add("Diff Type");
        headers.addAll(Dtils.map(this.model.getColumns(), fld -> fld.getField()));
        return headers;
    }

    /**
     * In top/bottom mode each grid row holds one side's record. A source export drops target rows
     * and a target export drops source rows; for example, side=target with a source row returns
     * null. In side-by-side mode every row is written, keeping only the columns for the chosen
     * side, or all columns for both sides.
     */
    private Map<String, Object> getWriteRow(CompareDataSide side, CompareDataRow row) {
        Map<String, Object> csvRow = new HashMap<>();
        if(this.renderMode.isTopBottom()) {
            if(side.isSource() && !row.isSource()) {
                return null;
            }
            
            if(side.isTarget() && row.isSource()) {
                return null;
            }
            
            csvRow.put("Side", row.isSource() ? "Source" : "Target");
            csvRow.put(getComparedByLabel(this.model), row.getUILabel());
            csvRow.put("Diff Type", this.model.getDiffType(row));
            for(CompareDataColumn col : this.model.getColumns()) {
                csvRow.put(col.getField(), this.model.getValue(col, row));
            }
            return csvRow;
        }
        
        csvRow.put(getComparedByLabel(this.model), row.getUILabel());
        csvRow.put("Diff Type", this.model.getDiffType(row));
        for(CompareDataColumn col : this.model.getColumns()) {
            if((side.isSource() && col.isSource())
                    || (side.isTarget() && col.isTarget())) {
                csvRow.put(col.getUILabel(), this.model.getValue(col, row));
            }
            else if(side.isBoth()) {
                csvRow.put(col.getUILabel(), this.model.getValue(col, row));
            }
        }
        return csvRow;
    }    

    /**
     * Picks TSV when the format is "tsv" in any letter case; any other value produces CSV.
     */
    private AbstractWriter<?> createExportWriter(String format, Writer fw) {
        return "tsv".equalsIgnoreCase(format) ? new TsvWriter(fw, new TsvWriterSettings()) : 
            new CsvWriter(fw, new CsvWriterSettings());
    }    

    /**
     * The combo's selection listener refreshes the profile status line and returns true. Compare
     * runs refresh, the same path as the grid's refresh button.
     */
    private void createToolbar() {
        // Toolbar with profile selection and compare action
        tb = new RfeToolBar(this);
        tb.buttonManage(null, "Manage profiles", this::manageProfiles);
        tb.buttonEdit(null, "Edit profile", this::editProfile);
        cboProfiles = new RfeComboViewer<>(tb, getProfilesToSet(), null);
        cboProfiles.setSelectionListener(profile -> {
            updateInfo();
            return true;
        });
        tb.addControl(cboProfiles.getControl(), 200);
        tb.buttonExecute("Compare", "Compare the data", () -> refresh());
        tb.separator();
        tb.addStatus("", 1000);
    }

    
    /**
     * Reloads the combo after the dialog closes, whatever the dialog returned, so added or removed
     * profiles appear.
     */
    private void manageProfiles() {
        new ManageCompareDataProfilesDialog(Utils.getMainShell()).open();
        cboProfiles.setItems(getProfilesToSet());
    }

    /**
     * Clears the status line when no profile is selected.
     */
    private void updateInfo() {
        CompareDataProfile profile = this.cboProfiles.getItem();
        this.txtStatus.setText(profile == null ? "" : new StringBuilder("Profile - ").append(profile.getInfo()).toString());
    }

    
    /**
     * Read-only line below the toolbar, filling the width, that shows the selected profile's info.
     */
    private void createProfileStatus() {
        this.txtStatus = new Text(this, SWT.READ_ONLY);
        this.txtStatus.setBackground(UIResources.getColorWidgetBg());
        this.txtStatus.setForeground(UIResources.getColorTextFg());
        txtStatus.setText("");
        txtStatus.update();
        
        this.txtStatus.setLayoutData(Utils.newGridDataFillingHorizontal());
    }

    private List<CompareDataProfile> getProfilesToSet() {
        return Dtils.listOf(service.getProfiles());
    }

    /**
     * Stores the flag that getLabels reads, then repaints the grid so difference highlighting
     * appears or disappears.
     */
    private void toggleDifferenceHighlight(boolean highlightDifferences) {
        this.highlightDifferences = highlightDifferences;
        this.grid.refresh();
    }

    /**
     * Ignored until a model exists. Otherwise the model filters its rows by the mode, and the grid
     * is re-fed with them.
     */
    private void changeViewMode(CompareDataViewMode viewMode) {
        if(model == null) {
            return;
        }
        this.viewMode = viewMode;
        this.model.setViewMode(viewMode);
        refreshGrid();
    }

    /**
     * Re-feeds the existing grid with the model's current rows and columns, without rebuilding it,
     * and shows the model's status text in the grid toolbar.
     */
    private void refreshGrid() {
        this.grid.setInput(this.model.getRows(), this.model.getColumns());
        tbGrid.setStatus(this.model.getStatus());
    }
    
    
    /**
     * Reports an error in the toolbar status when no profile is selected. The edited profile is
     * stored through the service only when the dialog returns OK, and the combo is then reloaded.
     */
    private void editProfile() {
        CompareDataProfile profile = this.cboProfiles.getItem();
        if(profile == null) {
            tb.setStatusError("Please select a profile and try again.");
            return;
        }
        
        CompareDataProfileDialog dialog = new CompareDataProfileDialog(Utils.getMainShell(), profile);
        if(!Utils.isOk(dialog.open())) {
            return;
        }
        
        service.update(dialog.getProfile());
        cboProfiles.setItems(this.getProfilesToSet());
    }
}
