/*
 * Hosts a CSV editing grid: a toolbar with refresh, row and field search, edit buttons (added only
 * when the license allows CSV editing) and a status label, above a Datagrid fed by a CsvContent2
 * model. The source is either a File, read in a background job with periodic grid refreshes, or an
 * existing CsvContent2 that is adopted directly. Edit actions go through executeRowColAction or
 * executeRowColExpensiveAction, which check the license, refuse to run while a read is in
 * progress, execute a model command on the content and then refresh the grid and status text. The
 * operationInProgress and cancelOperation flags are shared by reading, saving and disposal.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.join;
import static com.raldefen.common.core.utils.Dtils.parseIntOrZero;
import static com.raldefen.renrotix.internal.utils.Utils.formatNumber;
import static com.raldefen.renrotix.internal.utils.Utils.isOk;
import static com.raldefen.renrotix.internal.utils.Utils.openInput;
import static com.raldefen.renrotix.internal.utils.Utils.openQuestion;
import static com.raldefen.renrotix.internal.utils.Utils.runInExecutingWidget;
import static com.raldefen.renrotix.internal.utils.Utils.syncExec;
import static java.util.Arrays.asList;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ProgressMonitor;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnReorderEvent;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.editor.csveditor2.model.AddFields;
import com.raldefen.renrotix.internal.editor.csveditor2.model.AddRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DeleteFields;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DeleteRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DuplicateFields;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DuplicateRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.RenameField;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CsvDatagrid2 extends RfeMarginComposite {
	
	/**
	 * Either a File to read and save, or a CsvContent2 to edit in place; a source of any other
	 * type loads nothing.
	 */
	private Object csvSource;
	private CsvOptions options;
	/**
	 * Never null: falls back to a lambda that ignores the value when the options supply none.
	 */
	private Consumer<Boolean> dirtyChangeCallback;
	private Runnable saveHandler;

	private RfeToolBar tb;
	private CsvContent2 content;
	private Datagrid grid;
	/**
	 * True while a file read or save runs; every edit action checks it through ensureNotReading.
	 */
	private AtomicBoolean operationInProgress = new AtomicBoolean();
	/**
	 * Polled by the row callbacks of read and write, which return false to stop once it is set;
	 * set by dispose and by the progress widget's cancel handler.
	 */
	private AtomicBoolean cancelOperation = new AtomicBoolean();
	
	/**
	 * Reset to 0 at the start of each read and set to 1000 when the early grid refresh happens.
	 */
	private AtomicInteger lastAddedRowIndex = new AtomicInteger();
	/**
	 * Holds at most one entry, because sort clears the list before adding.
	 */
	private List<SortInfo> sorts = new ArrayList<>();
	private CsvDataProvider dataProvider;
	/**
	 * Monitors of searches still running; a new search cancels every one of them before it starts.
	 */
	private Stack<IProgressMonitor> monitors = new Stack<>();
	

	/**
	 * Order matters: the toolbar and grid must exist before initCsvContent, which refreshes the
	 * grid and writes the status into the toolbar.
	 */
	public CsvDatagrid2(Composite parent, Object csvSource, CsvOptions options) {
		super(parent, SWT.NONE);
		this.csvSource = csvSource;
		this.options = options;
		this.dirtyChangeCallback = Dtils.firstNotNull(options.getDirtyChangeCallback(), val -> {});
		this.saveHandler = Dtils.firstNotNull(options.getSaveHandler(), () -> {});

		createToolBar();
		createGrid();
		initCsvContent();
	}

	@Override
	public void dispose() {
		// Makes any background read or save stop at its next row callback before the widget tree
		// goes away.
		this.cancelOperation.set(true);
		super.dispose();
	}

	private void createToolBar() {
		this.tb = new RfeToolBar(this);
		tb.buttonRefresh(this::refresh);
		tb.separator();

		tb.addSearchRows(s -> searchData());
		tb.addSearchCols(s -> searchFields());

		// Edit and save buttons are added only when the license allows CSV editing; otherwise the
		// toolbar has just refresh, the two searches and the status.
		boolean canEdit = LicenseLimits.instance.isEditingCsvFilesEnabled();
		if (canEdit) {
			tb.separator();
			tb.button("table_row_add.png", "Adds a record below the current selection", this::addRow);
			tb.button("table_row_add_multiple.png", "Adds multiple records below the current selection", this::addRows);
			tb.button("table_duplicate_row.png", "Duplicates selected records", this::duplicateRecords);
			tb.button("table_row_delete.png", "Deletes selected records", this::deleteRecords);

			tb.separator();
			tb.button("table_column_add.png", "Adds one or more fields", this::addColumns);
			tb.button("table_column_edit.png", "Rename selected field", this::renameColumn);
			tb.button("table_duplicate_column.png", "Duplicates selected fields", this::duplicateColumns);
			tb.button("table_column_delete.png", "Deletes selected fields", this::deleteFields);

			tb.separator();
			tb.buttonSave(() -> save(null));
			tb.separator();
		}

		tb.addStatus();
	}

	private void createGrid() {
		// Starts with empty content that the providers below wrap; for a file source
		// initCsvContent fills this same instance.
		this.content = new CsvContent2(null, this.dirtyChangeCallback);
		this.dataProvider = new CsvDataProvider(this.content);
		
		DatagridOptions datagridOptions = new DatagridOptions()
				.setDataProvider(this.dataProvider)
				.setColumnProvider(new CsvColumnProvider(this.content))
				.setMenuProvider(new CsvMenuProvider(this, options))
				.setSortProvider(new CsvSortProvider2(this))
				.setEditable(options.isEditable() && LicenseLimits.instance.isEditingCsvFilesEnabled())
				.setSaveListener(this.saveHandler)
				.setNullString("");
				
		grid = new Datagrid(this, datagridOptions);
		grid.setColumnReorderConsumer(event -> updateColumnReorder(event));
	}
	
	private void updateColumnReorder(DatagridColumnReorderEvent event) {
		int from = event.getFromIndex();
		int to = event.getToIndex();
		// Dropping a column on its own position changes nothing.
		if(from == to)
			return;
		
        // Turns the drop index into the index of the anchor field: moving right from 1 to 4 gives
        // to = 2, moving left from 4 to 1 gives to = 0.
        if(from < to) {
            to = to - 2;
        } else {
            to--;
        }
        
        String position = null;
        // The start and end checks use the unadjusted drop index, so with 5 fields a drop at 0
        // gives $start and a drop at 4 gives $end; other drops name the field at the adjusted
        // index.
        if(event.getToIndex() == 0) {
            position = "$start";
        } else if(event.getToIndex() == this.content.getAllFields().size() - 1) {
            position = "$end";
        } else {
            position = this.content.getField(to);
        }
        // The moved field is looked up by its original index, then the grid and status are
        // redrawn.
        this.content.moveColumn(this.content.getField(event.getFromIndex()), position);
        updateGrid();
    }

	private void initCsvContent() {
		if (this.csvSource instanceof File) {

			File file = (File) this.csvSource;
			// Empty files skip the background read, leaving the content empty and only updating
			// the status.
			if(!Utils.isFileEmpty(file)) {

				// Set before the job starts so edits are rejected from the first moment; the job
				// clears it at its end unless the widget was disposed.
				this.operationInProgress.set(true);
				this.cancelOperation.set(false);

				// The last argument runs on cancel and sets cancelOperation, which ends the read
				// at the next row callback.
				Utils.runInExecutingWidget(this, "Reading file...", monitor -> {
					this.lastAddedRowIndex.set(0);
					this.content.read(file, options, 
						() -> updateGrid(),
						rowIndex -> {
						// Returning false from this per-row callback stops the read.
						if (cancelOperation.get())
							return false;

						// A single early refresh at row 1000 shows the first rows before the whole
						// file is in.
						if (rowIndex == 1000) {
							syncExec(() -> updateGrid());
							this.lastAddedRowIndex.set(rowIndex);
						}

						// Every 10,000 rows the task name and status update; the grid is told to
						// show all rows only up to row 100,000, so at 100,000 it is but at 110,000
						// it is not.
						if (rowIndex % 10000 == 0) {
							monitor.setTaskName("Reading file (" + formatNumber(rowIndex) + " rows completed)...");

							if(rowIndex <= 100000)
								syncExec(grid::showAllRows);
							syncExec(this::updateStatus);
						}
						return true;
					});

					// No UI work is done once the widget has been disposed.
					if(Utils.isDisposed(this))
						return;
					
					// A read the content reports as incomplete is marked by tinting the
					// background.
					if(this.content.isReadingIncomplete()) {
						syncExec(() -> setBackground(UIResources.getColor("#fffde1")));
					}

					syncExec(() -> {
							grid.showAllRows();
							updateStatus();
					});

					operationInProgress.set(false);
				}, 
				() -> cancelOperation.set(true));
			}
		}
		else if(this.csvSource instanceof CsvContent2) {
			// An in-memory content is adopted as is, and its dirty listener is redirected to this
			// editor's callback.
			this.content = (CsvContent2)this.csvSource;
			this.content.setDirtyListener(this.dirtyChangeCallback);
		}
		// Runs right away, before any background read finishes, so a file source first shows the
		// counts of the still-empty content.
		updateStatus();
	}

	public void refresh() {
		// Discards the model's data and reloads from csvSource, which setCsvSource may have
		// replaced.
		this.content.clearContent();
		initCsvContent();
	}

	private void searchData() {
		// Cancels every search still running so that only the latest query continues.
		if(!this.monitors.isEmpty()) {
			for(IProgressMonitor m: Dtils.listOf(this.monitors))
				m.setCanceled(true);
		}
		
		String query = Dtils.emptyIfNull(tb.getSearchDataQuery());
		// Queries starting with # filter nothing: hidden records are cleared and the grid selects
		// rows matching the query instead.
		if(query.startsWith("#")) {
			this.content.clearHiddenRecords();
			this.grid.selectRowsByQuery(query);
			updateGrid();
		} else {
			// Other queries filter records in the content; a blank query runs the same path with a
			// clearing status text.
			executeRowColAction(isBlank(query) ? "Clearing Search..." : ("Searching records for [" + query + "]"), monitor -> {
				this.monitors.push(monitor);
				try {
					// Refreshes the grid each time the match count reaches a multiple of 1000,
					// such as 1000 or 2000.
					this.content.searchData(query, count -> {
						if(count % 1000 == 0)
							syncExec(this.grid::refresh);
					}, monitor);
					System.out.println("Search matched " + this.content.getRecords().size());
					// False keeps executeRowColAction from refreshing again, since the finally
					// block already refreshes.
					return false; 
				} finally {
					// Pops this search's monitor and refreshes the grid even when the search
					// throws.
					this.monitors.pop();
					syncExec(() -> updateGrid());
				}
			});
		}
	}
	
	private void updateGrid() {
		this.grid.refresh();
		updateStatus();
	}

	private void searchFields() {
		this.content.filterFields(tb.getSearchFieldsQuery());
		updateGrid();
	}

	/**
	 * Negative indices, as when no cell is anchored, show nothing.
	 */
	public void viewValue(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || columnIndex < 0) 
			return;

		Utils.showLongText("Value - Row# " + rowIndex + " and Column# " + content.getField(columnIndex), this.content.getValue(rowIndex, columnIndex));
	}

	/**
	 * Left empty so SWT allows this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	// ----------------------------------------------------------------------------------------------------
	// Row column manipulation
	// ----------------------------------------------------------------------------------------------------
	private void ensureNotReading() {
		// Throws UserCanceledException after the warning so the calling action ends without
		// running.
		if (this.operationInProgress.get()) {
			Utils.openWarning("Still Loading", "File is still being read hence this operation cannot be performed at this time");
			throw new UserCanceledException();
		}
	}

	public void addColumns() {
		executeRowColAction("Adding fields", monitor -> addColumnsInternal(null));
	}

	private boolean addColumnsInternal(List<String> newFields) {
		// The dialog runs on the UI thread even when called from a background job; null means
		// cancelled or no names entered.
		AddFields addColumns = Utils.syncCall(() -> {
			CsvAddColumnDialog dialog = new CsvAddColumnDialog(Utils.getMainShell(), content.getAllFields(), getSelectedColumn(), newFields, false);
			if (!isOk(dialog.open()))
				return null;

			// One field per line; blank lines are dropped and repeated names kept once, so lines
			// a, blank, a, b give [a, b].
			List<String> newColumns = asList(dialog.getName().split("\n")).stream().filter(Dtils::isNotBlank).distinct().collect(Collectors.toList());
			if(newColumns.isEmpty())
				return null;

			return new AddFields()
					.setColumns(newColumns)
					.setPosition(dialog.getPosition())
					.setDefaultValue(dialog.getDefault());
		});
		if(addColumns == null)
			return false;

		content.execute(addColumns);
		return true;
	}

	private String getSelectedColumn() {
		// Name of the last selected column, or null when no column is selected.
		return Dtils.lastOrNull(getSelectedColumns());
	}

	private List<String> getSelectedColumns() {
		DatagridSelection sel = this.grid.getSelection();
		return sel.getSelectedColumns().stream().map(idx -> content.getField(idx)).collect(Collectors.toList());
	}

	public void addRow() {
		executeRowColAction("Adding records", monitor -> {
			content.execute(new AddRecords().setRowIndex(getCurrentRowIndex()));
			return true;
		});
	}

	private int getCurrentRowIndex() {
		DatagridSelection sel = this.grid.getSelection();
		// With no selection new rows go at the record count, that is after the last record;
		// otherwise at the last selected row index.
		return sel.isEmpty() ? content.getRecords().size() : Dtils.lastOrNull(sel.getSelectedRows());
	}

	public void addRows() {
		executeRowColAction("Adding records", monitor -> {
			int rowIndex = getCurrentRowIndex();
			// The prompt shows the index plus one; non-numeric or empty input parses to 0 and adds
			// nothing.
			int count = parseIntOrZero(openInput("How many rows?", "How many rows you would like to add at Row#" + (rowIndex + 1)));
			if(count > 0)  {
				content.execute(new AddRecords().setRowIndex(rowIndex).setCount(count));
				return true;
			}
			return false;
		});
	}

	public void deleteRecords() {
		executeRowColAction("Deleting records", monitor -> {
			List<Integer> rows = this.grid.getSelection().getSelectedRows();
			// Nothing is deleted when no rows are selected or the user declines.
			if(!rows.isEmpty() && openQuestion("Delete records", "Are you sure you want to delete selected " + formatNumber(rows.size()) + " records?")) {
				content.execute(new DeleteRecords().setRowIndices(rows));
				return true;
			}
			return false;
		});
	}

	public void duplicateRecords() {
		executeRowColAction("Duplicating records", monitor -> {
			List<Integer> selectedRows = this.grid.getSelection().getSelectedRows();
			if(selectedRows.isEmpty())
				return false;

			content.execute(new DuplicateRecords().setRowIndices(selectedRows));
			return true;
		});
	}

	/**
	 * Checks the license and the read flag first, either of which may throw. Uses a progress
	 * widget only when the model holds more than 10,000 records, otherwise runs directly with a
	 * plain monitor; the runner's result decides whether the grid and status refresh afterwards.
	 */
	private void executeRowColAction(String status, Function<IProgressMonitor, Boolean> runner) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		ensureNotReading();

		AtomicBoolean refresh = new AtomicBoolean();
		if(content.getAllRecords().size() > 10000) {
			runInExecutingWidget(this, status, monitor -> {
				refresh.set(runner.apply(monitor));
			});
		} else {
			refresh.set(runner.apply(new ProgressMonitor()));
		}

		if(refresh.get()) {
			updateGrid();
		}
	}

	/**
	 * Unlike executeRowColAction, always runs in the progress widget whatever the size, and
	 * refreshes the grid on the UI thread from inside the job.
	 */
	private void executeRowColExpensiveAction(String status, Supplier<Boolean> runner) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		ensureNotReading();

		runInExecutingWidget(this, status, monitor -> { 
			Boolean refresh = runner.get();
			if(refresh)
				syncExec(() -> updateGrid());
		}, null);
	}


	public void deleteFields() {
		executeRowColExpensiveAction("Deleting Fields...", () -> {
			DatagridSelection sel = this.grid.getSelection();
			if(sel.isEmpty())
				return false;

			// Selected column indices are turned into field names, which both the prompt and the
			// command use.
			List<String> columns = sel.getSelectedColumns().stream().map(idx -> content.getField(idx)).collect(Collectors.toList());
			String columnsText = join(columns, "\n");

			if(!openQuestion("Delete Fields?", "Are you sure you want to delete following fields?\n\n" + columnsText))
				return false;

			content.execute(new DeleteFields().setColumns(columns));
			return true;
		});
	}

	public void renameColumn() {
		// The dialog opens on the calling thread before the job starts, so only the rename itself
		// runs in the background with the chosen name.
		String field = getSelectedColumn();
		if(isBlank(field))
			return;

		CsvRenameColumnDialog dialog = new CsvRenameColumnDialog(Utils.getMainShell(), content.getAllFields(), field);
		if(!Utils.isOk(dialog.open()))
			return;

		final String newName = dialog.getNewName();
		executeRowColExpensiveAction("Renaming Field...", () -> {
			this.content.execute(new RenameField().setOldColumn(field).setNewColumn(newName));
			return true;
		});
	}
	public void duplicateColumns() {
		executeRowColExpensiveAction("Duplicate Fields...", () -> {
			List<String> columns = getSelectedColumns();
			if(columns.isEmpty())
				return false;

			this.content.execute(new DuplicateFields().setColumns(columns));
			return true;
		});
	}

	private void updateStatus() {
		String rowStatus = null;
		// Shows "N of M" only when a filter hides records or fields, for example 120 of 5,000
		// Records, 3 of 10 Fields.
		if (content.getRecords().size() == content.getAllRecords().size() || content.getAllRecords().isEmpty()) {
			rowStatus = "Showing " + formatNumber(content.getRecords().size()) + " Records";
		} else {
			rowStatus = "Showing " + formatNumber(content.getRecords().size()) + " of " + formatNumber(content.getAllRecords().size()) + " Records";
		}

		String colStatus = null;
		if (content.getFields().size() == content.getAllFields().size()) {
			colStatus = content.getAllFields().size() + " Fields";
		} else {
			colStatus = content.getFields().size() + " of " + content.getAllFields().size() + " Fields";
		}

		String status = rowStatus + ", " + colStatus;
		// Text is built on the caller's thread and applied on the UI thread.
		syncExec(() -> tb.setStatus(status));
	}

	public List<SortInfo> getSorts() {
		return sorts;
	}

	public void clearSorts() {
		this.sorts.clear();
	}

	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		if(!this.content.isValidField(columnIndex))
			return;

		// NONE sorts the model ascending but is recorded as NONE in sorts.
		this.content.sort(columnIndex, sortDirection ==  SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sortDirection);
		// Only one sort is kept, so accumulate has no effect.
		this.sorts.clear();
		this.sorts.add(new SortInfo(columnIndex, sortDirection));

		updateGrid();

		LicenseLimits.instance.isEditingCsvFilesEnabled();

	}

	public void clearDirty() {
		this.content.clearDirty();
		updateGrid();
	}

	public boolean isDirty() {
		return this.content.isDirty();
	}

	public CsvContent2 getContent() {
		return this.content;
	}

	public void save(IProgressMonitor progressMonitor) {
		// Only a file source can be saved.
		if(!(this.csvSource instanceof File)) {
			return;
		}

		File file = (File)this.csvSource;
		// Blocks edits during the save and lets dispose or cancel stop the write between rows.
		this.operationInProgress.set(true);
		this.cancelOperation.set(false);

		Utils.runInExecutingWidget(this, "Saving file...", monitor -> {
			this.content.write(file, options, rowIndex -> {
				if (cancelOperation.get())
					return false;

				// Progress text updates every 10,000 rows written.
				if (rowIndex % 10000 == 0) {
					monitor.setTaskName("Saving file (" + formatNumber(rowIndex) + " rows completed)...");
				}
				return true;
			});
			
			if(Utils.isDisposed(this))
				return;

			this.operationInProgress.set(false);
		}, 
		() -> this.cancelOperation.set(true));
	}

	public void applyFormula() {
	}

	public void copyValues() {
		this.grid.copyValues();
	}

	public void copyColumnName() {
		DatagridSelection selection = this.grid.getSelection();
	}

	public void copyColumnNames(String separator) {
		List<String> names = new ArrayList<>();
		this.grid.getSelection().getSelectedColumns().forEach(i -> names.add(this.content.getField(i)));
		Utils.copyToClipboard(Dtils.join(names, separator));
	}

	public void copyColumns(String separator) {
		List<String> rows = new ArrayList<>();
		// One line per visible record, joining the selected columns' values with the separator;
		// null cells become empty and lines are joined with newlines.
		for(int i = 0; i < this.content.getRecords().size(); i++) {
			List<String> values = new ArrayList<>();
			DatagridSelection selection = this.grid.getSelection();
			for(int j = 0; j < selection.getSelectedColumns().size(); j++) {
				values.add(emptyIfNull(this.content.getString(i, selection.getSelectedColumns().get(j))));
			}
			rows.add(Dtils.join(values, separator));
		}
		Utils.copyToClipboard(Dtils.join(rows, "\n"));
	}

	public boolean isSelected() {
		return this.grid.getSelection().isSelected();
	}

	public DatagridSelection getSelection() {
		return this.grid.getSelection();
	}

	@Override
	public boolean setFocus() {
		// Before the grid exists, focus falls back to the composite itself.
		if(this.grid == null)
			return super.setFocus();
		
		return this.grid.setFocus();
	}

	/**
	 * Takes effect on the next refresh; returns this for chaining.
	 */
	public CsvDatagrid2 setCsvSource(Object csvSource) {
		this.csvSource = csvSource;
		return this;
	}
}
