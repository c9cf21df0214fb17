/*
 * Compares the rows one SOQL query returns from a source and a target connection in an editable
 * grid, and lets the user copy values, delete records, save and export. The constructor builds
 * three panes: a query editor, a grid area with its own toolbar, and a diff viewer. Compare leads
 * to refresh, which calls execute to run the query on both connections in parallel and build a
 * CompareDataModel, then calls initGrid to rebuild the grid over that model. The fields model,
 * grid and soqlStmt are replaced on every fetch, and the handlers that need them return early
 * while model is null. View mode, render mode, search text and compare fields live on the widget
 * so they carry over into each new model.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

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
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compare.DiffViewerWidget;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.ExecutionHistoryDialog;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class CompareDataWidget extends RfeMarginComposite {
	/**
	 * Preference key under which dispose stores the editor text; the constructor reads it back
	 * when no query is passed in.
	 */
	private static final String COMPARE_DATA_SOQL = "CompareDataSoql";

	/**
	 * Adapts the model to the grid. Each cell is read, written, styled and given a tooltip by
	 * asking the model with the column first and the row second.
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
		 * The checks run in priority order and the first match wins, so a cell gets at most one
		 * style label. A cell that is both errored and new is styled only as an error. Cell-level
		 * change states come before whole-row added or deleted states, and plain differences are
		 * styled only when highlighting is on and no other state applies.
		 */
		@Override
		public List<String> getLabels(CompareDataRow row, CompareDataColumn col) {
			List<String> labels = new ArrayList<String>();
			if (!model.isApplicable(col, row)) {
				labels.add("RENROTIX_NULL3");
			} else if (model.isErrored(col, row)) {
				labels.add("RENROTIX_ERROR_ROW");
			} else if (model.isNew(col, row)) {
				labels.add("RENROTIX_NEW_DARK1");
			} else if (model.isChangeDeleted(col, row)) {
				labels.add("RENROTIX_DELETED");
			} else if (model.isChangeUpdated(col, row)) {
				labels.add("RENROTIX_UPDATED_DARK1");
			} else if (model.isRowAdded(row)) {
				labels.add("RENROTIX_NEW");
			} else if (model.isRowDeleted(row)) {
				labels.add("RENROTIX_DELETED");
			} else if (highlightDifferences && model.isDifferent(col, row)) {
				labels.add("RENROTIX_UPDATED");
			}
			return labels;
		}

		@Override
		public String getTooltip(CompareDataRow row, CompareDataColumn col) {
			return model.getTooltip(col, row);
		}
	}

	/**
	 * Field names dropped from the source side when a query is built from an object in
	 * buildSobjectSoql. The match ignores case.
	 */
	private List<String> ignoredFields = Dtils.listOf("Id", "CreatedById", "CreatedDate", "IsDeleted",
			"LastModifiedById", "LastModifiedDate", "SetupOwnerId", "SystemModstamp", "LastReferencedDate",
			"LastViewedDate", "", "", "", "");
	private RfeToolBar tb;
	private CodeViewer txtSoql;
	private ComboConns cboSourceConn;
	private ComboConns cboTargetConn;
	private Connection connTarget;
	private Connection connSource;
	private Refresher refresher = new Refresher();
	private RfeToolBar tbGrid;
	/**
	 * Read by DataProvider.getLabels on every render, so changing it only needs a grid refresh.
	 */
	private boolean highlightDifferences = true;
	private CompareDataViewMode viewMode = CompareDataViewMode.all;
	private String soql;
	/**
	 * With this at Integer.MAX_VALUE, the size check in executeSoql always passes, so any first
	 * batch that is not done leads to one more fetch.
	 */
	private int maxRows = Integer.MAX_VALUE;
	private RfeMarginComposite gridComp;
	private DatagridMatrix<CompareDataRow, CompareDataColumn> grid;
	private CompareDataModel model;
	private DatagridMatrixOptions<CompareDataRow, CompareDataColumn> goptions;
	private SobjectSummary selectedSobject;
	/**
	 * Shared by reference with each new model built in execute. It is cleared when the queried
	 * object changes and replaced when the user picks fields in selectCompareFields.
	 */
	private List<String> compareFields = new ArrayList<String>();
	private DiffViewerWidget diffWidget;
	private ToolItem btnComparedBy;
	private String dataQuery, fieldQuery;
	/**
	 * soqlStmt is parsed from the source query of the latest fetch and supplies the object name
	 * for export file names. prevStmt holds the one before, so execute can tell whether the object
	 * changed.
	 */
	private SoqlStmt soqlStmt, prevStmt;
	private CompareDataRenderMode renderMode = CompareDataRenderMode.side_by_side;

	public CompareDataWidget(Composite parent, Connection connSource, Connection connTarget, String soql) {
		super(parent);
		this.connSource = connSource;
		this.connTarget = connTarget;
		// An explicit query wins; otherwise the text saved by the last dispose is restored.
		this.soql = Dtils.firstNotBlank(soql, Preferences.getString(COMPARE_DATA_SOQL));

		createToolbar();
		this.cboSourceConn.setConnection(connSource);
		this.cboTargetConn.setConnection(connTarget);

		RfeSash sash = new RfeSash(this, CompareDataWidget.class.getCanonicalName());

		createTextWidget(sash);
		txtSoql.setText(CodeLanguage.sfsql, Dtils.emptyIfNull(this.soql));

		RfeMarginComposite comp = new RfeMarginComposite(sash);
		createGridToolbar(comp);
		this.gridComp = new RfeMarginComposite(comp);
		// Placeholder that initGrid removes, together with any earlier grid, on the first fetch.
		new DisplayLabel(gridComp, "Please select connections, enter query and click refresh to compare data");

		RfeMarginComposite compDiffWidget = new RfeMarginComposite(sash);
		this.diffWidget = new DiffViewerWidget(compDiffWidget, "Source", "Target");

		// When a query and both connections are supplied, the middle grid pane gets a much larger
		// weight (20 instead of 6) and data is fetched right away.
		if (Dtils.isNotBlank(soql) && connSource != null && connTarget != null) {
			sash.setSizes(1, 20, 1);
			refresh();
		} else {
			sash.setSizes(1, 6, 1);
		}
	}

	@Override
	public void dispose() {
		// Saved before super.dispose, while the editor still exists, so the next widget can start
		// with the same query.
		Preferences.setString(COMPARE_DATA_SOQL, this.txtSoql.getText());
		super.dispose();
	}

	private void createGridToolbar(Composite parent) {
		this.tbGrid = new RfeToolBar(parent);
		tbGrid.buttonRefresh(() -> refresh());
		this.btnComparedBy = tbGrid.button(null, "Compare By", "Select fields to be used to compare",
				() -> selectCompareFields());

		tbGrid.separator();
		tbGrid.addSearchRows(val -> searchData(val));
		tbGrid.addSearchCols(val -> searchFields(val));
		tbGrid.separator();

		tbGrid.button("defaults_ps.gif", "Toggles compare rendering from top/bottom to side/side",
				() -> toggleRenderMode());
		tbGrid.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All", viewMode == CompareDataViewMode.all, checked -> changeViewMode(CompareDataViewMode.all));
			mgr.addCheck("Changed", viewMode == CompareDataViewMode.changed,
					checked -> changeViewMode(CompareDataViewMode.changed));
			mgr.addCheck("Errors", viewMode == CompareDataViewMode.error,
					checked -> changeViewMode(CompareDataViewMode.error));
			mgr.separator();
			mgr.addCheck("Differences", viewMode == CompareDataViewMode.difference,
					checked -> changeViewMode(CompareDataViewMode.difference));
			mgr.addCheck("Same", viewMode == CompareDataViewMode.same,
					checked -> changeViewMode(CompareDataViewMode.same));
			mgr.addCheck("Added", viewMode == CompareDataViewMode.added,
					checked -> changeViewMode(CompareDataViewMode.added));
			mgr.addCheck("Modified", viewMode == CompareDataViewMode.modified,
					checked -> changeViewMode(CompareDataViewMode.modified));
			mgr.addCheck("Deleted", viewMode == CompareDataViewMode.deleted,
					checked -> changeViewMode(CompareDataViewMode.deleted));
			mgr.separator();
			mgr.addCheck("Higilight Differences", highlightDifferences, checked -> toggleDifferenceHighlight(checked));
		});

		tbGrid.separator();
		tbGrid.buttonSave(() -> save());
		tbGrid.separator();
		tbGrid.addStatus("", 500);
	}

	/**
	 * The model lays out its rows and columns differently for each render mode, so the grid is
	 * rebuilt rather than just redrawn.
	 */
	private void toggleRenderMode() {
		if (model == null) {
			return;
		}

		if (renderMode.isSideBySide()) {
			renderMode = CompareDataRenderMode.top_bottom;
		} else {
			renderMode = CompareDataRenderMode.side_by_side;
		}

		model.setRenderMode(renderMode);
		initGrid(model);
		gridComp.layout(true);
	}

	private void selectCompareFields() {
		if (model == null) {
			tbGrid.setStatusError("Please build soql and fetch data before selecting compare fields");
			return;
		}

		// On first use, the dialog is seeded with the fields the model picked on its own, so the
		// current choice shows as selected.
		if (compareFields.isEmpty()) {
			compareFields.addAll(model.getCompareFields());
		}

		ListSelectionOptions<String> options = new ListSelectionOptions<String>();
		options.setMulti(true);
		// At least one field has to stay selected, because records are matched on these fields.
		options.setEmptyIsOk(false);
		options.setAvailableItems(getFields());
		options.setSelectedItems(compareFields);
		ListSelectionDialog2<String> dialog = new ListSelectionDialog2<String>(Utils.getMainShell(),
				"Select Compare Fields", "Select one or more fields which to be used to compare records", options);

		if (!Utils.isOk(dialog.open())) {
			return;
		}

		// This replaces the shared list. Later fetches of the same object pass this new list to
		// their models.
		compareFields = dialog.getSelection();
		refresher.runInExecutingWidget(gridComp, "Initializing...", monitor -> {
			model.setCompareFields(compareFields);
			initGrid(model);
		});
	}

	private List<String> getFields() {
		// Offers the names the fields have in query responses, sorted, as the choices for matching
		// records.
		return model.getSoqlFields().stream().map(f -> f.getSoqlResponseName()).sorted().collect(Collectors.toList());
	}

	private void save() {
		if (model == null) {
			return;
		}
		// Both lists are captured on the UI thread before the save task starts, so the task works
		// on exactly the records counted here.
		List<SfdcRecord> sourceRecs = model.getChangedSourceRecords();
		List<SfdcRecord> targetRecs = model.getChangedTargetRecords();

		if (sourceRecs.isEmpty() && targetRecs.isEmpty()) {
			Utils.showError("No Changes", "No changes have been made to either Source or Target records to save");
			return;
		}

		if (!Utils.openQuestion("Save Changes?", "Are you sure you want to save changes?")) {
			return;
		}

		refresher.runInExecutingWidget(gridComp, "Saving Changes...", monitor -> {
			saveChanges(model.getSobject(), sourceRecs, targetRecs, monitor);
			// The grid is re-fed afterwards so that removed deletes, saved states and errors show
			// up.
			Utils.syncExec(() -> refreshGrid());
		});
	}

	private void saveChanges(String sobject, List<SfdcRecord> sourceRecs, List<SfdcRecord> targetRecs,
			IProgressMonitor monitor) {
		// Source and target are written at the same time. Each side gets only its own connection
		// and records.
		ParallelExecutor.call("Saving Changes...",
				() -> saveChanges(true, connSource, sobject, sourceRecs, monitor),
				() -> saveChanges(false, connTarget, sobject, targetRecs, monitor)
		);
	}

	/**
	 * Within one connection, inserts run first, then updates, then deletes. Returns null only so
	 * it fits the call form that ParallelExecutor takes.
	 */
	private Object saveChanges(boolean source, Connection conn, String sobject, List<SfdcRecord> records,
			IProgressMonitor monitor) {
		List<SfdcRecord> inserts = records.stream().filter(r -> r.isNew()).collect(Collectors.toList());
		List<SfdcRecord> updates = records.stream().filter(r -> r.isUpdated()).collect(Collectors.toList());
		List<SfdcRecord> deletes = records.stream().filter(r -> r.isDeleted()).collect(Collectors.toList());

		if (!inserts.isEmpty()) {
			insertRecords(conn, sobject, inserts, monitor);
		}

		if (!updates.isEmpty()) {
			conn.updateRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), updates), monitor);
		}

		if (!deletes.isEmpty()) {
			conn.deleteRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), deletes), monitor);
			// Only deletes without an error leave the model, for this side alone. Failed ones
			// stay, so their error label and message remain visible.
			for (SfdcRecord delRec : deletes) {
				if (!delRec.isErrored()) {
					model.removeRecord(source, delRec);
				}
			}
		}

		// Every record without an error is marked saved, so it no longer counts as changed.
		// Errored records keep their pending state and can be saved again.
		records.forEach(rec -> {
			if (!rec.isErrored()) {
				rec.saved();
			}
		});

		return null;
	}

	/**
	 * After the insert, successful records (those that got a non-blank Id) are queried again. This
	 * brings in values filled in by the server for every grid field the object knows, and they are
	 * copied onto the same record objects the model holds.
	 */
	private void insertRecords(Connection conn, String sobject, List<SfdcRecord> inserts, IProgressMonitor monitor) {
		conn.insertRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), inserts), monitor);
		// refresh insert records with all required fields. So that UI will be
		// updated properly and helps user to compare the results.
		List<SfdcRecord> insertsSuccess = Dtils.filter(inserts, rec -> Dtils.isNotBlank(rec.getId()));
		SobjectDetails sobj = conn.getSobject(sobject, monitor);
		// Only columns whose field exists on the object take part, and duplicates are dropped. In
		// side-by-side mode the same field can appear once for the source and once for the target
		// column.
		String soql = new StringBuilder("select ").append(model.getColumns().stream()
				.filter(fld -> sobj.isValidField(fld.getField())).map(fld -> fld.getField()).distinct()
				.collect(Collectors.joining(", "))).append(" from ").append(sobj.getName()).append(" where id in ")
				.append(Dtils.joinAsInClause(Dtils.map(insertsSuccess, rec -> rec.getId())))
				.toString();
		SoqlQueryState state = conn.executeSoql(soql, monitor);
		Map<String, SfdcRecord> recordsMap = Dtils.toMap(insertsSuccess, rec -> rec.getId());
		// Query results are matched back by Id. A returned row with no matching inserted record is
		// ignored.
		for (SfdcRecord newRec : state.getRecords()) {
			if (recordsMap.containsKey(newRec.getId())) {
				recordsMap.get(newRec.getId()).setValues(newRec.getValues());
			}
		}
	}

	private void searchData(String dataQuery) {
		// The term is stored even without a model, so execute applies it to the next model.
		this.dataQuery = dataQuery;
		if (model == null) {
			return;
		}

		model.setSearchData(dataQuery);
		refreshGrid();
	}

	private void searchFields(String fieldQuery) {
		// Like searchData, the term is stored first so a later fetch keeps the column filter.
		this.fieldQuery = fieldQuery;
		if (model == null) {
			return;
		}

		model.setFieldQuery(fieldQuery);
		refreshGrid();
	}

	/**
	 * Does nothing unless there is query text and both connections are set. It then asks before
	 * dropping unsaved edits on either side, fetches both result sets, and rebuilds the grid.
	 */
	private void refresh() {
		if (Dtils.isBlank(this.txtSoql.getText()) || this.connSource == null || this.connTarget == null) {
			return;
		}

		// Selected text wins over the whole editor, so one query out of several can be compared.
		// Because of this, a selection overrides the full text that execute() stores just before
		// calling here.
		this.soql = this.txtSoql.getSelectedText();
		if (Dtils.isBlank(soql)) {
			soql = this.txtSoql.getText();
		}

		if (model != null && (!model.getChangedSourceRecords().isEmpty() || !model.getChangedTargetRecords().isEmpty())
				&& !Utils.openQuestion("Changes have been made",
						"Some changes have been made but not saved yet. Are you sure you want to discard the changes and refresh?")) {
			return;
		}

		refresher.runInExecutingWidget(this, "Fetching Data...", monitor -> {
			// Fetching and building the model happen inside the executing widget's callback.
			// initGrid sends all widget work through syncExec or syncCall, so it works from there.
			CompareDataModel model = execute(connSource, connTarget, this.soql);
			initGrid(model);
		});
	}

	private void initGrid(CompareDataModel model) {
		// The model is set first. Handlers called from now on, such as selection, menus and
		// export, work against the new data.
		this.model = model;

		Utils.syncExec(() -> {
			Utils.disposeChildren(gridComp);
			btnComparedBy.setText(getComparedByLabel(model));
		});

		// A new options object is built each time, so the grid always shows the current model's
		// columns, rows and provider.
		this.goptions = new DatagridMatrixOptions<CompareDataRow, CompareDataColumn>();
		this.goptions.setDefaultRowHeight(25);
		this.goptions.setDefaultRowHeaderWidth(400);
		this.goptions.setColumns(this.model.getColumns());
		this.goptions.setRows(this.model.getRows());
		this.goptions.setDefaultColumnHeaderHeight(30);
		this.goptions.setDefaultColumnWidth(200);
		// The provider is bound to this specific model, so an older grid never reads a model that
		// replaced it.
		this.goptions.setDataProvider(new DataProvider(model));
		this.goptions.setEditable(true);

		this.goptions.setMenuProvider(this::addMenuItems);
		this.goptions.setSelectionListener(sel -> handleSelection(sel));
		this.goptions.setExportOtherConsumer(eomgr -> {
			eomgr.add("Export Both Records as Csv", () -> this.export(CompareDataSide.both, "csv"));
			eomgr.add("Export Both Records as Tsv", () -> this.export(CompareDataSide.both, "tsv"));
			eomgr.add("Export Source Records as Csv", () -> this.export(CompareDataSide.source, "csv"));
			eomgr.add("Export Source Records as Tsv", () -> this.export(CompareDataSide.source, "tsv"));
			eomgr.add("Export Target Records as Csv", () -> this.export(CompareDataSide.target, "csv"));
			eomgr.add("Export Target Records as Tsv", () -> this.export(CompareDataSide.target, "tsv"));
		});

		this.grid = Utils.syncCall(() -> new DatagridMatrix<CompareDataRow, CompareDataColumn>(gridComp, goptions));
	}

	/**
	 * For example, compare fields Name and Code__c give a label such as "Compared by (Name,
	 * Code__c)", in the form Dtils.toSpacedCsv produces. Export also uses this label as a column
	 * header.
	 */
	private String getComparedByLabel(CompareDataModel model) {
		return new StringBuilder("Compared by (").append(Dtils.toSpacedCsv(model.getCompareFields())).append(")")
				.toString();
	}

	/**
	 * Only the first selected cell is shown. Its source and target values are turned into text and
	 * passed to the diff viewer.
	 */
	private void handleSelection(DatagridSelection sel) {
		if (!sel.isSelected() || sel.getSelectedRows().isEmpty() || sel.getSelectedColumns().isEmpty()) {
			return;
		}

		CompareDataRow row = grid.getRow(sel.getSelectedRows().get(0));
		CompareDataColumn col = grid.getColumn(sel.getSelectedColumns().get(0));

		diffWidget.setInput(TypeUtils.toString(model.getSourceValue(col, row)),
				TypeUtils.toString(model.getTargetValue(col, row)), null);
	}

	private void addMenuItems(DatagridMenuRequest req) {
		RfeMenuManager mgr = req.getMenuManager();
		// The anchor cell decides the column for every action. The edit actions apply that column
		// to every selected row, not to each selected cell.
		CompareDataRow row = grid.getRow(req.getAnchorRow());
		CompareDataColumn col = grid.getColumn(req.getAnchorColumn());
		if (col == null || row == null) {
			return;
		}

		mgr.add("View Value", () -> {
			Utils.showInfo(new StringBuilder("Cell Value: ").append(row).append(" - ").append(col.getField()).toString(),
					TypeUtils.toString(model.getValue(col, row)));
		});

		// Only offered when the anchor cell is errored, because only then does the record have
		// error messages to join.
		if (model.isErrored(col, row)) {
			mgr.add("View Error", () -> Utils.showInfo("Error Message",
					Dtils.join(model.getRecord(col, row).getErrors(), "\n\n")));
		}

		mgr.separator();
		// Each edit changes only the model. rerender then redraws so the new labels appear, and
		// nothing goes to the server until save.
		mgr.add("Copy to Source", () -> {
			for (int rowIndex : req.getSelection().getSelectedRows()) {
				model.copyToSource(col, grid.getRow(rowIndex));
			}
			grid.rerender();
		});

		mgr.add("Copy to Target", () -> {
			for (int rowIndex : req.getSelection().getSelectedRows()) {
				model.copyToTarget(col, grid.getRow(rowIndex));
			}
			grid.rerender();
		});

		mgr.add("Delete Source Record", () -> {
			for (int rowIndex : req.getSelection().getSelectedRows()) {
				model.deleteSource(col, grid.getRow(rowIndex));
			}
			grid.rerender();
		});

		mgr.add("Delete Target Record", () -> {
			for (int rowIndex : req.getSelection().getSelectedRows()) {
				model.deleteTarget(col, grid.getRow(rowIndex));
			}
			grid.rerender();
		});

		mgr.add("Revert Changes", () -> {
			for (int rowIndex : req.getSelection().getSelectedRows()) {
				model.revertChanges(col, grid.getRow(rowIndex));
			}
			grid.rerender();
		});
	}

	/**
	 * The suggested file name joins the two connection names, the object of the last fetch, the
	 * side and the format. The file is built in memory in a job run through the source connection,
	 * and then written in one go.
	 */
	private void export(CompareDataSide side, String format) {
		String file = Utils
				.openFileSaveDialog("comparedata-" + connSource.getName() + "-to-" + connTarget.getName() + "-" +
						soqlStmt.getSobject() + "-" + side + "." + format, format);
		if (Dtils.isBlank(file)) {
			return;
		}
		connSource.runInJob("Exporting Records...", monitor -> {
			StringWriter sw = new StringWriter();
			AbstractWriter<?> writer = createExportWriter(format, sw);
			writer.writeHeaders(getHeaders(side));

			List<CompareDataRow> rows = model.getRows();
			for (CompareDataRow row : rows) {
				Map<String, Object> writeRow = getWriteRow(side, row);
				// In top/bottom mode, rows from the side that is not being exported come back as
				// null and are skipped.
				if (writeRow != null) {
					writer.writeRow(writeRow);
				}
			}
			writer.flush();
			Dtils.writeFile(file, sw.toString());
			Utils.syncExec(() -> ActionsManager.instance.showFileGeneratedDialog(new File(file), "Records Exported",
					new StringBuilder("Records have been exported to file at ").append(new File(file).getAbsolutePath())
							.toString()));
		});

	}

	/**
	 * In side-by-side mode, each row carries both sides as separate columns, so columns are
	 * filtered by side here. In top/bottom mode, every column is kept and the side is chosen row
	 * by row in getWriteRow, with a leading Side column.
	 */
	private List<String> getHeaders(CompareDataSide side) {
		List<String> headers = new ArrayList<String>();
		if (renderMode.isSideBySide()) {
			headers.add(getComparedByLabel(model));
			headers.add("Diff Type");
			for (CompareDataColumn col : model.getColumns()) {
				if (side.isSource() && col.isSource() || side.isTarget() && col.isTarget() || side.isBoth()) {
					headers.add(col.getUILabel());
				}
			}
			return headers;
		}

		headers.add("Side");
		headers.add(getComparedByLabel(model));
		headers.add("Diff Type");
		headers.addAll(Dtils.map(model.getColumns(), fld -> fld.getField()));
		return headers;
	}

	/**
	 * Values are keyed by the same strings getHeaders uses: UI labels in side-by-side mode and
	 * field names in top/bottom mode. This lets the writer place each value under its header.
	 */
	private Map<String, Object> getWriteRow(CompareDataSide side, CompareDataRow row) {
		Map<String, Object> csvRow = new HashMap<String, Object>();
		if (renderMode.isSideBySide()) {
			csvRow.put(getComparedByLabel(model), row.getUILabel());
			csvRow.put("Diff Type", model.getDiffType(row));
			for (CompareDataColumn col : model.getColumns()) {
				// For a source export, a target column falls through both branches and is left
				// out, which matches the headers. For a both export, every column is written.
				if ((side.isSource() && col.isSource()) || (side.isTarget() && col.isTarget())) {
					csvRow.put(col.getUILabel(), model.getValue(col, row));
				} else if (side.isBoth()) {
					csvRow.put(col.getUILabel(), model.getValue(col, row));
				}
			}
			return csvRow;
		}

		// Example: a target export skips source rows, and a source export skips target rows. A
		// both export keeps every row.
		if (side.isSource() && !row.isSource()) {
			return null;
		} else if (side.isTarget() && row.isSource()) {
			return null;
		}

		csvRow.put("Side", row.isSource() ? "Source" : "Target");
		csvRow.put(getComparedByLabel(model), row.getUILabel());
		csvRow.put("Diff Type", model.getDiffType(row));
		for (CompareDataColumn col : model.getColumns()) {
			csvRow.put(col.getField(), model.getValue(col, row));
		}
		return csvRow;
	}

	/**
	 * Any format other than "tsv" (in any letter case) gives CSV.
	 */
	private AbstractWriter<?> createExportWriter(String format, Writer fw) {
		return "tsv".equalsIgnoreCase(format) ? new TsvWriter(fw, new TsvWriterSettings())
				: new CsvWriter(fw, new CsvWriterSettings());
	}

	/**
	 * Each connection runs its own processed copy of the query. The model takes result 0 as source
	 * and result 1 as target, in the order the two calls are passed.
	 */
	private CompareDataModel execute(Connection connSource, Connection connTarget, String soql) {
		String processedSoqlSource = ScriptExecutor.instance.processSoql(connSource, soql, null);
		String processedSoqlTarget = ScriptExecutor.instance.processSoql(connTarget, soql, null);

		List<SoqlQueryState> results = ParallelExecutor.call("Executing Soqls",
				() -> executeSoql(connSource, processedSoqlSource, maxRows),
				() -> executeSoql(connTarget, processedSoqlTarget, maxRows)
		);
		// History records the query as typed, not the processed text, once for each connection.
		ExecutionHistoryService.INSTANCE.add(connSource.getName(), soql, null);
		ExecutionHistoryService.INSTANCE.add(connTarget.getName(), soql, null);

		// keep selected compare fields while the sobject stays the same
		prevStmt = soqlStmt;
		// Only the source text is parsed. Its object and field list drive the model and later
		// export names.
		soqlStmt = SfSqlUtils.parseSoql(processedSoqlSource);

		// Compare fields are kept only while the object stays the same, compared without regard to
		// case. The first fetch or a different object clears them, and the model then picks its
		// own.
		if (prevStmt == null || !soqlStmt.getSobject().equalsIgnoreCase(prevStmt.getSobject())) {
			compareFields.clear();
		}

		CompareDataModel model = new CompareDataModel(renderMode, results.get(0),
				results.get(1), soqlStmt.getSobject(), soqlStmt.getFields(), compareFields);
		// Carries the current view mode and both search terms into the new model, so a fetch keeps
		// the user's filters.
		model.setViewMode(viewMode);
		model.setSearchData(this.dataQuery);
		model.setFieldQuery(fieldQuery);
		return model;
	}

	/**
	 * Fetches the first batch and, if it is not done, asks for one more batch with the row limit.
	 * Any failure is wrapped with the connection name, so it is clear which side failed.
	 */
	private SoqlQueryState executeSoql(Connection conn, String soql, int maxRows) {
		try {
			NullProgressMonitor monitor = new NullProgressMonitor();
			SoqlQueryState state = conn.executeSoql(soql, monitor);

			if (!state.isDone() && state.getRecords().size() < maxRows) {
				state = conn.executeSoqlNextBatch(state, maxRows, 1, monitor);
			}
			return state;
		} catch (Exception e) {
			throw new BusinessException(new StringBuilder("Error executing soql in connection [").append(conn.getName())
					.append("]. ").append(e.getMessage()).toString(), e);
		}
	}

	private void createTextWidget(RfeSash sash) {
		this.txtSoql = new CodeViewer(sash, false, false);
	}

	private void createToolbar() {
		this.tb = new RfeToolBar(this);
		this.cboSourceConn = new ComboConns(tb, this.connSource);
		// Selection notifications are off. The widget reads the chosen connections only when
		// Compare or Build Soql is used.
		cboSourceConn.setSelectionNotificationEnabled(false);
		this.tb.addLabel("Source:", 40);
		tb.addControl(cboSourceConn, 200);
		this.tb.button("link-editor.gif", null, "Switch connections", () -> switchConnections());

		this.cboTargetConn = new ComboConns(tb, this.connTarget);
		cboTargetConn.setSelectionNotificationEnabled(false);
		this.tb.addLabel("Target:", 40);
		tb.addControl(cboTargetConn, 200);

		tb.addMenu("Build Soql", null, null, mgrChild -> {
			mgrChild.add("From Object", () -> selectObject());
			mgrChild.add("From History", () -> selectSoqlFromHistory());
		});

		tb.separator();
		tb.buttonExecute("Compare", "Compare the data", () -> execute());
		tb.separator();
		tb.addStatus("", 1000);
	}

	private void selectSoqlFromHistory() {
		ExecutionHistoryDialog dialog = new ExecutionHistoryDialog(Utils.getMainShell(), ScriptType.soql);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		txtSoql.setText(CodeLanguage.sfsql, dialog.getSelection().getText());
	}

	/**
	 * The current combo choices become the active connections. Only objects present on both sides
	 * are offered, and the generated query replaces the editor text.
	 */
	private void selectObject() {
		this.connSource = this.cboSourceConn.getConnectedConnection();
		this.connTarget = this.cboTargetConn.getConnectedConnection();
		if (connSource == null || connTarget == null) {
			this.tb.setStatusError("Select Source and Target Connections and try again.");
			return;
		}

		ListSelectionOptions<SobjectSummary> options = new ListSelectionOptions<SobjectSummary>();
		options.setMulti(false);
		options.setEmptyIsOk(false);
		options.setAvailableItems(getSobjects());
		options.setSelectedItems(selectedSobject == null ? new ArrayList<SobjectSummary>()
				: Dtils.listOf(selectedSobject));
		options.setSearchMessage("Select the Object whose data to be compared");

		ListSelectionDialog2<SobjectSummary> dialog = new ListSelectionDialog2<SobjectSummary>(Utils.getMainShell(),
				"Select Sobject", null, options);

		if (!Utils.isOk(dialog.open())) {
			return;
		}

		selectedSobject = dialog.getSelection().get(0);
		this.txtSoql.setText(CodeLanguage.sfsql, Utils.callInProgressDialog("Building Soql...",
				IProgressMonitor.UNKNOWN, monitor -> buildSobjectSoql(selectedSobject)));
	}

	/**
	 * A field is kept only if it is on both sides and is not ignored, not an Id and not
	 * auto-number on the source. Example: source Id, Name, Amount__c, CreatedDate and target Id,
	 * Name, Amount__c, Extra__c give "select Name, Amount__c, Id from X".
	 */
	private String buildSobjectSoql(SobjectSummary sobj) {
		boolean hasName = false;
		// A map that ignores case, so source and target names match even when their letter case
		// differs. The target's spelling is used in the query.
		Map<String, Boolean> fieldsMap = Dtils.newMapIgnoreCase();
		for (SobjectField fld : connSource.getSobjectInProgress(sobj.getName()).getFields()) {
			if (Dtils.containsIgnoreCase(ignoredFields, fld.getName()) || fld.isId() || fld.isAutoNumber()) {
				continue;
			}
			fieldsMap.put(fld.getName(), true);
		}

		List<String> fields = new ArrayList<String>();
		for (SobjectField fld : connTarget.getSobjectInProgress(sobj.getName()).getFields()) {
			if (fld.isId() || !fieldsMap.containsKey(fld.getName())) {
				continue;
			} else if (fld.getName().equalsIgnoreCase("Name")) {
				hasName = true;
				continue;
			}
			fields.add(fld.getName());
		}
		Collections.sort(fields);
		// Name goes first and Id last, but only when Name is common to both. Without Name, the
		// query has neither.
		if (hasName) {
			fields.add(0, "Name");
			fields.add("Id");
		}

		return new StringBuilder("select ").append(Dtils.join(fields, ", ")).append(" from ")
				.append(sobj.getName()).toString();
	}

	/**
	 * Returns the target's summaries for objects whose names, compared without regard to case,
	 * also appear on the source. Tag, history and change-event objects are dropped from both
	 * sides, and the result is sorted by UI label.
	 */
	private List<SobjectSummary> getSobjects() {
		List<SobjectSummary> sobjectsList = new ArrayList<SobjectSummary>();
		Map<String, Boolean> sobjects = Dtils.newMapIgnoreCase();

		// 1. Remove source sobjects which Tag/History/EventStream objects
		// 2. Retain only common objects in both source and target
		// 3. Sort sobjects by label

		for (SobjectSummary sobj : this.cboSourceConn.getConnectedConnection().getSobjects(false).getSobjects()) {
			if (sobj.isTagObject() || sobj.isHistoryObject() || sobj.isChangeEventObject()) {
				continue;
			}
			sobjects.put(sobj.getName(), true);
		}

		for (SobjectSummary sobj : this.cboTargetConn.getConnectedConnection().getSobjects(false).getSobjects()) {
			if (sobj.isTagObject() || sobj.isHistoryObject() || sobj.isChangeEventObject()) {
				continue;
			}
			if (sobjects.containsKey(sobj.getName())) {
				sobjectsList.add(sobj);
			}
		}
		Collections.sort(sobjectsList, TypeUtils.compare(v -> v.getUILabel()));
		return sobjectsList;
	}

	private void execute() {
		this.connSource = this.cboSourceConn.getConnectedConnection();
		this.connTarget = this.cboTargetConn.getConnectedConnection();
		if (connSource == null || connTarget == null) {
			this.tb.setStatusError("Please select Source and Target Connections and try again");
			return;
		} else if (connSource.getId().equals(connTarget.getId())) {
			this.tb.setStatusError("Please different Source and Target Connections and try again");
			return;
		} else if (Dtils.isBlank(txtSoql.getText())) {
			this.tb.setStatusError(
					"Please enter the Soql to be used to fetch data to be compared and try again");
			return;
		}
		// refresh may still use only the selected part of this text.
		this.soql = this.txtSoql.getText();
		refresh();
	}

	/**
	 * Only the combos are swapped. connSource and connTarget change the next time Compare or Build
	 * Soql reads the combos.
	 */
	private void switchConnections() {
		Connection connSource = this.cboSourceConn.getConnection();
		Connection connTarget = this.cboTargetConn.getConnection();
		this.cboSourceConn.setConnection(connTarget);
		this.cboTargetConn.setConnection(connSource);
	}

	/**
	 * Only a redraw is needed, because getLabels reads the flag on each render.
	 */
	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		if (this.grid != null) {
			this.grid.refresh();
		}
	}

	/**
	 * Without a model the choice is ignored, and the field keeps its old value.
	 */
	private void changeViewMode(CompareDataViewMode viewMode) {
		if (model == null) {
			return;
		}

		this.viewMode = viewMode;
		model.setViewMode(viewMode);
		refreshGrid();
	}

	/**
	 * Re-feeds the grid with the model's current filtered rows and columns and shows the model's
	 * status text. It needs a grid, so it is only reached once a model has been built.
	 */
	private void refreshGrid() {
		grid.setInput(model.getRows(), model.getColumns());
		tbGrid.setStatus(model.getStatus());
	}
}
