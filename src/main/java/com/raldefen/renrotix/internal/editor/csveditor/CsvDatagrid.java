/*
 * Shows CSV data in an editable grid and runs the row, column, highlight and sort actions on it.
 * The data comes either from a file that is parsed in the background or from a CsvContent passed
 * in. The constructor and refresh both rebuild through recreateContents: it fills csvContent, then
 * creates a Datagrid whose data, column, menu and sort providers all wrap that same csvContent.
 * Each editing action follows the same order: license check, a guard against a parse still in
 * progress, the change to csvContent, then a grid refresh. Work on large data goes through
 * runInProgress, and dispose stops any running parse before it releases the content.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnReorderEvent;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Disposable;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CsvDatagrid extends Composite implements CsvDatagridActions, Disposable {

	/**
	 * Record count above which runInProgress moves work into a progress dialog; at exactly 1000
	 * records the work still runs directly.
	 */
	private static final int SYNC_ACTIONS_THRESHOLD_COUNT = 1000;

	/**
	 * Sort state the sort provider can read through getSorts; sort clears the list before adding,
	 * so it holds at most one entry.
	 */
	private List<SortInfo> sorts = new ArrayList<>();

	private Datagrid datagrid;
	private CsvContent csvContent;
	private Consumer<Boolean> dirtyChangeCallback;
	private Runnable saveHandler;
	/**
	 * Set only when the source is a non-empty file; while null, isReadingDone reports true and
	 * isRefreshable reports false.
	 */
	private CsvReader csvReader;
	private ExecutingWidget executingWidget;

	private Composite container;
	private CsvDatagridOptions options;
	/**
	 * Kept so refresh can rebuild from the same source, and so dispose can tell file-backed
	 * content from content that was passed in.
	 */
	private Object csvSource;
	private boolean doneReading;

	public CsvDatagrid(Composite parent, Object csvSource, CsvDatagridOptions options) {
		super(parent, SWT.NONE);
		this.options = options;
		this.csvSource = csvSource;
		this.dirtyChangeCallback = options.getDirtyChangeCallback();
		this.saveHandler = options.getSaveHandler();
		recreateContents(csvSource, dirtyChangeCallback);
	}

	/**
	 * Content must exist before createDatagrid, because every provider is built around csvContent.
	 * The old container is disposed so a refresh replaces the grid instead of stacking a second
	 * one. The "Reading" widget is added only if parsing is still running at this point, and
	 * handleDoneReading removes it later.
	 */
	private void recreateContents(Object csvSource, Consumer<Boolean> dirtyChangeCallback) {

		initCsvContent(csvSource);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);

		if (container != null) {
			container.dispose();
		}

		container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		datagrid = createDatagrid();

		datagrid.setColumnReorderConsumer(event -> updateColumnReorder(event));

		if (csvReader != null && !csvReader.isReadingDone()) {
			executingWidget = new ExecutingWidget(container, "Reading", null);
		}
	}

	private void initCsvContent(Object csvSource) {
		// A non-empty file gets a reader capped at the options' preview row count, and a
		// CsvContent whose columns are the file's header names. Parsed records are appended one by
		// one as they arrive. An empty file gets empty content and no reader. A CsvContent source
		// is used as is, with the dirty callback rebound to this grid. Any other source type
		// leaves csvContent unchanged.
		if (csvSource instanceof File file) {
			if (!Utils.isFileEmpty(file)) {
				csvReader = new CsvReader(file).setMaxRows(this.options.getMaxPreviewRows());
				csvContent = new CsvContent(csvReader.getFieldNames(), dirtyChangeCallback);

				csvReader.parseAsync(record -> {
					csvContent.add(record);

					// Checked after the record is added. For a limit of 500, the 500th record is
					// kept, the license check runs under an error guard, and the callback returns
					// false instead of true.
					if (csvContent.getRecordCount() >= LicenseLimits.instance.getCsvMaxRowsCount()) {
						Utils.runInErrorGuard(() -> LicenseLimits.instance.ensureCanAddMoreCsvRows(csvContent.getRecordCount()));
						return false;
					}

					return true;
				}, () -> handleDoneReading());

				// If it is small file then it may be finished by the time we reach here
				Dtils.sleepMs(50);
				// handleDoneReading can run both from here and from the parse completion callback,
				// so it has to cope with being called twice.
				if (csvReader.isReadingDone()) {
					handleDoneReading();
				}

			} else {
				csvContent = new CsvContent(Dtils.listOf(), dirtyChangeCallback);
			}
		} else if (csvSource instanceof CsvContent) {
			csvContent = (CsvContent) csvSource;
			csvContent.setDirtyCallback(dirtyChangeCallback);
		}
	}

	private Datagrid createDatagrid() {

		// The menu builder and the sort provider receive this grid, so their actions call back
		// into the public methods below.
		DatagridOptions datagridOptions = new DatagridOptions().setDataProvider(new CsvRowDataProvider(csvContent))
				.setColumnProvider(new CsvColumnDataProvider(csvContent))
				.setMenuProvider(new CsvDatagridMenuBuilder(this, options))
				.setSortProvider(new CsvSortProvider(this))
				.setEditable(options.isEditable())
				.setSaveListener(saveHandler);

		// Replaces the editable flag taken from the options with the license setting, so the
		// license decides whether cells can be edited.
		datagridOptions.setEditable(LicenseLimits.instance.isEditingCsvFilesEnabled());

		return new Datagrid(container, datagridOptions);
	}

	/**
	 * Marks reading as finished and tells the content. If the widget was never created, because
	 * parsing ended before recreateContents reached it, or if it is already disposed, it returns
	 * early. Otherwise it disposes the widget and relays out the container inside syncExec, so
	 * both happen through the UI thread even when the call comes from the parse completion.
	 */
	private void handleDoneReading() {
		doneReading = true;
		if (csvContent != null) {
			csvContent.doneReading();
		}
		if (executingWidget == null || executingWidget.isDisposed() || csvContent == null) {
			return;
		}

		if (executingWidget != null) {
			Utils.syncExec(() -> {
				Utils.dispose(executingWidget);
				container.layout(true);
			});
		}
	}

	/**
	 * Applies a column drag in the grid to csvContent, so the field order matches what is on
	 * screen.
	 */
	private void updateColumnReorder(DatagridColumnReorderEvent event) {
		csvContent.moveColumn(event.getFromIndex(), event.getToIndex());
		datagrid.refresh();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Parsing is stopped first, so the reader cannot append to content that is being cleared.
	 * Records are cleared only for file sources; a CsvContent passed in by the caller is left
	 * intact and only unreferenced here.
	 */
	@Override
	public void dispose() {
		stopParsing();
		datagrid.dispose();
		datagrid = null;
		sorts = null;
		if (csvSource instanceof File) {
			csvContent.clearRecords();
		}
		csvContent = null;
		csvReader = null;
		dirtyChangeCallback = null;
		container.dispose();
		super.dispose();
	}

	public void stopParsing() {
		if (csvReader != null) {
			csvReader.stopParsing();
		}
	}

	public void addRow() {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		addRow(datagrid.getAnchorRowIndex());
	}

	/**
	 * True only for a non-empty file source, the only case in which a reader exists to reload
	 * from.
	 */
	public boolean isRefreshable() {
		return csvReader != null ? true : false;
	}

	/**
	 * csvReader is dereferenced, so this applies only when isRefreshable is true. If there are
	 * unsaved changes and the user declines, nothing changes. Otherwise an unfinished parse is
	 * stopped, followed by a 100 ms pause, before the rebuild, and listeners are then told the
	 * content is clean.
	 */
	public void refresh() {
		boolean recreate = false;
		if (isDirty()) {
			if (Utils.openQuestion("Discard changes?", "Changes have been made. Do you wish to discard the changes and reload the file?")) {
				recreate = true;
			}
		} else {
			recreate = true;
		}

		if (recreate) {
			if (!csvReader.isReadingDone()) {
				csvReader.stopParsing();
				Dtils.sleepMs(100);
			}
			recreateContents(csvSource, dirtyChangeCallback);
			layout();
			dirtyChangeCallback.accept(false);
		}
	}

	/**
	 * Guard for structural edits: while the background parse is still appending records, it shows
	 * a warning and returns false.
	 */
	private boolean isOkForRowOrColActions() {
		if (!isReadingDone()) {
			Utils.openWarning("Still Loading", "File is still being read hence this operation cannot be performed at this time");
			return false;
		}

		return true;
	}

	private boolean isReadingDone() {
		if (csvReader != null && !csvReader.isReadingDone()) {
			return false;
		}
		return true;
	}

	public void deleteRow() {
		LicenseLimits.instance.ensureCanEditCsvFiles();
	}

	public boolean isDirty() {
		return csvContent.isDirty();
	}

	@Override
	public boolean setFocus() {
		if (datagrid != null && datagrid.getControl() != null) {
			Utils.setFocus(datagrid.getControl());
		}
		return true;
	}

	public CsvContent getCsvContent() {
		return csvContent;
	}

	public void clearDirty() {
		csvContent.clearDirty();
		datagrid.refresh();
	}

	/**
	 * Rebuilds the record list, keeping each index that is not selected. For example, 5 records
	 * with rows {1,3} selected keep records 0, 2 and 4. A null selection changes nothing.
	 */
	public void deleteRows(DatagridSelection selection) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		if (selection == null) {
			return;
		}

		List<CsvRecord> newRecords = new ArrayList<>();
		for (int j = 0; j < csvContent.getRecordCount(); j++) {
			if (!selection.getSelectedRows().contains(j)) {
				newRecords.add(csvContent.getRecord(j));
			}
		}

		csvContent.setRecords(newRecords);
		datagrid.refresh();
	}

	/**
	 * Confirmation and deletion both use the field name taken from the index at the time of the
	 * call.
	 */
	public void deleteColumn(int colIndex) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		String field = csvContent.getField(colIndex);
		if (!Utils.openQuestion("Delete Column?", "Are you sure you want to delete column '" + field + "'?")) {
			return;
		}

		runInProgress("Deleting column " + field, () -> csvContent.deleteColumn(field));
		datagrid.refresh();
	}

	/**
	 * The dialog preselects the field under the anchor column only when that index is within
	 * range. The grid is refreshed even if the dialog is cancelled.
	 */
	public void addColumn() {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		String selectedField = null;
		int anchorColumnIndex = datagrid.getAnchorColumnIndex();
		if (anchorColumnIndex >= 0 && anchorColumnIndex < csvContent.getFields().size()) {
			selectedField = csvContent.getFields().get(anchorColumnIndex);
		}

		CsvNewColumnDialog dialog = new CsvNewColumnDialog(Utils.getMainShell(), csvContent.getFields(), selectedField, false);
		if (Utils.isOk(dialog.open())) {
			runInProgress("Adding column " + dialog.getName(), () -> csvContent.addColumn(dialog.getPosition(), dialog.getName(), dialog.getDefault()));
		}
		datagrid.refresh();
	}

	/**
	 * Appends at the "<end>" position with a null default, without a dialog and without the
	 * reading-done guard.
	 */
	public void addColumn(String name) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		csvContent.addColumn("<end>", name, null);
		datagrid.refresh();
	}

	public void deleteRow(int rowIndex) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		csvContent.deleteRow(rowIndex);
		datagrid.refresh();
	}

	public void addRow(int rowIndex) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}
		runInProgress("Adding new row at Row# " + (rowIndex + 1), () -> csvContent.addRow(rowIndex));
		datagrid.refresh();
	}

	/**
	 * Every insertion uses the same anchor index, so all new rows end up there; a value of 0 adds
	 * none.
	 */
	public void addRows(int anchorRowIndex, int value) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}
		runInProgress("Adding " + value + " Rows...", () -> {
			IntStream.range(0, value).forEach((index) -> {
					csvContent.addRow(anchorRowIndex);
				});
		});

		datagrid.refresh();
	}

	/**
	 * The anchor index must map to a non-blank field name; an out-of-range index shows a warning
	 * instead.
	 */
	public void duplicateColumn(int anchorColumnIndex) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		String selectedField = null;
		if (anchorColumnIndex >= 0 && anchorColumnIndex < csvContent.getFields().size()) {
			selectedField = csvContent.getFields().get(anchorColumnIndex);
		}

		if (Dtils.isBlank(selectedField)) {
			Utils.openWarning("No field", "Could not identify the field to duplicate of.");
			return;
		}

		CsvNewColumnDialog dialog = new CsvNewColumnDialog(Utils.getMainShell(), csvContent.getFields(), selectedField, true);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		runInProgress("Duplicating column " + selectedField + " as " + dialog.getName(), () -> csvContent.duplicateColumn(anchorColumnIndex, dialog.getName()));
		datagrid.refresh();
	}

	/**
	 * The refresh runs through syncExec inside the work itself, so it happens even when the work
	 * runs in the progress dialog.
	 */
	public void duplicateRow(int rowIndex) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		runInProgress("Duplicating Row#..." + (rowIndex + 1), () -> {
			csvContent.duplicateRow(rowIndex);
			Utils.syncExec(() -> rerenderGrid());
		});
	}

	/**
	 * Adds marks to blank rows; marks already set on other rows are kept.
	 */
	public void highlightBlankRows() {
		runInProgress("Highlighting blank rows", () -> {
			csvContent.forEach((index, record) -> {
				if (record.isBlankRow()) {
					record.markForHighlight();
				}
			});
			Utils.syncExec(() -> datagrid.refresh());
		});
	}

	public void clearHighlights() {
		runInProgress("Clearing Highlights", () -> {
			csvContent.clearHighlights();
			Utils.syncExec(() -> datagrid.refresh());
		});
	}

	/**
	 * Marks the single record at rowIndex.
	 */
	public void highlightRows(int rowIndex) {
		csvContent.getRecord(rowIndex).markForHighlight();
		datagrid.refresh();
	}

	private void rerenderGrid() {
		datagrid.refresh();
	}

	public void copyColumnNames() {
		Utils.copyToClipboard(csvContent.getFields().stream().collect(Collectors.joining("\n")));
	}

	public List<SortInfo> getSorts() {
		return sorts;
	}

	/**
	 * A NONE direction sorts the data ascending, but the SortInfo records NONE as requested. Only
	 * when the license disables editing is clearDirty called, which also refreshes the grid.
	 */
	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		if (!isOkForRowOrColActions()) {
			return;
		}

		runInProgress("Sorting Rows...", () -> {
			csvContent.sort(columnIndex, sortDirection == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sortDirection);
			sorts.clear();
			sorts.add(new SortInfo(columnIndex, sortDirection));
		});

		if (!LicenseLimits.instance.isEditingCsvFilesEnabled()) {
			clearDirty();
		}
	}

	public void clearSorts() {
		sorts.clear();
	}

	/**
	 * Above 1000 records, for example at 1001, the work runs in a progress dialog with an unknown
	 * total. Otherwise it runs directly on the caller's thread.
	 */
	private void runInProgress(String status, Runnable run) {
		if (csvContent.getRecordCount() > SYNC_ACTIONS_THRESHOLD_COUNT) {
			Utils.runInProgressDialog(status, IProgressMonitor.UNKNOWN, monitor -> {
				monitor.beginTask(status, IProgressMonitor.UNKNOWN);
				run.run();
			});
		} else {
			run.run();
		}

	}

	/**
	 * Text is split into lines and then at commas, and blank pieces are skipped. Pieces are not
	 * trimmed, so "a, b\n\nc" adds "a", " b" and "c".
	 */
	public void addColumns() {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		LongTextDialog dialog = new LongTextDialog(Utils.getMainShell(), "Enter Column Names", "Enter new columns one per each line or comma separated", null, true);

		if (!Utils.isOk(dialog.open())) {
			return;
		}

		String[] lines = dialog.getText().split("\n");
		runInProgress("Adding new columns...", () -> {
			for (String line : lines) {
				String[] columns = line.split(",");
				for (String column : columns) {
					if (!Dtils.isBlank(column)) {
						csvContent.addColumn("<end>", column, null);
					}
				}
			}
		});
		datagrid.refresh();
	}

	/**
	 * A negative index is ignored, and a blank or cancelled input keeps the old name. Renaming
	 * needs only a redraw, not a refresh.
	 */
	public void renameColumn(int column) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (column < 0) {
			return;
		}

		String newName = Utils.openInput("New Column Name", "What you want to rename column \"" + csvContent.getField(column) + "\" to?", csvContent.getField(column));
		if (Dtils.isBlank(newName)) {
			return;
		}

		csvContent.renameColumn(column, newName);
		datagrid.redraw();
	}

	public void copyHeaderRow() {
		Utils.copyToClipboard(csvContent.getFields().stream().collect(Collectors.joining(",")));
	}

	public void rerender() {
		datagrid.refresh();
	}

	public void save() {
		if (saveHandler != null) {
			saveHandler.run();
		}
	}

	/**
	 * One column per clipboard line. The whole text is trimmed first, so a trailing newline does
	 * not add an empty column; individual lines are not trimmed.
	 */
	public void addColumnsFromClipboardLines() {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		String clipboardText = Utils.getClipboardText();
		if (Dtils.isBlank(clipboardText)) {
			Utils.setStatusError("There is no valid text in the clipboard or is empty!");
			return;
		}

		List<String> columns = Arrays.asList(clipboardText.trim().split("\n"));
		if (columns.isEmpty()) {
			Utils.setStatusError("There is no valid text in the clipboard or is empty!");
			return;
		}

		if (!Utils.openQuestion("Add " + columns.size() + " columns?", "Add total " + columns.size() + " columns " + columns + "?")) {
			return;
		}

		runInProgress("Adding " + columns.size() + " columns...", () ->
				columns.forEach(column -> csvContent.addColumn("<end>", column, null)));
		datagrid.refresh();
	}

	/**
	 * Comma-separated clipboard text, with each name trimmed, so "Id, Name ,Email" adds Id, Name
	 * and Email.
	 */
	public void addColumnsFromClipboardCsv() {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		String clipboardText = Utils.getClipboardText();
		if (Dtils.isBlank(clipboardText)) {
			Utils.setStatusError("There is no valid text in the clipboard or is empty!");
			return;
		}

		List<String> columns = Arrays.asList(clipboardText.trim().split(","));
		if (columns.isEmpty()) {
			Utils.setStatusError("There is no valid text in the clipboard or is empty!");
			return;
		}

		if (!Utils.openQuestion("Add " + columns.size() + " columns?", "Add total " + columns.size() + " columns " + columns + "?")) {
			return;
		}

		runInProgress("Adding " + columns.size() + " columns...", () ->
				columns.forEach(column -> csvContent.addColumn("<end>", column.trim(), null)));
		datagrid.refresh();
	}

	/**
	 * Indices are turned into names before any deletion, because deleting by index one after
	 * another would shift the positions of the later columns.
	 */
	public void deleteColumns(List<Integer> selectedColumns) {
		LicenseLimits.instance.ensureCanEditCsvFiles();
		if (!isOkForRowOrColActions()) {
			return;
		}

		List<String> toBeDeleted = new ArrayList<>();
		selectedColumns.forEach(colIndex -> toBeDeleted.add(csvContent.getField(colIndex)));
		if (toBeDeleted.isEmpty()) {
			Utils.setStatusError("No columns selected!");
			return;
		}

		if (!Utils.openQuestion("Delete " + toBeDeleted.size() + " Columns?",
				"Are you sure you want to delete totlal " + toBeDeleted.size() + " columns " + toBeDeleted + "?")) {
			return;
		}

		runInProgress("Deleting " + toBeDeleted.size() + " columns ", () -> toBeDeleted.forEach(colName -> csvContent.deleteColumn(colName)));
		datagrid.refresh();
	}

	/**
	 * Negative indices, meaning no cell, are ignored.
	 */
	public void viewValue(int rowIndex, int colIndex) {
		if (rowIndex < 0 || colIndex < 0) {
			return;
		}

		Utils.showLongText("Contents of field " + csvContent.getField(colIndex),
				csvContent.getRecord(rowIndex).getValue(colIndex));
	}

	public void scrollToColumn() {
		CsvDatagridColumnPicker dialog = new CsvDatagridColumnPicker(Utils.getMainShell(), csvContent.getFields());
		if (Utils.isOk(dialog.open())) {
			datagrid.scrollToColumn(csvContent.getFieldIndex(dialog.getSelectedField()));
		}
	}

	/**
	 * The user enters a 1-based number: "3" goes to index 2. Non-numeric input parses to 0, which
	 * gives -1 and is ignored, as is any number outside 1 to the record count.
	 */
	public void scrollToRow() {
		if (csvContent.getRecordCount() <= 0) {
			return;
		}

		String value = Utils.openInput("Row#?",
				"Enter the row number to goto (between 1-" + csvContent.getRecordCount() + ")");

		if (Dtils.isBlank(value)) {
			return;
		}

		int index = Dtils.parseIntOrZero(value) - 1;
		if (index >= 0 && index < csvContent.getRecordCount()) {
			datagrid.scrollToRow(index);
		}
	}

	public void copyColumnName(int colIndex) {
		if (colIndex < 0) {
			return;
		}

		Utils.copyToClipboard(csvContent.getField(colIndex));
	}

	public void highlightMatchingCells(int rowIndex, int colIndex) {
		runInProgress("Highlighting Matching Cells", () -> {
			csvContent.highlightMatchingCells(rowIndex, colIndex);
			datagrid.redraw();
		});
	}

	public void highlightMatchingCellsInRow(int rowIndex, int colIndex) {
		runInProgress("Highlighting Matching Cells in Row", () -> {
			csvContent.highlightMatchingCellsInRow(rowIndex, colIndex);
			datagrid.redraw();
		});
	}

	public void highlightMatchingCellsInColumn(int rowIndex, int colIndex) {
		runInProgress("Highlighting Matching Cells in Column", () -> {
			csvContent.highlightMatchingCellsInColumn(rowIndex, colIndex);
			datagrid.redraw();
		});
	}

	public void highlightDuplicateRows() {
		runInProgress("Highlighting Duplicate Rows", () -> {
			csvContent.highlightDuplicateRows();
			datagrid.redraw();
		});
	}

	/**
	 * Hides each row that is not highlighted; rows hidden earlier are not shown again.
	 */
	public void showOnlyHighlightedRows() {
		runInProgress("Showing only Highlighted Rows", () -> {
			csvContent.forEach((index, record) -> {
				if (!record.isHighlighted()) {
					datagrid.hideRow(index);
				}
			});
			datagrid.refresh();
		});
	}
}
