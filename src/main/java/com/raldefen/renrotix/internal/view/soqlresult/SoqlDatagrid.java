/*
 * A composite that runs a SOQL query and shows the result in an editable datagrid, with an
 * optional toolbar above it and an optional child-records panel below it. Each setNewInput variant
 * loads a SoqlQueryState, and execute schedules a SoqlQueryJob whose callback either rebuilds the
 * grid (handleQuerySuccess) or replaces it with an error panel (handleQueryError). The grid's
 * data, column and row providers all read one SoqlDataModel, which this class keeps pointed at the
 * current query state. Edits change the records inside that state and set the dirty flag reported
 * to the callback, and save sends pending inserts, updates and deletes in batches. The same state
 * and model also feed batch fetching, sorting, searching, clipboard copies and bulk cell updates.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.PrevNextWidget;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.SfdcWarningDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.SoqlExecutionException;
import com.raldefen.renrotix.internal.connection.model.RestError;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.formula.FormulaService;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.restclient.HttpException;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Implements the toolbar's callback interface, so toolbar actions such as refresh, save, toggles
 * and searches call back into this class.
 */
public class SoqlDatagrid extends RfeFillingComposite implements SoqlDatagridToolbarCallback {

	/**
	 * Preference key holding "form" or "normal"; read when the view mode is first set up and
	 * written by toggleView when saveViewToggleState is true.
	 */
	private static final String PREF_VIEWMODE = "soqlDatagrid.viewMode"; //$NON-NLS-1$
	/**
	 * Pattern for DateTime.valueOfGmt literals in copyAsApexCode; it is applied with zone Z, so
	 * values are written in UTC.
	 */
	private static final String DATETIME_COPY_APEX_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_COPY_APEX_FORMAT = "yyyy-MM-dd";
	/**
	 * Upper bound passed to Dtils.getInt, with 1 as the lower bound, when the write batch size
	 * preference is turned into the partition size in performBatchedSave.
	 */
	private static final int MAX_SAVE_PER_CALL = 200;

	/**
	 * Random id fixed for the life of this instance and returned by getInstanceId.
	 */
	private String instanceId = Utils.randomUuid();

	/**
	 * Starts from the user preference; setNewInputNewRecords forces it to true.
	 */
	private boolean showFieldInfo = Preferences.isSoqlShowFieldInfo();
	private boolean showSystemFields;
	private boolean showAuditFields;
	/**
	 * Holds at most one entry, because sort clears the list before adding the new SortInfo.
	 */
	private List<SortInfo> sorts = new ArrayList<>();
	/**
	 * Replaced on each successful query and on refresh; the constructor starts it as an empty
	 * state, so getters can be called before any query has run.
	 */
	private SoqlQueryState queryState;
	/**
	 * Non-blank after a failed query. It switches the status line, the title ("Soql Error"),
	 * hasChildRecords, isEditingAllowed and viewError, and it is cleared when a query starts or
	 * succeeds.
	 */
	private String executionError;
	private Datagrid grid;
	private SoqlQueryError queryError;
	private LongText textNoRecords;
	private SoqlDatagridActionsCallback callback;
	private PrevNextWidget prevNextWidget;
	private boolean executing;
	/**
	 * In form view each record is a column, so record indexes come from selected columns instead
	 * of rows (see getSelectedRecords, addNewRow, toggleView).
	 */
	private boolean formView = getInitialFormViewState();
	/**
	 * Row that handleQuerySuccess selects after rebuilding the grid; set back to 0 by each new
	 * input.
	 */
	private int currentRowIndex;
	/**
	 * Kept in step with the callback through markDirty and clearDirty.
	 */
	private boolean dirty;
	/**
	 * Set only by setNewInputNewRecords; it enables addNewRow and duplicateRecord and makes
	 * isRefreshAvailable return false.
	 */
	private boolean newRecordsAllowed;
	private boolean updatesAllowed;
	private ExecutingWidget executingWidget;
	private ChildRecordsViewerDialog childViewer;
	/**
	 * Lazy cache of the child relationship fields parsed from the SOQL; null means not parsed yet,
	 * and new input or a successful query sets it back to null.
	 */
	private List<String> childFields = new ArrayList<>();

	private SoqlDatagridToolbar toolbar;
	/**
	 * When false, toggling the view leaves the stored view-mode preference unchanged.
	 */
	private boolean saveViewToggleState = true;
	private SoqlDatagridDataProvider dataProvider;
	private SoqlDatagridColumnProvider columnProvider;
	private SoqlDatagridRowProvider rowProvider;
	private ChildRecordsViewerWidget childWidget;
	private SashForm sash;
	private Label childRecordsStatus;
	private Composite cmpChild;
	private Consumer<DatagridSelection> selectionListener;
	/**
	 * Runs refreshInternal's query inside an executing widget; isRefreshing reports whether it is
	 * still running.
	 */
	private Refresher refresher = new Refresher();
	private RfeFillingComposite compResults;
	/**
	 * Both search strings are kept even while no grid exists, so handleQuerySuccess and
	 * handleRefreshQuerySuccess can apply them again to the rebuilt model.
	 */
	private String rowsSearchQuery;
	private String colsSearchQuery;
	private ScriptExecutionOptions options;
	private SoqlDataGridOptions gridOptions;
	private Consumer<String> titleConsumer;
	private String name;
	private String userSoql;
	/**
	 * When set, refreshInternal calls this instead of running its own query.
	 */
	private Runnable refreshHandler;
	private SoqlDataModel dataModel;
	private boolean pinned;

	public SoqlDatagrid(Composite parent, SoqlDatagridActionsCallback callback, boolean showToolbar) {
		this(parent, callback, showToolbar, null);
	}

	/**
	 * The title consumer is assigned after the delegating constructor has finished; no query runs
	 * during construction, so no title is sent before it is set.
	 */
	public SoqlDatagrid(Composite parent, SoqlDatagridActionsCallback callback, boolean showToolbar, Consumer<String> titleConsumer) {
		this(parent, callback, showToolbar, null, null, false, null);
		this.titleConsumer = titleConsumer;
	}

	/**
	 * Packs the parameters into SoqlDataGridOptions. The main constructor has already installed a
	 * default callback, so a null argument here keeps that default.
	 */
	public SoqlDatagrid(Composite parent, SoqlDatagridActionsCallback callback, boolean showToolbar, String sobjName,
			Consumer<RfeMenuManager> previewMenuConsumer, boolean childRecordsMode, List<String> parentFields) {
		this(parent, new SoqlDataGridOptions() //
				.setParentFields(parentFields) //
				.setChildRecordsMode(childRecordsMode) //
				.setShowToolbar(showToolbar) //
				.setSobjName(sobjName) //
				.setPreviewMenuConsumer(previewMenuConsumer) //
		);
		if (callback != null) {
			this.callback = callback;
		}
	}

	/**
	 * Main constructor. The order matters: the form-view override is applied before the data model
	 * is built with it, and the toolbar is created before any results composite, so in the
	 * one-column GridLayout it stays above the grid.
	 */
	public SoqlDatagrid(Composite parent, SoqlDataGridOptions gridOptions) {
		super(parent, SWT.NONE);

		this.gridOptions = gridOptions;
		// An explicit form-view option overrides the license and preference based initial value.
		if (gridOptions.getFormView() != null) {
			formView = gridOptions.getFormView();
		}

		dataModel = new SoqlDataModel(this, gridOptions, formView);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 3;
		gridLayout.marginWidth = 3;
		gridLayout.marginHeight = 3;
		gridLayout.horizontalSpacing = 3;
		setLayout(gridLayout);

		// The callback field is always null at this point, so this installs a default callback
		// that markDirty and clearDirty can call; the other constructors replace it afterwards
		// when they are given one.
		callback = callback == null ? new AbstractSoqlActionsCallback() : callback;
		queryState = new SoqlQueryState();
		createToolBar();

		if (toolbar != null) {
			// Passes the toolbar's hide-column toggles to the model, so the first render already
			// matches them.
			dataModel.setHideCols(toolbar.isHideNullCols(), toolbar.isHideBooleanFalseCols(), toolbar.isHideSystemCols(), toolbar.isHideFormulaCols());
		}
	}

	private void createToolBar() {
		if (gridOptions.isShowToolbar()) {
			toolbar = new SoqlDatagridToolbar(this, gridOptions.getSobjName(), this, gridOptions);
			toolbar.setCallback(this);
			toolbar.refreshActionsState();
		}
	}

	/**
	 * A free license always starts in normal view. Otherwise a blank preference falls back to
	 * "normal", and only a case-insensitive "form" selects form view.
	 */
	private static boolean getInitialFormViewState() {
		if (LicenseService.INSTANCE.isFree()) {
			return false;
		}
		return Dtils.firstNotBlank(Preferences.getString(PREF_VIEWMODE), "normal").equalsIgnoreCase("form");
	}

	/**
	 * Prepares the grid for creating records without running a query: columns come from the
	 * object's fields, the given records are turned into new records, and the state is rendered
	 * directly through handleQuerySuccess.
	 */
	public void setNewInputNewRecords(Connection conn, String sobject, List<SfdcRecord> recs) {

		showFieldInfo = true;
		// No SOQL is set, so hasChildRecords and isViewQueryEnabled both return false in this
		// mode.
		queryState.setNewInput(conn, null);

		SobjectDetails sobj = conn.getSobjectInProgress(sobject);
		queryState.setSobject(sobj);
		// Custom metadata objects get only custom fields plus label and developername as columns;
		// other objects get every creatable field.
		if (sobj.isCustomMetadataObject()) {
			// ignore system fields like Developer_name, Language etc for Custom metadata
			// records
			sobj.getFields().stream()
					.filter(field -> field.isCustom() || field.getName().equalsIgnoreCase("label")
							|| field.getName().equalsIgnoreCase("developername"))
					.forEach(field -> queryState.addField(field.getName()));
		} else {
			queryState.getSobject().getCreatableFields().forEach(field -> queryState.addField(field.getName()));
		}
		// An empty or null list becomes one blank record, so the grid has a row to type into.
		if (recs == null || recs.isEmpty()) {
			recs = new ArrayList<>();
			recs.add(new SfdcRecord());
		}
		for (SfdcRecord rec : recs) {
			// The id is removed both through the setter and from the values map; with a blank id,
			// deleteMarkSelectedRecords drops such a row instead of marking it deleted.
			rec.setId(null);
			rec.getValues().remove("id");
			rec.setNew(true);
			queryState.getRecords().add(rec);
		}

		// Inserts only: updatesAllowed stays false until an insert batch has been saved without
		// errors.
		newRecordsAllowed = true;
		updatesAllowed = false;
		handleQuerySuccess(queryState);
		// Must come after handleQuerySuccess, which clears the dirty flag.
		markDirty();
	}

	/**
	 * Shows records that were fetched elsewhere; no job is scheduled, and the current state is
	 * only swapped in by handleQuerySuccess. With null records the result is an empty state that
	 * has only the SOQL and the connection.
	 */
	public void setNewInput(Connection conn, String query, SfdcRecordSet records) {

		SoqlQueryState soqlQueryState = new SoqlQueryState().setSoql(query);

		if (records != null) {
			soqlQueryState //
					.setRecords(records.getRecords()) //
					.setSobject(records.getSobject()) //
					.setDone(true).setTotalSize(records.getTotalSize()) //
					.setFields(new ColumnsDeriver(records).getFields().stream().map(field -> new SoqlField(field))//
							.collect(Collectors.toList())); //
			// Derives the fields again, this time from the assembled state, and replaces the list
			// set just above from the raw record set.
			soqlQueryState.setFields(new ColumnsDeriver(soqlQueryState).getFields().stream().map(field -> new SoqlField(field))//
					.collect(Collectors.toList()));
		}
		soqlQueryState.setConnection(conn);

		handleQuerySuccess(soqlQueryState);
	}

	/**
	 * Shortcut: no name, the processed SOQL is the user's SOQL, default batch size and default
	 * options.
	 */
	public void setNewInput(Connection conn, String soql) {
		setNewInput(null, conn, soql, soql, SoqlQueryState.default_batchsize, new ScriptExecutionOptions());
		updatesAllowed = true;
	}

	/**
	 * The user's SOQL and the processed SOQL are kept apart: the state runs the processed one,
	 * while userSoql is shown in the error panel and passed to executeIn.
	 */
	public void setNewInput(String name, Connection conn, String soql, String processedSoql, int batchSize, ScriptExecutionOptions options) {

		this.name = name;
		if (options == null) {
			options = new ScriptExecutionOptions();
		}
		this.options = options;
		this.userSoql = soql;
		queryState.setNewInput(conn, processedSoql);
		queryState.setBatchSize(batchSize);
		queryState.setIncludeDeleted(options.isIncludeDeletedRecords());
		queryState.setToolingApi(options.isUseToolingApi());
		queryState.setQueryPassThrough(options.isExecuteDirect());
		queryState.setRawOutput(options.isRawOutput());
		currentRowIndex = 0;
		updatesAllowed = true;
		// Clears the cached child fields so getChildFields parses the new query.
		childFields = null;
		execute();
	}

	/**
	 * Single-record mode keyed by object type and id; an open child-records dialog is closed
	 * because it belongs to the previous record.
	 */
	public void setNewInput(Connection conn, String type, String id) {
		queryState.setNewInput(conn, type, id);
		currentRowIndex = 0;
		updatesAllowed = true;
		childFields = null;
        if(childViewer != null) {
            childViewer.close();
            childViewer = null;
        }

		execute();
	}

	/**
	 * If a query is already loaded, only the SOQL is swapped and a partial refresh keeps the
	 * existing grid; the conn argument is used only when nothing is loaded yet.
	 */
	public void setNewSoql(Connection conn, String soql) {
		if (queryState != null && queryState.getSoql() != null) {
			queryState.setSoql(soql);
			refreshInternal(false);
		} else {
			setNewInput(conn, soql);
		}
	}

	/**
	 * The old view controls are disposed first, so the executing widget is the only control under
	 * the toolbar while the job runs. The job reports back through handleQuerySuccess or
	 * handleQueryError.
	 */
	private void execute() {
		executing = true;
		executionError = null;
		disposeViewControls();
		createExecutingWidget();

		// Passes -1 where fetchNextBatch passes the number of rows the license still allows.
		Utils.scheduleJob(new SoqlQueryJob(queryState, options, -1, resp -> handleQuerySuccess(resp), e -> handleQueryError(e)));
	}

	private void createExecutingWidget() {
		if (toolbar != null) {
			toolbar.setStatus("Executing...");
		}
		// The null argument means this widget gets no cancel action, unlike the batch fetch
		// widget.
		executingWidget = new ExecutingWidget(this, "Executing Soql...", null);
		layout(true);
	}

	/**
	 * Fetches one or more further pages as a chain of jobs that share one BatchInfo. A batch count
	 * of 1 or less becomes 1. Cancelling sets a flag that is checked only after a batch completes,
	 * so the request already running still finishes.
	 */
	@Override
	public void fetchNextBatch(int batches) {

		// The license checks run before any state or widget changes.
		LicenseLimits.instance.ensureCanAddMoreRowsToSoqlDataGrid(queryState.getRecords().size());
		LicenseLimits.instance.ensureCanFetchNextBatches(batches);

		executing = true;
		if (executingWidget != null) {
			executingWidget.dispose();
		}

		BatchInfo batchInfo = new BatchInfo();
		batchInfo.totalBatches = batches <= 1 ? 1 : batches;
		batchInfo.currentBatch = 1;

		// The cancel action only sets the shared flag; handleMultiFetchNextBatchSuccess reads it
		// when the current batch ends.
		executingWidget = new ExecutingWidget(this, getBatchFetchStatus(batchInfo), () -> {
			batchInfo.cancelled.set(true);
		});
		layout(true);

		if (toolbar != null) {
			toolbar.refreshActionsState();
			toolbar.setStatus(getBatchFetchStatus(batchInfo));
		}

		Utils.scheduleJob(new SoqlQueryJob(queryState, options, getRecordsThatCanStillBeAdded(), queryStateInline -> {
			handleMultiFetchNextBatchSuccess(queryStateInline, batchInfo);
		}, e -> handleFetchNextBatchError(e)));
	}

	/**
	 * Rows the license still allows: the grid row limit minus the records loaded. For example, a
	 * limit of 1000 with 400 loaded leaves 600.
	 */
	private int getRecordsThatCanStillBeAdded() {
		return LicenseLimits.instance.getSoqlDataGridRowsCount() - queryState.getRecords().size();
	}

	/**
	 * For example, 3 batches at batch 2 gives "Fetching 2 of 3 batches", Integer.MAX_VALUE as the
	 * total shows "all", and a single batch gives "Fetching next batch".
	 */
	private String getBatchFetchStatus(BatchInfo batchInfo) {
		return batchInfo.totalBatches <= 1 ? "Fetching next batch"
				: "Fetching " + batchInfo.currentBatch + " of "
						+ (batchInfo.totalBatches == Integer.MAX_VALUE ? "all" : String.valueOf(batchInfo.totalBatches)) + " batches";
	}

	/**
	 * Runs after each batch: it updates the status, rebuilds the columns (new records can bring
	 * new fields) and refreshes the grid, then either stops or schedules the next batch with the
	 * same BatchInfo.
	 */
	private void handleMultiFetchNextBatchSuccess(SoqlQueryState queryState, BatchInfo batchInfo) {

		updateToolbarStatus();
		refreshToolbarControls();

		dataModel.reinitCols();
		grid.refresh();

		// Stops when the requested count is reached, the server reports the query done, or the
		// user cancelled. For example, with totalBatches 3 it stops after the callback for batch
		// 3.
		if (batchInfo.currentBatch >= batchInfo.totalBatches || queryState.isDone() || batchInfo.cancelled.get()) {
			executing = false;
			refreshToolbarControls();

			if (executingWidget != null) {
				executingWidget.dispose();
				layout(true);
			}
		} else {
			batchInfo.currentBatch++;
			String batchFetchStatus = getBatchFetchStatus(batchInfo);
			executingWidget.setStatus(batchFetchStatus);
			if (toolbar != null) {
				toolbar.setStatus(batchFetchStatus);
			}

			// Chains through its own callback with the query state passed in, not the field, so
			// every batch continues the same query.
			Utils.scheduleJob(new SoqlQueryJob(queryState, options, getRecordsThatCanStillBeAdded(), queryResult -> {
				handleMultiFetchNextBatchSuccess(queryResult, batchInfo);
			}, e -> handleFetchNextBatchError(e)));
		}

	}

	/**
	 * Full rebuild after a query: resets the error and executing flags, swaps in the new state,
	 * disposes the old view and builds a new composite, sash and Datagrid with fresh providers. It
	 * then opens the child panel if the SOQL selects child records, applies the saved searches
	 * again and reports the total size.
	 */
	public void handleQuerySuccess(SoqlQueryState queryState) {

		// check for disposed is important as we are making REST calls outside the UI
		// thread
		if (isDisposed()) {
			return;
		}

		// This method can be reached from jobs that make REST calls outside the UI thread, and the
		// isDisposed check above guards against a widget closed in the meantime.
		executing = false;
		executionError = null;
		childFields = null;

		this.queryState = queryState;
		// The model must hold the new state before the providers below are created, because all
		// three read it.
		dataModel.setQueryState(queryState);

		if (toolbar != null) {
			dataModel.setHideCols(toolbar.isHideNullCols(), toolbar.isHideBooleanFalseCols(), toolbar.isHideSystemCols(), toolbar.isHideFormulaCols());
		}

		// The object name in the options becomes null when the result has no sobject.
		gridOptions.setSobjName(queryState.getSobject() != null ? queryState.getSobject().getName() : null);
		updateTitle();

		// Clears the dirty flag, which is why setNewInputNewRecords and toggleView mark it again
		// afterwards.
		clearDirty();
		updateToolbarStatus();
		disposeViewControls();

		compResults = new RfeFillingComposite(this);

		dataProvider = null;
		columnProvider = null;
		rowProvider = null;

		// The sash stacks the grid on top and, when initChildWidget adds it, the child composite
		// below.
		sash = new RfeSash(compResults, SWT.VERTICAL);
		sash.setLayoutData(Utils.newGridDataFilling());
		sash.setLayout(Utils.newGridLayout());

		DatagridOptions datagridOptions = new DatagridOptions();
		// Column width comes from the defaults of the fresh DatagridOptions.
		columnProvider = new SoqlDatagridColumnProvider(dataModel, datagridOptions.getDefaultColumnWidth());
		rowProvider = new SoqlDatagridRowProvider(dataModel);
		dataProvider = new SoqlDatagridDataProvider(dataModel);
		// The grid is editable unless the query is a count query or the license turns grid editing
		// off.
		datagridOptions.setConn(queryState.getConnection()) //
				.setDataProvider(dataProvider) //
				.setRowProvider(rowProvider) //
				.setColumnProvider(columnProvider) //
				.setMenuProvider(new SoqlDatagridMenuBuilder(this, queryState.getConnection(), queryState, dataProvider)) //
				.setSortProvider(new SoqlSortProvider(this)) //
				.setNullString(Preferences.getSoqlNullString()) //
				.setSaveListener(this::save) //
				.setSelectionListener(selection -> handleSelection(selection)) //
				.setAddDefaultExportOptions(false) //
				.setEditable(canSoqlResultsBeEdited(queryState));

		grid = new Datagrid(sash, datagridOptions);
		// Selects the stored row, which is 0 after any new input unless setCurrentRow changed it.
		grid.selectRow(currentRowIndex);

		boolean hasChildRecords = hasChildRecords();

		// The child panel opens by itself whenever the SOQL selects child relationships, and the
		// toolbar toggle follows it.
		if (hasChildRecords) {
			initChildWidget();
			toggleChildRecords(true);
			if (toolbar != null) {
				toolbar.setToggleChildGrid(true);
			}
		} else if (toolbar != null) {
			toolbar.setToggleChildGrid(false);
		}

		compResults.layout();
		refreshToolbarControls();

		// The searches are applied again with force set, so the new model is filtered the same way
		// as the previous one.
		if (Dtils.isNotBlank(rowsSearchQuery)) {
			searchRows(rowsSearchQuery, true);
		}
		if (Dtils.isNotBlank(colsSearchQuery)) {
			searchColumns(colsSearchQuery, true);
		}

		layout();

		// Reports the server's total size, not the number of loaded rows.
		if (gridOptions.getRecordsCountConsumer() != null) {
			gridOptions.getRecordsCountConsumer().accept(queryState.getTotalSize());
		}
		// Runs last, after layout, so the child panel starts with the related records of the
		// initial selection.
		if (hasChildRecords) {
			handleSelection(grid.getSelection());
		}
	}

	/**
	 * Partial refresh: the existing grid and providers are kept and only the state changes. The
	 * first cell is selected, and the child panel and the cached child fields are left as they
	 * are.
	 */
	private void handleRefreshQuerySuccess(SoqlQueryState queryState) {

		// check for disposed is important as we are making REST calls outside the UI
		// thread
		if (isDisposed()) {
			return;
		}

		executing = false;
		executionError = null;

		this.queryState = queryState;
		dataModel.setQueryState(queryState);
		// There may be no grid here, for example after an error panel replaced it; then only the
		// status, title and searches are updated.
		if (grid != null) {
			grid.refresh();

			// select the first row
			grid.setSelection(new DatagridSelection(Dtils.listOf(0), Dtils.listOf(0)));
		}

		gridOptions.setSobjName(queryState.getSobject() != null ? queryState.getSobject().getName() : null);
		updateTitle();
		clearDirty();
		updateToolbarStatus();
		refreshToolbarControls();

		if (Dtils.isNotBlank(rowsSearchQuery)) {
			searchRows(rowsSearchQuery, true);
		}
		if (Dtils.isNotBlank(colsSearchQuery)) {
			searchColumns(colsSearchQuery, true);
		}

		layout();

		if (gridOptions.getRecordsCountConsumer() != null) {
			gridOptions.getRecordsCountConsumer().accept(queryState.getTotalSize());
		}
	}

	/**
	 * Creates the child panel only when none exists or the old one is disposed. It must run before
	 * toggleChildRecords, whose two weights expect the grid and this composite as the sash's two
	 * children.
	 */
	private void initChildWidget() {
		if (childWidget == null || Utils.isDisposed(childWidget)) {
			Utils.dispose(childWidget);
	
			cmpChild = new RfeFillingComposite(sash);
	
			childRecordsStatus = new Label(cmpChild, SWT.NONE);
			childWidget = new ChildRecordsViewerWidget(cmpChild, queryState.getConnection(), queryState, getChildFields());
		} 
	}

	/**
	 * Sends the records behind the current selection to the child panel, and then passes the raw
	 * selection on to any outside listener.
	 */
	private void handleSelection(DatagridSelection selection) {

		if (childWidget != null) {
			List<SfdcRecord> selectedRecords = getSelectedRecords();
			// For example, selecting 3 rows shows "Related Records of 3 Parent Records".
			childRecordsStatus.setText("Related Records of " + selectedRecords.size() + " Parent Records");
			cmpChild.layout();

			childWidget.setParentRecords(selectedRecords);
		}
		if (selectionListener != null) {
			selectionListener.accept(selection);
		}
	}

	/**
	 * Ensures the panel exists and is shown, chooses the relationship, and only then sets the
	 * parent records so they load for that relationship.
	 */
	public void viewChildRecords(ChildField childField) {
		initChildWidget();
		toggleChildRecords(true);
		childWidget.viewChildField(childField);
		childWidget.setParentRecords(getSelectedRecords());
	}

	public void viewParentRecords(ParentField parentField) {
		initChildWidget();
		toggleChildRecords(true);
		childWidget.viewParentField(parentField);
		childWidget.setParentRecords(getSelectedRecords());
	}

	private void refreshToolbarControls() {
		if (toolbar != null) {
			toolbar.refreshActionsState();
		}
	}

	/**
	 * A count query has no record rows to edit, so the license setting is checked only for other
	 * queries.
	 */
	private boolean canSoqlResultsBeEdited(SoqlQueryState queryState) {
		if (queryState.isCountQuery()) {
			// no editing in case of count queries
			return false;
		}
		return LicenseLimits.instance.isSoqlDataGridEditingEnabled();
	}

	/**
	 * Reports on the toolbar when there is nothing pending, before any prompt is shown.
	 */
	@Override
	public void save() {
		if (!isDataEdited()) {
			toolbar.setStatusError("No changes have been made");
			return;
		}
		save(null, true);
	}

	/**
	 * Saves pending changes in three passes (inserts, then updates, then deletes), each split into
	 * batches. The connection setting decides whether a confirmation dialog appears first. Any
	 * exception, including one thrown by the connection calls, goes to Utils.handleException.
	 */
	public void save(IProgressMonitor monitor, boolean prompt) {
		try {
			Connection conn = queryState.getConnection();
			List<SfdcRecord> toBeInserted = queryState.getNewRecords();
			List<SfdcRecord> toBeUpdated = queryState.getUpdatedRecords();
			List<SfdcRecord> toBeDeleted = queryState.getDeletedRecords();

			if (toBeDeleted.isEmpty() && toBeUpdated.isEmpty() && toBeInserted.isEmpty()) {
				toolbar.setStatusError("No updates have been made hence nothing to save");
				return;
			}

			// The dialog lists only the non-empty groups. For example, 2 new and 1 deleted record
			// give "[2 inserts, 1 deletes]".
			if (conn.isPromptForDatagrid()) {
				List<String> msg = new ArrayList<>();
				if (!toBeInserted.isEmpty()) {
					msg.add(toBeInserted.size() + " inserts");
				}
				if (!toBeUpdated.isEmpty()) {
					msg.add(toBeUpdated.size() + " updates");
				}
				if (!toBeDeleted.isEmpty()) {
					msg.add(toBeDeleted.size() + " deletes");
				}

				String message = "You are trying to save [" + msg.stream().collect(Collectors.joining(", "))
						+ "], which modifies the data in Org [" + conn.getName()
						+ "] Once modified, unless you have a backup, it cannot be reverted.\n\nAre you sure you want continue?";

				SfdcWarningDialog dialog = new SfdcWarningDialog(Utils.getMainShell(), conn,
						"Save Changes to [" + conn.getName() + "]?", message);

				// Returns without changing anything when the dialog is not confirmed.
				if (!Utils.isOk(dialog.open())) {
					return;
				}
			}

			// clear previous errors
			toBeInserted.forEach(record -> record.clearErrors());
			// Errors from earlier saves are cleared first, so isErrored afterwards reflects only
			// this save.
			toBeUpdated.forEach(record -> record.clearErrors());
			toBeDeleted.forEach(record -> record.clearErrors());

			// clearDirty starts true, and any batch that leaves an errored record sets it to
			// false, so the grid stays dirty after a partial failure.
			Utils.runInProgressDialog("Saving Changes...", IProgressMonitor.UNKNOWN, progressMonitor -> {
				AtomicBoolean clearDirty = new AtomicBoolean(true);

				performBatchedSave(progressMonitor, toBeInserted, "Inserted", batch -> {

					conn.insertRecords(new SfdcRecordSet(queryState.getSobject(), batch), progressMonitor);

					// Set new to false wherever id is available
					for (SfdcRecord rec : batch) {
						// Only records that came back with an id stop being new; the others stay
						// marked new.
						if (Dtils.isNotBlank(rec.getId())) {
							rec.setNew(false);
						}
					}
					if (anyRecordsErrored(batch)) {
						clearDirty.set(false);
					} else {
						// After an insert batch with no errors, existing rows can be edited as
						// well, which matters for grids opened in new-records mode.
						updatesAllowed = true;
					}

				});

				performBatchedSave(progressMonitor, toBeUpdated, "Updated", batch -> {
					conn.updateRecords(new SfdcRecordSet(queryState.getSobject(), batch), new NullProgressMonitor());
					if (anyRecordsErrored(batch)) {
						clearDirty.set(false);
					}
				});

				performBatchedSave(progressMonitor, toBeDeleted, "Deleted", batch -> {
					conn.deleteRecords(new SfdcRecordSet(queryState.getSobject(), batch), new NullProgressMonitor());
					if (anyRecordsErrored(batch)) {
						clearDirty.set(false);
					}
				});

				// These are called whether or not any batch failed; how errored records are
				// treated is up to SoqlQueryState.
				queryState.updatesSaved();
				queryState.deletesSaved();
				queryState.insertsSaved();

				// The search is run again because saved changes can change which rows match the
				// row filter.
				dataModel.refreshSearch();

				if (clearDirty.get()) {
					clearDirty();
				}
				// The grid and status updates go through syncExec, which runs them on the UI
				// thread, because this block runs under the progress dialog's monitor.
				Utils.syncExec(() -> {
					grid.refresh();
					updateToolbarStatus();
				});
			});
		} catch (Exception e) {
			Utils.handleException(e);
		}
	}

	/**
	 * Splits the records with Guava's Lists.partition into consecutive sublists and passes each
	 * one to the consumer. The first batch with an errored record ends the loop, so later batches
	 * are not sent and the refresh at the end is skipped.
	 */
	private void performBatchedSave(IProgressMonitor monitor, List<SfdcRecord> records, String statusOperationType,
			Consumer<List<SfdcRecord>> batchConsumer) {
		if (records.isEmpty()) {
			return;
		}

		int done = 0;

		// For example, 450 records with a batch size of 200 give batches of 200, 200 and 50.
		List<List<SfdcRecord>> batchRecords = Lists.partition(records,
				Dtils.getInt(Integer.valueOf(Preferences.getQueryResultsWriteBatchSize()), 1, MAX_SAVE_PER_CALL));
		for (List<SfdcRecord> batch : batchRecords) {

			// Shows the count finished before this batch, for example "Updated 200 of 450 Records"
			// while the second batch runs.
			monitor.subTask(statusOperationType + " " + done + " of " + records.size() + " Records");
			batchConsumer.accept(batch);
			boolean anyRecordsErrored = anyRecordsErrored(batch);
			if (anyRecordsErrored) {
				return;
			}
			done += batch.size();
		}

		grid.refresh();
	}

	private boolean anyRecordsErrored(List<SfdcRecord> batch) {
		return batch.stream()//
				.filter(record -> record.isErrored()).findAny().isPresent();
	}

	/**
	 * Returns " [elapsed]" only when an execution time was recorded, and an empty string
	 * otherwise.
	 */
	private String getExecutionTime() {
		return queryState != null && queryState.getExecutionTime() != 0
				? new StringBuilder(" [").append(Utils.toHumanElapsedTime(queryState.getExecutionTime())).append("]").toString()
				: "";
	}

	/**
	 * Builds the status line: an error label, a count for count queries, "0 Records", the loaded
	 * count when the total is unknown (negative), or loaded against total, which becomes filtered
	 * against loaded while a row search is active. The object and connection suffix and the
	 * elapsed time are appended, and this is returned for chaining.
	 */
	public SoqlDatagrid updateToolbarStatus() {

		if (toolbar == null) {
			return this;
		}
		// An execution error takes priority over every count message.
		if (Dtils.isNotBlank(executionError)) {
			toolbar.setStatusError("Query Execution Error");
			return this;
		}

		// The suffix reads the connection name whenever an sobject is present.
		String sobject = "";
		if (queryState != null && queryState.getSobject() != null) {
			sobject = new StringBuilder(" - ").append(queryState.getSobject().getName()).append(" - ").append(queryState.getConnection().getName()).toString();
		}

		if (queryState == null) {
			toolbar.setStatus("");
		} else if (queryState.isCountQuery()) {
			toolbar.setStatus(new StringBuilder("Count is ").append(queryState.getTotalSize()).append(sobject).append(getExecutionTime()).toString());
		} else if (queryState.getRecords().isEmpty()) {
			if (gridOptions.isChildRecordsMode()) {
				toolbar.setStatus(new StringBuilder("0 Records").append(sobject).append(getExecutionTime()).toString());
			} else {
				toolbar.setStatus(new StringBuilder("0 Records").append(sobject).append(getExecutionTime()).toString());
			}
		} else if (queryState.getTotalSize() < 0) {
			// A negative total size means the server gave no total, so only the loaded count is
			// shown.
			toolbar.setStatus(new StringBuilder(String.valueOf(queryState.getRecords().size())).append(" Records").append(sobject).append(getExecutionTime()).toString());
		} else {
			String status = null;
			if (Dtils.isNotBlank(rowsSearchQuery)) {
				// For example, with a row search matching 12 of 2000 loaded rows and the query
				// done, the status reads "12 of 2000 Records"; if more pages are pending, the
				// server total is added in parentheses.
				if (queryState.isDone()) {
					status = new StringBuilder(String.valueOf(Utils.formatNumber(getFilteredRowsCount()))).append(" of ").append(queryState.getRecords().size())
							.append(" Records").toString();
				} else {
					status = new StringBuilder(String.valueOf(Utils.formatNumber(getFilteredRowsCount()))).append(" of ")
							.append(Utils.formatNumber(queryState.getRecords().size())).append(" (Total ").append(Utils.formatNumber(queryState.getTotalSize()))
							.append(") Records").toString();
				}
			} else if (queryState.isDone()) {
				status = new StringBuilder(String.valueOf(queryState.getRecords().size())).append(" Records").toString();
			} else {
				// For example, 2000 loaded of a 5000 total gives "2000 of 5000 Records", with the
				// numbers formatted by Utils.formatNumber.
				status = new StringBuilder(String.valueOf(Utils.formatNumber(queryState.getRecords().size()))).append(" of ")
						.append(Utils.formatNumber(queryState.getTotalSize())).append(" Records").toString();
			}
			toolbar.setStatus(new StringBuilder(String.valueOf(status)).append(sobject).append(getExecutionTime()).toString());

		}
		return this;
	}

	private long getFilteredRowsCount() {
		return dataModel.getRowCount();
	}

	/**
	 * Turns a failed query into a readable message and shows it in a SoqlQueryError panel in place
	 * of the grid. A SystemException goes to the global handler instead and leaves the area empty.
	 */
	private void handleQueryError(Exception e) {
		if (Utils.isDisposed(toolbar)) {
			return;
		}
		executing = false;
		executionError = e.getMessage();
		// A "URI Too Long" error is replaced with a message that gives the length of the query.
		if (executionError != null && executionError.contains("URI Too Long")) {
			executionError = "The query [with " + queryState.getSoql().length() + " chars] is too long. Please remove few fields and/or try reducing list of values in \"In\" clause and try again.";
		} else {
			if (e instanceof SystemException) {
				Utils.handleException(e);
				disposeViewControls();
				return;
			} else if (e instanceof HttpException) {
				// For HTTP errors the response body is preferred, and the exception message is
				// used when the body is blank.
				executionError = ((HttpException) e).getBody();
				if (Dtils.isBlank(executionError)) {
					executionError = e.getMessage();
				}

				// A body containing "errorCode" is parsed as a JSON list of REST errors, and only
				// the first error's message is kept.
				if (executionError.contains("errorCode")) {
					List<RestError> errors = JsonMapper.INSTANCE.toList(executionError, RestError.class);
					executionError = errors.get(0).getMessage().trim();
				}
			}
		}

		// The trailing newline is added to every message before it reaches the panel and
		// viewError.
		executionError += "\n";
		toolbar.refreshActionsState();
		toolbar.setStatus("");
		toolbar.setStatusError("Query execution error");
		updateTitle();
		disposeViewControls();

		// The panel receives both the SOQL the user wrote and the one that failed, which
		// SoqlExecutionException can carry separately from the state's SOQL.
		queryError = new SoqlQueryError(this, queryState.getConnection(), userSoql,
				e instanceof SoqlExecutionException ? ((SoqlExecutionException) e).getSoql() : queryState.getSoql(),
				executionError);
		queryError.setLayoutData(new GridData(GridData.FILL_BOTH));
		layout();
	}

	/**
	 * A failed page fetch keeps the rows already loaded and only removes the executing widget.
	 */
	private void handleFetchNextBatchError(Exception e) {

		executing = false;
		// Runs before executionError is set below, so the status keeps showing the record counts;
		// the stored message is read later by viewError, the title and hasChildRecords.
		updateToolbarStatus();
		if (executingWidget != null) {
			executingWidget.dispose();
		}

		executionError = e.getMessage();
		if (e instanceof HttpException) {
			executionError = ((HttpException) e).getBody();
			if (Dtils.isBlank(executionError)) {
				executionError = e.getMessage();
			}

			if (executionError != null && executionError.contains("errorCode")) {
				List<RestError> errors = JsonMapper.INSTANCE.toList(executionError, RestError.class);
				executionError = errors.get(0).getMessage().trim();
			}
		}
	}

	/**
	 * Disposes every control in the results area and sets each field to null, so later null checks
	 * such as grid != null or sash == null show that it is gone. The toolbar is not touched.
	 */
	private void disposeViewControls() {

		Utils.dispose(prevNextWidget);
		prevNextWidget = null;

		Utils.dispose(grid);
		grid = null;

		Utils.dispose(queryError);
		queryError = null;

		Utils.dispose(textNoRecords);
		textNoRecords = null;

		Utils.dispose(executingWidget);
		executingWidget = null;

		Utils.dispose(childWidget);
		childWidget = null;

		Utils.dispose(sash);
		sash = null;

		Utils.dispose(compResults);
		compResults = null;

		// The child-records dialog is a separate shell, so it is closed rather than disposed along
		// with the composites.
		if (childViewer != null) {
			childViewer.close();
			childViewer = null;
		}
	}

	/**
	 * A next batch exists only for a non-count query that is not done and has a next page URL.
	 */
	@Override
	public boolean isNextBatchAvailable() {
		if (queryState == null || queryState.isCountQuery() || queryState.isDone()
				|| Dtils.isBlank(queryState.getNextPageUrl())) {
			return false;
		}
		return true;
	}

	public boolean isViewQueryEnabled() {
		return Dtils.isNotBlank(queryState.getSoql());
	}

	@Override
	public boolean isExecuting() {
		return executing;
	}

	@Override
	public void refresh() {
		refreshInternal(true);
	}

    public void refreshGrid() {
        if (grid !=null) {
            grid.refresh();
        }
    }

	/**
	 * Asks before discarding pending edits. A full refresh rebuilds the whole view, and a partial
	 * one keeps the grid and only replaces its data.
	 */
	public void refreshInternal(boolean fullRefresh) {
		if (isDataEdited() && !Utils.openQuestion("Discard changes?",
				"Some of the records updated but not saved yet. Do you want to discard the changes and refresh?")) {
			return;
		}

		if (refreshHandler != null) {
			refreshHandler.run();
		} else {
			// Copies the state through its copy constructor before the query runs again.
			queryState = new SoqlQueryState(queryState);
			toolbar.setStatus("Refreshing...");

			refresher.runInExecutingWidget(this, "Refeshing Results...", monitor -> {
				// The job is run directly with the refresher's monitor, not scheduled, and the
				// flag only chooses which success handler it calls.
				SoqlQueryJob job = fullRefresh
						? new SoqlQueryJob(queryState, options, -1, resp -> handleQuerySuccess(resp), e -> handleQueryError(e))
						: new SoqlQueryJob(queryState, options, -1, resp -> handleRefreshQuerySuccess(resp), e -> handleQueryError(e));
				job.run(monitor);
			});
		}
	}

	/**
	 * True when there is any pending insert, update or delete.
	 */
	private boolean isDataEdited() {
		List<SfdcRecord> toBeInserted = queryState.getNewRecords();
		List<SfdcRecord> toBeUpdated = queryState.getUpdatedRecords();
		List<SfdcRecord> toBeDeleted = queryState.getDeletedRecords();

		if (toBeDeleted.isEmpty() && toBeUpdated.isEmpty() && toBeInserted.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void viewQuery() {

		if (Dtils.isNotBlank(queryState.getSoql())) {
			Utils.showLongText(new StringBuilder("Soql").append(" - Connection: ")
					.append(queryState.getConnection().getName()).toString(), queryState.getSoql());
		}
	}

	/**
	 * A query-level error takes priority; otherwise the errors of the first selected record are
	 * shown, joined as CSV.
	 */
	@Override
	public void viewError() {
		if (Dtils.isNotBlank(executionError)) {
			Utils.showError("Execution Error", executionError);
			return;
		}

		List<SfdcRecord> records = getSelectedRecords();
		if (!records.isEmpty() && !records.get(0).getErrors().isEmpty()) {
			Utils.showError("Error", Dtils.toCsv(records.get(0).getErrors()));
		}
	}

	@Override
	public boolean isExecutionError() {
		return Dtils.isNotBlank(executionError);
	}

	/**
	 * Valid input needs a connection plus either SOQL or single-record mode with an id.
	 */
	@Override
	public boolean isValidInputSet() {
		if (queryState.getConnection() == null) {
			return false;
		}

		if (Dtils.isNotBlank(queryState.getSoql())
				|| (queryState.isSingleRecordMode() && Dtils.isNotBlank(queryState.getId()))) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the index that handleQuerySuccess selects on the next rebuild, and refreshes the
	 * current grid.
	 */
	public void setCurrentRow(int rowIndex) {
		currentRowIndex = rowIndex;
		grid.refresh();
	}

	public boolean isFormView() {
		return formView;
	}

	/**
	 * Switches between grid and form view by rebuilding the grid, while keeping the dirty flag,
	 * the diff setting and the anchored record.
	 */
	@Override
	public void toggleView() {
		if (queryState.isCountQuery()) {
			return;
		}
		// In form view records are columns, so the anchor record index is read from the column
		// axis before switching. For example, anchor row 5 in normal view is reselected as index 5
		// after the switch.
		int rowIndex = isFormView() ? grid.getAnchorColumnIndex() : grid.getAnchorRowIndex();
		setFormView(!isFormView());

		if (saveViewToggleState) {
			Preferences.setString(PREF_VIEWMODE, isFormView() ? "form" : "normal");
		}

		// The rebuild below clears the dirty flag, so it and the diff setting are saved here and
		// restored afterwards.
		boolean dirty = this.dirty;
		boolean diff = dataModel.isDiff();
		handleQuerySuccess(queryState);
		dataModel.setDiff(diff);

		if (dirty) {
			markDirty();
		}

		grid.setSelection(new DatagridSelection(Dtils.listOf(rowIndex), Dtils.listOf(0)));
	}

	/**
	 * The model update runs in a background job, and the grid refresh is sent back to the UI
	 * thread through syncExec.
	 */
	@Override
	public void toggleDiff(boolean val) {
		if (grid == null) {
			return;
		}

		Utils.runInJob("Handing Field Diff...", monitor -> {
			dataModel.setDiff(val);

			Utils.syncExec(() -> {
				grid.refresh();
			});
		});
	}

	/**
	 * Reads the four hide-column toggles from the toolbar inside the job, then refreshes the grid
	 * on the UI thread.
	 */
	@Override
	public void toggleCols() {
		if (grid == null) {
			return;
		}
		Utils.runInJob("Toggling Columns...", monitor -> {
			dataModel.setHideCols(toolbar.isHideNullCols(), toolbar.isHideBooleanFalseCols(), toolbar.isHideSystemCols(), toolbar.isHideFormulaCols());

			Utils.syncExec(() -> {
				grid.refresh();
			});
		});
	}

	/**
	 * Marks the selected records deleted and then recomputes the dirty flag from what is still
	 * pending.
	 */
	@Override
	public void deleteMarkSelectedRecords() {

		if (getSelectedRecords().isEmpty()) {
			return;
		}

		// getSelectedRecords is called again here, but it reads the same selection as the check
		// above.
		for (SfdcRecord rec : getSelectedRecords()) {
			rec.setDeleted(true);
		}

		// on all new records which are deleted, just remove them from UI and do not
		// show them as deleted
		queryState.setRecords(queryState.getRecords().stream().filter(rec -> Dtils.isNotBlank(rec.getId()) || !rec.isDeleted()).collect(Collectors.toList()));
		markDirty();
		grid.refresh();

		updateToolbarStatus();
		// For example, deleting only a new, unsaved row removes it, leaves nothing pending, and
		// clears the dirty flag that was set just above.
		if (isDataEdited()) {
			markDirty();
		} else {
			clearDirty();
		}
	}

	/**
	 * Tells the callback on every call, even when the flag was already set.
	 */
	private void markDirty() {
		dirty = true;
		callback.setDirty(dirty);
	}

	public DatagridSelection getSelection() {
		if (grid == null) {
			return new DatagridSelection();
		}
		return grid.getSelection();
	}

	public Datagrid getGrid() {
		return grid;
	}

	/**
	 * The records are cleared and the toolbar and view controls are disposed before the superclass
	 * disposes the composite.
	 */
	@Override
	public void dispose() {

		if (queryState != null) {
			queryState.getRecords().clear();
		}

		Utils.dispose(toolbar);
		disposeViewControls();
		super.dispose();
	}

	public List<SortInfo> getSorts() {
		return sorts;
	}

	/**
	 * Sorts on one column at a time.
	 */
	public void sort(final int columnIndex, final SortDirectionEnum sortDirection, boolean accumulate) {
		toolbar.setStatus("Sorting...");
		// NONE is sent to the model as ASC, while the stored SortInfo keeps the original
		// direction.
		dataModel.sort(columnIndex, sortDirection == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sortDirection, sorted ->{
			if(sorted) {
				sorts.clear();
				sorts.add(new SortInfo(columnIndex, sortDirection));
				grid.redraw();
			}
			// The status line is restored whether or not the sort was applied.
			updateToolbarStatus();
		});

	}

	public void clearSorts() {
	}

	public void undeleteAll() {
		queryState.getRecords().forEach(record -> record.setDeleted(false));
		grid.redraw();
	}

	/**
	 * Drops every record's pending changes and clears the dirty flag.
	 */
	public void clearAllChanges() {
		queryState.getRecords().forEach(record -> {
			record.clearChanges();
		});
		grid.redraw();
		clearDirty();
	}

	private void clearDirty() {
		dirty = false;
		callback.setDirty(dirty);
	}

	public void clearSelectedChanges() {
		getSelectedRecords().forEach(rec -> rec.clearChanges());
		grid.redraw();
	}

	public Control getControl() {
		return grid.getControl();
	}

	/**
	 * Writes one edited cell: it rejects parent relationship fields, fields that cannot be created
	 * (new records) or updated (existing records), and invalid ids, reporting each on the toolbar
	 * instead of throwing. Accepted values are converted to the field's type before they are
	 * stored.
	 */
	public void setValue(SfdcRecord record, String field, Object value) {

		SobjectDetails sobj = queryState.getSobject();

		if (field.contains(".")) {
			toolbar.setStatusError("Parent relationship field " + sobj.getName() + "." + field + " cannot be updated!");
			return;
		}

		if (record.isNew()) {
			if (!canCreateField(sobj, field)) {
				toolbar.setStatusError("Field " + sobj.getName() + "." + field + " cannot be created!");
				return;
			}
		} else if (!canUpdateField(sobj, field)) {
			toolbar.setStatusError("Field " + sobj.getName() + "." + field + " cannot be updated!");
			return;
		}

		// A blank string is stored as null, so clearing a cell sets the field to null.
		if ((value instanceof String) && Dtils.isBlank(value)) {
			value = null;
		}

		// getField cannot be null here, because canCreateField and canUpdateField already returned
		// false for unknown fields.
		if (value != null && sobj.getField(field).isTypeSfId() && !Utils.isSalesforceId(TypeUtils.toString(value))) {
			toolbar.setStatusError("Value is not a valid Id to set to " + field);
			return;
		}

		record.setNewValue(field, convertValue(value, sobj.getField(field)));
		markDirty();
	}

	/**
	 * Converts a value to the Java type of the field. Types not listed here, and null, are
	 * returned unchanged.
	 */
	private Object convertValue(Object value, SobjectField fieldObj) {
		if (value == null) {
			return value;
		}

		if (fieldObj.isTypeTextBased()) {
			value = TypeUtils.toString(value);
		} else if (fieldObj.isTypeDatetime()) {
			// Lists.newArrayList makes a new list, so the user's format can be put first without
			// changing DateHandler's default list.
			List<String> formats = Lists.newArrayList(DateHandler.defaultDateTimeFormats);
			formats.add(0, Preferences.getDatetimeFormat());
			value = TypeUtils.toDateTime(value, formats);
		} else if (fieldObj.isTypeDate()) {
			List<String> formats = Lists.newArrayList(DateHandler.defaultDateFormats);
			formats.add(0, Preferences.getDateFormat());
			value = TypeUtils.toDate(value, formats, null);
		} else if (fieldObj.isTypeBoolean()) {
			value = TypeUtils.toBoolean(value);
		} else if (fieldObj.isTypeDouble()) {
			value = TypeUtils.toDouble(value);
		} else if (fieldObj.isTypeInteger()) {
			value = TypeUtils.toInteger(value);
		}
		return value;
	}

	/**
	 * Unknown fields are never updatable. Fields the schema marks read-only are still allowed on
	 * custom metadata objects when they are custom or named label or developername, the same set
	 * that setNewInputNewRecords shows.
	 */
	private boolean canUpdateField(SobjectDetails sobj, String field) {
		SobjectField fieldObj = sobj.getField(field);
		if (fieldObj == null) {
			return false;
		}

		if (!fieldObj.isUpdateable()) {
			if (!sobj.isCustomMetadataObject() ||
					(!fieldObj.isCustom() && !fieldObj.getName().equalsIgnoreCase("label") && !fieldObj.getName().equalsIgnoreCase("developername"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as canUpdateField, applied to the createable flag for new records.
	 */
	private boolean canCreateField(SobjectDetails sobj, String field) {
		SobjectField fieldObj = sobj.getField(field);
		if (fieldObj == null) {
			return false;
		}

		if (!fieldObj.isCreateable()) {
			if (!sobj.isCustomMetadataObject() ||
					(!fieldObj.isCustom() && !fieldObj.getName().equalsIgnoreCase("label") && !fieldObj.getName().equalsIgnoreCase("developername"))) {
				return false;
			}
		}
		return true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isShowFieldInfo() {
		return showFieldInfo;
	}

	public boolean isShowAuditFields() {
		return showAuditFields;
	}

	public boolean isShowSystemFields() {
		return showSystemFields;
	}

	public SoqlDatagrid setShowFieldInfo(boolean showFieldType) {
		showFieldInfo = showFieldType;
		grid.redraw();
		return this;
	}

	public SoqlDatagrid setShowSystemFields(boolean showHide) {
		showSystemFields = showHide;
		grid.redraw();
		return this;
	}

	public SoqlDatagrid setShowAuditFields(boolean showHide) {
		showAuditFields = showHide;
		grid.redraw();
		return this;
	}

	public SobjectDetails getSobject() {
		return queryState.getSobject();
	}

	/**
	 * Refresh is offered only outside new-records mode.
	 */
	public boolean isRefreshAvailable() {
		return !newRecordsAllowed;
	}

	public boolean isNewRecordsAllowed() {
		return newRecordsAllowed;
	}

	public void addNewRow(int column, int row) {
		if (!newRecordsAllowed) {
			throw new BusinessException("Adding new row is supported only in New Records mode");
		}

		// The insert position comes from the column index in form view and the row index
		// otherwise, because that axis holds records.
		queryState.addRecord(isFormView() ? column : row, new SfdcRecord().setNew(true));
		grid.refresh();
		updateToolbarStatus();
	}

	public void duplicateRecord(int column, int row) {
		if (!newRecordsAllowed) {
			throw new BusinessException("Adding new row is supported only in New Records mode");
		}

		if (isFormView()) {
			queryState.duplicateRow(column);
		} else {
			queryState.duplicateRow(row);
		}
		grid.refresh();
		updateToolbarStatus();
	}

	public boolean isEditsAllowed() {
		return updatesAllowed;
	}

	/**
	 * False after an error or when there is no SOQL, as in new-records mode; otherwise the state
	 * decides.
	 */
	public boolean hasChildRecords() {
		if (Dtils.isNotBlank(executionError)) {
			return false;
		}
		if (Dtils.isBlank(queryState.getSoql())) {
			return false;
		}

		return queryState.isHasChildRecords();
	}

	/**
	 * Parses the SOQL on first use and caches the child field names until new input resets the
	 * cache.
	 */
	public List<String> getChildFields() {
		if (childFields == null) {
			childFields = SfSqlUtils.parse(queryState.getSoql()).getSelectedChildFields();
		}
		return childFields;
	}

	/**
	 * The dialog is non-blocking and reused while it is open; each call sends it the current
	 * selection.
	 */
	public void viewChildRecords() {
		if (childViewer == null || childViewer.isDisposed()) {
			childViewer = new ChildRecordsViewerDialog(Utils.getMainShell(), queryState, getChildFields());
			childViewer.setBlockOnOpen(false);
			childViewer.open();
		}
		childViewer.setParentRecords(getSelectedRecords());
	}

	public boolean isSobjectCreatable() {
		if (queryState != null && queryState.getSobject() != null && queryState.getSobject().isCreateable()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an Apex variable name, for example "My_Object__c" gives "m" plus "yObject" (with
	 * "__c" and then "_" removed), that is "myObject", to which copyAsApexCode appends a counter
	 * ("myObject1").
	 */
	private String getVarName(String name) {
		return new StringBuilder(String.valueOf(name.substring(0, 1).toLowerCase()))
				.append(name.substring(1).replace("__c", "").replace("_", ""))
				.toString();
	}

	/**
	 * The query is saved before the disposed check, so a search typed while no grid exists is
	 * applied at the next rebuild.
	 */
	@Override
	public void searchColumns(String fieldQuery, boolean force) {
		colsSearchQuery = fieldQuery;
		if (Utils.isDisposed(grid)) {
			return;
		}

		dataModel.setSearchCols(fieldQuery, force, () -> {
			grid.refresh();
		});
	}

	/**
	 * After the model filters the rows, the callback refreshes the grid and the status, which then
	 * shows the filtered count.
	 */
	@Override
	public synchronized void searchRows(final String dataQuery, boolean force) {
		rowsSearchQuery = dataQuery;
		if (Utils.isDisposed(grid)) {
			return;
		}

		dataModel.setSearchRows(dataQuery, force, () -> {
			grid.refresh();
			updateToolbarStatus();
		});
	}

	/**
	 * Maps the selected indexes on the record axis (columns in form view, rows otherwise) to
	 * records through the model. Negative indexes and indexes without a record are skipped, and an
	 * empty list is returned when nothing is selected.
	 */
	public List<SfdcRecord> getSelectedRecords() {
		DatagridSelection selection = getSelection();
		if (!selection.isSelected()) {
			return new ArrayList<>();
		}

		List<SfdcRecord> selectedRecords = new ArrayList<>();
		List<Integer> selectedRecsIndices = isFormView() ? selection.getSelectedColumns()
				: selection.getSelectedRows();

		for (int i = 0; i < selectedRecsIndices.size(); i++) {
			if (selectedRecsIndices.get(i) >= 0) {
				SfdcRecord rec = dataModel.getRecord(selectedRecsIndices.get(i));
				if (rec != null) {
					selectedRecords.add(rec);
				}
			}
		}

		return selectedRecords;
	}

	public void viewFullRecords(List<String> selectedRecordIds) {
		String soql = ExecutionUtils.getViewFullRecordsSoql(queryState.getSobject(), selectedRecordIds);
		ExecutionUtils.executeSoql(null, queryState.getConnection(), soql, soql, new ScriptExecutionOptions(), null);
	}

	/**
	 * Negative anchors return null instead of reaching the model.
	 */
	public Object getCellValue(int anchorColumn, int anchorRow) {
		if (anchorColumn >= 0 && anchorRow >= 0) {
			return dataModel.getDataValue(anchorColumn, anchorRow);
		} else {
			return null;
		}
	}

	public SobjectField getSobjectField(int anchorColumn, int anchorRow) {
		if (anchorColumn >= 0 && anchorRow >= 0) {
			return dataModel.getSobjectField(anchorColumn, anchorRow);
		} else {
			return null;
		}
	}

	public SoqlQueryState getQueryState() {
		return queryState;
	}

	public void rerender() {
		grid.refresh();
		dataModel.setQueryState(queryState);
	}

	/**
	 * With a paid license, showing the child panel gives weights 1:3, so the grid takes a quarter
	 * of the height and the child panel the rest. Otherwise the weights are 1:0, which collapses
	 * the panel even though the toolbar toggle shows it as selected.
	 */
	@Override
	public void toggleChildRecords(boolean selected) {
		// There is no sash before the first successful query or after an error, so the call does
		// nothing then.
		if (this.sash == null)
			return;

		if (toolbar != null) {
			toolbar.setToggleChildGrid(selected);
		}
		if (selected && LicenseService.INSTANCE.isPaid()) {
			this.sash.setWeights(new int[] { 1, 3 });
		} else {
			this.sash.setWeights(new int[] { 1, 0 });
		}
		this.sash.layout();
	}

	public boolean isSaveViewToggleState() {
		return saveViewToggleState;
	}

	public SoqlDatagrid setSaveViewToggleState(boolean saveFormviewState) {
		this.saveViewToggleState = saveFormviewState;
		return this;
	}

	/**
	 * Only sets the flag in this class and the model; toggleView performs the rebuild.
	 */
	public SoqlDatagrid setFormView(boolean formView) {
		this.formView = formView;
		dataModel.setFormView(formView);
		return this;
	}

	public void setSelection(List<Object> list) {
		grid.selectRow(-1);
	}

	public void clearSelection() {
		if (grid != null) {
			grid.clearSelection();
		}
	}

	public SoqlDatagrid setSelectionListener(Consumer<DatagridSelection> selectionListener) {
		this.selectionListener = selectionListener;
		return this;
	}

	public void viewParentChildViewer(List<String> selectedRecordIds) {

		ActionsManager.instance.openParentChildBrowser(queryState.getConnection(), selectedRecordIds);
	}

	public void viewRecordHistory(List<String> selectedRecordIds) {

		ExecutionUtils.viewRecordHistory(queryState.getConnection(), queryState.getSobject().getName(), selectedRecordIds);
	}

	@Override
	public void addPreviewMenuItems(String sobjName, RfeMenuManager mgr) {
		gridOptions.getPreviewMenuConsumer().accept(mgr);
	}

	@Override
	public boolean isEditingAllowed() {
		return Dtils.isBlank(executionError);
	}

	/**
	 * The view can be toggled only while a grid exists.
	 */
	@Override
	public boolean isToggleView() {
		if (grid != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isRefreshing() {
		return refresher.isRunning();
	}

	public SoqlDatagridToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Copies the selected records as Apex code. In insert or update mode each record becomes a
	 * constructor call with name = value pairs followed by an insert or update statement; in
	 * delete mode all selected ids go into one delete statement. Nothing is copied when the object
	 * is not creatable or nothing is selected.
	 */
	public void copyAsApexCode(ApexCopyMode mode) {

		DatagridSelection selection = getSelection();
		if (selection == null || !isSobjectCreatable()) {
			return;
		}
		List<SfdcRecord> selectedRecords = getSelectedRecords();
		if (selectedRecords.isEmpty()) {
			return;
		}

		List<String> lines = new ArrayList<>();
		SobjectDetails sobject = queryState.getSobject();

		// Insert and update share the per-record path; only the final statement and the field
		// filter differ.
		if (mode != ApexCopyMode.delete) {
			int counter = 0;
			for (SfdcRecord record : selectedRecords) {
				counter++;
				// A blank line separates records, and the final trim removes the one before the
				// first record.
				lines.add("");

				List<String> fields = new ArrayList<>();
				record.getValues().forEach((key, value) -> {

					// The raw value is kept, not its string form, so the date and type checks
					// below work on the underlying object.
					Object rawValue = value != null ? value.getValue() : null; // Note: toString not applied to retain
																				// underlying type
					SobjectField fieldObj = sobject.getField(key);
					if (fieldObj == null || rawValue == null) {
						return;
					}

					// Insert skips fields that cannot be created and audit fields.
					if (mode == ApexCopyMode.insert && (!fieldObj.isCreateable() || fieldObj.isAuditField())) {
						return;
					}
					// Update keeps the Id field even though it is not updatable, and skips other
					// non-updatable and audit fields.
					if (mode == ApexCopyMode.update && (!fieldObj.isId() && (!fieldObj.isUpdateable() || fieldObj.isAuditField()))) {
						return;
					}

					String line = new StringBuilder("    ").append(fieldObj.getName()).append(" = ").toString();
					// Datetimes become DateTime.valueOfGmt('yyyy-MM-dd HH:mm:ss') in UTC, and
					// dates become Date.valueOf('yyyy-MM-dd').
					if (fieldObj.isTypeDatetime()) {
						line += new StringBuilder(" DateTime.valueOfGmt('")
								.append(DateTimeFormatter.ofPattern(DATETIME_COPY_APEX_FORMAT).withZone(ZoneId.of("Z")).format(TypeUtils.toDateTime(rawValue)))
								.append("')").toString();
					} else if (fieldObj.isTypeDate()) {
						line += new StringBuilder(" Date.valueOf('")
								.append(DateTimeFormatter.ofPattern(DATE_COPY_APEX_FORMAT).withZone(ZoneId.of("Z")).format(TypeUtils.toDate(rawValue)))
								.append("')").toString();
					} else if (fieldObj.isTypeBoolean() || fieldObj.isTypeNumberBased()) {
						// Booleans and numbers are written without quotes.
						line += new StringBuilder().append(rawValue).toString();
					} else {
						// The regex replacement "\\\\n" writes a backslash followed by n, so a
						// multi-line text value stays on one Apex line.
						line += new StringBuilder("'").append(rawValue.toString().replaceAll("\n", "\\\\n")).append("'").toString();
					}

					fields.add(line);
				});
				// Every line starts with the same four spaces, so sorting orders the assignments
				// by field name.
				Collections.sort(fields);
				String sobjVar = new StringBuilder(String.valueOf(getVarName(sobject.getName()))).append(counter).toString();
				lines.add(new StringBuilder(String.valueOf(sobject.getName())).append(" ").append(sobjVar).append(" = new ").append(sobject.getName()).append("(").toString());
				lines.add(Dtils.join(fields, ",\n"));
				lines.add(");");
				// For example, an Account with Name Acme in insert mode gives "Account account1 =
				// new Account(", "    Name = 'Acme'", ");", "insert account1;".
				lines.add(new StringBuilder(String.valueOf(mode == ApexCopyMode.insert ? "insert" : "update")).append(" ").append(sobjVar).append(";").toString());
			}
		} else {
			// Only records with a non-blank id go into the delete list, so unsaved new rows are
			// left out.
			List<String> ids = selectedRecords.stream()//
					.filter(rec -> Dtils.isNotBlank(rec.getId()))//
					.map(rec -> rec.getId())//
					.collect(Collectors.toList());
			lines.add(new StringBuilder("delete [select id from ").append(sobject.getName()).append(" where id in ").append(Dtils.join(ids, "(\n    '", "',\n    '", "'\n)];")).toString());
		}

		if (!lines.isEmpty()) {
			Utils.copyToClipboard(lines.stream().collect(Collectors.joining("\n")).trim());
		}
	}

	/**
	 * Copies each selected record as "Field: value" lines, with a blank line between records.
	 * Dates and datetimes use the display formats, and unknown fields and null values are skipped.
	 */
	public void copyAsPlainText() {

		DatagridSelection selection = getSelection();
		if (selection == null || !selection.isSelected()) {
			return;
		}
		List<SfdcRecord> selectedRecords = getSelectedRecords();
		if (selectedRecords.isEmpty()) {
			return;
		}

		List<String> values = new ArrayList<>();
		SobjectDetails sobject = queryState.getSobject();

		for (SfdcRecord record : selectedRecords) {
			values.add("");

			record.getValues().forEach((key, value) -> {
				SobjectField fieldObj = sobject.getField(key);
				Object fieldValue = value == null ? value : value.getValue();
				if (fieldObj == null || fieldValue == null) {
					return;
				}

				String valueToCopy = null;
				if (fieldObj.isTypeDatetime()) {
					valueToCopy = Utils.formatDateTimeForDisplay(TypeUtils.toDateTime(fieldValue));
				} else if (fieldObj.isTypeDate()) {
					valueToCopy = Utils.formatDateForDisplay(TypeUtils.toDate(fieldValue));
				} else {
					valueToCopy = fieldValue.toString();
				}
				values.add(new StringBuilder(String.valueOf(fieldObj.getName())).append(": ").append(valueToCopy).toString());
			});
		}

		Utils.copyToClipboard(Dtils.join(values, "\n").trim());
	}

	public void copy() {
		grid.copyValues();
	}

	public void copySoql() {
		if (Dtils.isNotBlank(queryState.getSoql())) {
			Utils.copyToClipboard(queryState.getSoql());
		}
	}

	/**
	 * Copies the field names of the first selected record only, sorted and separated by spaces.
	 */
	public void copyFields() {

		DatagridSelection selection = getSelection();
		if (selection == null || !selection.isSelected()) {
			return;
		}
		List<SfdcRecord> selectedRecords = getSelectedRecords();
		if (selectedRecords.isEmpty()) {
			return;
		}

		SfdcRecord rec = selectedRecords.get(0);
		Utils.copyToClipboard(Dtils.listOf(rec.getValues().keySet()).stream().sorted().collect(Collectors.joining(" ")));
	}

	/**
	 * Renders the selected cells as a classic text table with headers and copies it.
	 */
	public void copyAsTextTable() {
		DatagridSelection selection = getSelection();
		if (selection == null || !selection.isSelected()) {
			return;
		}

		TextTableExportOptions textTableOptions = new TextTableExportOptions();
		textTableOptions.setStyle(TextTableExportStyle.CLASSIC);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		TextTableExporter exporter = new TextTableExporter(textTableOptions, outputStream);
		exporter.getOptions().setPrintHeaders(true);
		exporter.getOptions().setLineSeparator(LineSeparatorType.NATIVE);

		List<StringColumn> columns = new ArrayList<>();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			// The header comes from row 0 of the column provider. The width is the grid column's
			// pixel width divided by 6, with at least 10, and the grid is asked for the column one
			// position to the right of the data index; for example 180 pixels give 30 and 40
			// pixels give 10.
			columns.add(new StringColumn(TypeUtils.toString(columnProvider.getDataValue(selection.getSelectedColumns().get(i), 0)),
					Math.max(10, grid.getColumnWidth(selection.getSelectedColumns().get(i) + 1) / 6)));
		}

		exporter.addColumns(columns.toArray(new StringColumn[columns.size()]));

		for (int i = 0; i < selection.getSelectedRows().size(); i++) {
			List<String> values = new ArrayList<>();
			for (int j = 0; j < selection.getSelectedColumns().size(); j++) {
				values.add(TypeUtils.toString(dataModel.getDataValue(selection.getSelectedColumns().get(j),
						selection.getSelectedRows().get(i))));
			}
			exporter.addRow(values.toArray());
		}
		exporter.finishExporting();

		// The bytes written by the exporter are decoded as UTF-8 and trimmed before copying.
		Utils.copyToClipboard(new String(outputStream.toByteArray(), StandardCharsets.UTF_8).trim());
	}

	/**
	 * Blank or null cells are dropped, each remaining value is formatted by Utils.toSoqlString,
	 * the values are grouped by Utils.splitList with 5, and groups are joined with ",\n" while
	 * values inside a group are joined with ", ".
	 */
	public void copyAsInClauseString() {
		Utils.copyToClipboard(Utils.splitList(getSelectedCellValues().stream().filter(it -> Dtils.isNotBlank(it))
				.map(it -> Utils.toSoqlString(it)).collect(Collectors.toList()), 5).stream()
				.map(it -> Dtils.join(it, ", ")).collect(Collectors.joining(",\n")));
	}

	private List<String> getSelectedCellValues() {
		List<ILayerCell> cells = grid.getSelectedCells();

		return cells.stream().map(cell -> {
			// A cell showing the configured null string counts as null, like a real null, so it is
			// skipped by the IN-clause copy and appears as null in the JSON copy.
			if (cell.getDataValue() == null || cell.getDataValue().equals(Preferences.getSoqlNullString())) {
				return null;
			}
			return cell.getDataValue().toString();
		}).collect(Collectors.toList());
	}

	public void copyAsJsonArray() {
		Utils.copyToClipboard(JsonMapper.INSTANCE.toJson(getSelectedCellValues()));
	}

	public void viewValues(DatagridMenuRequest req) {
		SobjectField fieldMetadata = getSobjectField(req.getAnchorColumn(), req.getAnchorRow());
		Utils.showLongText(new StringBuilder(String.valueOf(fieldMetadata == null ? "" : new StringBuilder(String.valueOf(fieldMetadata.getName())).append(" - ").toString()))
				.append("Value").toString(), Dtils.join(getSelectedCellValues(), "\n\n"));
	}

	/**
	 * Runs the same user SOQL, processed SOQL and options against another connection, under a new
	 * random id.
	 */
	@Override
	public void executeIn(Connection conn) {
		if (Dtils.isNotBlank(queryState.getSoql())) {
			ExecutionUtils.executeSoql(null, conn.ensureConnected(), userSoql,
					queryState.getSoql(), options, Utils.randomUuid());
		}
	}


	/**
	 * Unlike getSelectedCellValues, null cells become the text "null" here; cells are joined with
	 * single spaces, and viewRecords passes the result on as its input.
	 */
	public String getSelectionText() {
		List<ILayerCell> cells = grid.getSelectedCells();

		String value = cells.stream().map(cell -> {
			if (cell.getDataValue() == null) {
				return "null";
			}
			return cell.getDataValue().toString();
		}).collect(Collectors.joining(" "));
		return value;
	}

    public void viewRecords() {
        ActionsManager.instance.viewRecords(queryState.getConnection(), getSelectionText());
    }

	private void updateTitle() {
		if (titleConsumer != null) {
			titleConsumer.accept(getTitle(true).toString());
		}
	}

	/**
	 * For example, with no name and sobject Account on connection Dev, true gives "Soql Result -
	 * Account - Dev". False gives " - Account - Dev", which trim and stripStart turn into "Account
	 * - Dev". After an error the title starts with "Soql Error".
	 */
	public String getTitle(boolean addSqlResultPrefix) {
		StringBuilder sb = new StringBuilder();
		if (executionError != null) {
			sb.append ("Soql Error");
		} else {
			sb.append(Dtils.firstNotBlank(name,addSqlResultPrefix ? "Soql Result" :"" ));
		}
		if (queryState.getSobject() != null) {
			sb.append(" - ");
			sb.append(queryState.getSobject().getName());
		}
		if (queryState.getConnection() != null) {
			sb.append(" - ");
			sb.append(queryState.getConnection().getName());
		}
		return StringUtils.stripStart(sb.toString().trim(), "- ");
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Maps the selected column indexes to the names used in the SOQL response.
	 */
	public List<Field> getSelectedFields() {

		return getSelection().getSelectedColumns().stream()//
				.map(i -> new Field(dataModel.getColumn(i).getSoqlResponseName()))//
				.collect(Collectors.toList());
	}

	/**
	 * Looks the column up by its grid column name, not its response name.
	 */
	public SobjectField getSobjectField(int colIndex) {
		SoqlField col = dataModel.getColumn(colIndex);
		return queryState.getSobject().getField(col.getSoqlGridColumnName());
	}

	public List<Field> getAllFields() {
		return dataModel.getAllColumns().stream()//
				.map(i -> new Field(i.getSoqlResponseName()))//
				.collect(Collectors.toList());
	}

	public void setCellsTo(SetCellsTarget target, SetCellsAction action) {

		setCellsTo(target, action, null);
	}

	/**
	 * Applies one bulk action to every selected cell. The new value is resolved first, so a
	 * new_value prompt appears before any cell changes and cancelling it throws
	 * UserCanceledException. Formula and replace actions go to their own methods, and the grid is
	 * redrawn at the end in every case.
	 */
	public void setCellsTo(SetCellsTarget target, SetCellsAction action, Object value) {

		Object newValue = action == SetCellsAction.specified_value ? value : getSetCellValue(action);
		if (action == SetCellsAction.formula) {
			applyFormula(target);
		} else if (action == SetCellsAction.replace_string) {
			applyReplaceString(target);
		} else {
			// Goes through the cross product of the selected rows and columns; for example, 3 rows
			// and 2 columns touch 6 cells.
			getSelection().getSelectedRows().forEach(rowIndex -> {
				getSelection().getSelectedColumns().forEach(colIndex -> {
					Object currentValue = getDataValue(colIndex, rowIndex);

					// only if current value is blank
					if (target == SetCellsTarget.selected_blanks && currentValue != null) {
						return;
					}

					// Only if current value is not blank
					if (target == SetCellsTarget.selected_nonblanks && currentValue == null) {
						return;
					}

					// append and remove treat the cell as a ";"-separated multi-select picklist;
					// every other target writes the value as it is.
					if (target == SetCellsTarget.selected_all) {
						setDataValue(colIndex, rowIndex, newValue);
					} else if (target == SetCellsTarget.append) {
						setDataValue(colIndex, rowIndex, appendMultiPicklistValue(currentValue, newValue));
					} else if (target == SetCellsTarget.remove) {
						setDataValue(colIndex, rowIndex, removeMultiPicklistValue(currentValue, newValue));
					} else {
						setDataValue(colIndex, rowIndex, newValue);
					}
				});
			});
		}
		grid.redraw();
	}

	/**
	 * Asks for a search and a replacement string and replaces all matches in the selected cells.
	 * Every target uses the same replacement; the blank and non-blank filters still decide which
	 * cells are visited.
	 */
	private void applyReplaceString(SetCellsTarget target) {

		ReplaceStringDialog dialog = new ReplaceStringDialog(Utils.getMainShell(), null);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		String searchString = dialog.getSearchString();
		String replaceString = dialog.getReplaceString();

		// Counts cells that matched, not matches; for example "a-b-a" with search "a" and
		// replacement "x" becomes "x-b-x" and adds 1.
		AtomicInteger replaceCount = new AtomicInteger();
		getSelection().getSelectedRows().forEach(rowIndex -> {
			getSelection().getSelectedColumns().forEach(colIndex -> {
				Object currentValue = getDataValue(colIndex, rowIndex);

				// only if current value is blank
				if (target == SetCellsTarget.selected_blanks && currentValue != null) {
					return;
				}

				// Only if current value is not blank
				if (target == SetCellsTarget.selected_nonblanks && currentValue == null) {
					return;
				}

				if (target == SetCellsTarget.selected_all) {
					setDataValue(colIndex, rowIndex, replaceStrings(currentValue, searchString, replaceString, replaceCount));
				} else if (target == SetCellsTarget.append) {
					setDataValue(colIndex, rowIndex, replaceStrings(currentValue, searchString, replaceString, replaceCount));
				} else if (target == SetCellsTarget.remove) {
					setDataValue(colIndex, rowIndex, replaceStrings(currentValue, searchString, replaceString, replaceCount));
				} else {
					setDataValue(colIndex, rowIndex, replaceStrings(currentValue, searchString, replaceString, replaceCount));
				}
			});
		});

		// The result is shown in a warning when nothing matched and in an info dialog otherwise.
		if (replaceCount.get() == 0) {
			Utils.showWarning("No Matches Found",
					new StringBuilder("Search string [").append(searchString).append("] is not found in any of the cells").toString());
		} else {
			Utils.showInfo("Replace Result",
					new StringBuilder("Search string [").append(searchString).append("] is replaced with [").append(replaceString).append("] in ")
							.append(replaceCount.get()).append(" cells").toString());
		}
	}

	/**
	 * Null stays null. Any other value is converted to a string, so a matched number or date is
	 * written back as text, and Integer.MAX_VALUE as the max lets every occurrence be replaced.
	 */
	private Object replaceStrings(Object currentValue, String searchString, String replaceString, AtomicInteger replaceCount) {

		if (currentValue == null) {
			return null;
		}
		if (TypeUtils.toString(currentValue).contains(searchString)) {
			replaceCount.incrementAndGet();
		}
		return StringUtils.replace(TypeUtils.toString(currentValue), searchString, replaceString, Integer.MAX_VALUE);
	}

	/**
	 * Adds a value to a ";" list, removing duplicates and stray separators. For example, a null
	 * cell with "C" splits into [""], becomes ["", "C"], joins to ";C" and has its prefix stripped
	 * to "C".
	 */
	private String appendMultiPicklistValue(Object currentValue, Object newValue) {

		List<String> values = new ArrayList<>(
				Arrays.asList(String.valueOf(Dtils.firstNotNull(currentValue, "")).split(";"))); //$NON-NLS-1$
		values.add(String.valueOf(newValue));

		String value = Dtils.join(Dtils.dedupe(values), ";"); //$NON-NLS-1$
		return Dtils.stripSuffix(Dtils.stripPrefix(value, ";"), ";"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Removes every entry equal to the value, ignoring case; for example "A;b;C" minus "B" gives
	 * "A;C".
	 */
	private String removeMultiPicklistValue(Object currentValue, Object newValue) {

		List<String> values = Arrays.asList(String.valueOf(Dtils.firstNotNull(currentValue, "")).split(";")) //$NON-NLS-1$ //$NON-NLS-2$
				.stream().filter(val -> !Dtils.equalsIgnoreCase(val, String.valueOf(newValue)))//
				.collect(Collectors.toList());

		String value = Dtils.join(Dtils.dedupe(values), ";"); //$NON-NLS-1$
		return Dtils.stripSuffix(Dtils.stripPrefix(value, ";"), ";"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Applies a formula to the selected updatable fields of the selected records. It throws
	 * BusinessException when no selected field is updatable and UserCanceledException when the
	 * dialog is cancelled.
	 */
	private void applyFormula(SetCellsTarget target) {
		List<Field> selectedFields = getSelectedFields();
		List<Field> updatableFields = selectedFields.stream().filter(fld -> {
			SobjectField sobjectField = queryState.getSobject().getField(fld.getName());
			if (sobjectField != null && sobjectField.isUpdateable()) {
				return true;
			}
			return false;
		}).collect(Collectors.toList());

		if (updatableFields.isEmpty()) {
			throw new BusinessException(
					"All selected Fields " + Dtils.mapValues(selectedFields, f -> f.getName()) + " are non-updatable. Please select one or more Fields which are updatable and try again.");
		}

		// Pass all fields and their values in records to the dialog
		List<Field> allFields = Dtils.mapValues(dataModel.getAllColumns(), col -> new Field(col.getSoqlResponseName()));
		// The dialog gets every column's value for each selected record, so a formula can refer to
		// fields outside the selection.
		List<Map<String, Object>> records = Dtils.mapValues(getSelectedRecords(), rec -> createRecord(allFields, rec));

		SoqlDataGridApplyFormulaDialog dialog = new SoqlDataGridApplyFormulaDialog(Utils.getMainShell(), updatableFields, records);
		if (!Utils.isOk(dialog.open())) {
			throw new UserCanceledException();
		}

		String formula = dialog.getFormula();
		getSelectedRecords().forEach(rec -> {
			// The values the formula is evaluated against are built from the updatable fields
			// only, and the current value of the target field is passed separately.
			Map<String, Object> newRec = createRecord(updatableFields, rec);
			for (Field field : updatableFields) { // process only for updatable fields

				Object currentValue = newRec.get(field.getName());

				// only if current value is blank
				if ((target == SetCellsTarget.selected_blanks && currentValue != null)
						// Only if current value is not blank
						|| (target == SetCellsTarget.selected_nonblanks && currentValue == null)) {
					continue;
				}

				// Writes the result through the record's updateField.
				rec.updateField(field.getName(),
						FormulaService.instance.evaluate(formula, newRec, field, newRec.get(field.getName())));
			}
		});
	}

	/**
	 * The map ignores key case, so field names are looked up without regard to case.
	 */
	private Map<String, Object> createRecord(List<Field> fields, SfdcRecord record) {
		Map<String, Object> newRec = Dtils.newMapIgnoreCase();

		for (Field field : fields) {
			Object value = record.getValue(field.getName());

			newRec.put(field.getName(), value);
		}
		return newRec;
	}

	private Object getDataValue(int colIndex, int rowIndex) {

		return dataModel.getDataValue(colIndex, rowIndex);
	}

	private void setDataValue(int colIndex, int rowIndex, Object value) {
		dataModel.setDataValue(colIndex, rowIndex, value);
	}

	/**
	 * Resolves the value for a simple cell action. Formula, replace_string and set_null give null
	 * (the first two are handled elsewhere), the current date and time come from the system clock
	 * in the default zone, and the user values come from the connection's session.
	 */
	private Object getSetCellValue(SetCellsAction action) {

		switch (action) {
		case formula:
		case replace_string:
		case set_null:
			return null;
		case set_true:
			return true;
		case set_false:
			return false;
		case current_datetime:
			return ZonedDateTime.now();
		case current_date:
			return LocalDate.now();
		// Opens a dialog for a free-text value and throws UserCanceledException when it is not
		// confirmed.
		case new_value:

			LongTextDialog dialog = new LongTextDialog(Utils.getMainShell(), "Enter New Value", "Enter new value to be set", "", true);

			if (!Utils.isOk(dialog.open())) {
				throw new UserCanceledException("");
			}

			return dialog.getText();
		case current_user_id: {
			return queryState.getConnection().getSession().getUserId();
		}
		case current_user_username: {
			return queryState.getConnection().getSession().getUsername();
		}
		case current_user_email: {
			return queryState.getConnection().getSession().getEmail();
		}
		// Any action not listed above fails with a RuntimeException.
		default:
			throw new RuntimeException(new StringBuilder("Action ").append(action).append(" is not supported").toString());
		}
	}

	public void copyTooltip(DatagridMenuRequest req) {
		Utils.copyToClipboard(dataModel.getTooltip(req.getAnchorColumn(), req.getAnchorRow()));
	}

	public SoqlDatagrid setRefreshHandler(Runnable refreshHandler) {
		this.refreshHandler = refreshHandler;
		return this;
	}

	/**
	 * Empties the record list of the current state and refreshes the grid if one exists.
	 */
	public void clearRecords() {

		queryState.setRecords(new ArrayList<>());
		if (grid != null) {
			grid.refresh();
		}
	}

	public int getAllRecordsCount() {

		return dataModel.getAllRecords().size();
	}

	/**
	 * Opens the selected cell values, one per line, in a utilities editor on the same connection.
	 */
	public void processValues(DatagridMenuRequest req) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new MiscUtilitiesEditorInput(queryState.getConnection(), Dtils.join(getSelectedCellValues(), "\n")));
	}

	@Override
	public void togglePin(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isPinned() {
		return pinned;
	}

	/**
	 * Progress shared by one chain of batch fetches; the cancel flag is set by the executing
	 * widget's cancel action and read when each batch finishes.
	 */
	private static class BatchInfo {
		public int totalBatches;
		public int currentBatch;
		public AtomicBoolean cancelled = new AtomicBoolean(false);
	}
}
