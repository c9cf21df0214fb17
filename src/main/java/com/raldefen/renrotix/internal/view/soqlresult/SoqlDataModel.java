/*
 * Holds one query's results for the grid and exposes them as a table whose axes can swap: in form
 * view each record is a column and each field a row, otherwise the reverse. setQueryState loads
 * the records and rebuilds the column list through initCols, which applies the hide options and
 * then reapplies the current column search. Row and column searches each keep their own searcher
 * and cancel flag. A non-empty search runs as a background job that replaces filteredRecords or
 * filteredCols and then calls its callback on the UI thread. Count queries collapse the table to a
 * single cell.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.ConnectionUtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoqlDataModel {
	private static final Logger logger = LoggerFactory.getLogger(SoqlDataModel.class);

	private Searcher rowsSearcher = new Searcher(false);
	/**
	 * Records the grid shows; setQueryState resets it to the list from queryState.getRecords(),
	 * and the row search replaces it.
	 */
	private List<SfdcRecord> filteredRecords = new ArrayList<SfdcRecord>();
	/**
	 * Cancel flag of the running row search. Each new search sets the old flag and installs a
	 * fresh one, so a stale job sees true and drops its result.
	 */
	private AtomicBoolean rowsSearchCancelled = new AtomicBoolean();

	private List<SoqlField> filteredCols = new ArrayList<SoqlField>();
	private Searcher colsSearcher = new Searcher(false);
	private AtomicBoolean colsSearchCancelled = new AtomicBoolean();
	private SoqlQueryState queryState;
	private List<SoqlField> searchableCols = new ArrayList<SoqlField>();
	private SobjectDetails sobject;
	private SoqlDatagrid soqlGrid;
	private SoqlDataGridOptions soqlGridOptions;
	/**
	 * Parent record fields whose values label rows, or form-view columns; a non-empty list also
	 * widens the row header to 300.
	 */
	private List<String> parentFields;
	private boolean formView;
	private boolean diff;
	/**
	 * Lower-cased response name mapped to whether its values differ across records; setDiff fills
	 * it and setQueryState clears it.
	 */
	private Map<String, Boolean> diffState = new HashMap<String, Boolean>();

	private boolean hideNullCols;
	private boolean hideBoolFalseCols;
	private boolean hideSystemCols;
	private boolean hideFormulaCols;
	/**
	 * Columns left after the hide options and before the column search; null until initCols runs
	 * with a query state.
	 */
	private List<SoqlField> allColumns;

	/**
	 * Cache for getFinalField, keyed case-insensitively by connection id, sobject name and field.
	 * Null results are cached too, since containsKey rather than a null check decides a miss.
	 */
	private Map<String, SobjectField> sobjFieldMap = Dtils.newMapIgnoreCase();

	public SoqlDataModel(SoqlDatagrid grid, SoqlDataGridOptions gridOptions, boolean formView) {
		this.soqlGrid = grid;
		this.soqlGridOptions = gridOptions;
		this.formView = formView;
		this.parentFields = Utils.initList(soqlGridOptions.getParentFields());
	}

	/**
	 * Diff marks are cleared because they describe the previous records. Columns are rebuilt, but
	 * the row search is not rerun; refreshSearch does that.
	 */
	public void setQueryState(SoqlQueryState queryState) {
		this.queryState = queryState;
		this.sobject = this.queryState.getSobject();
		this.filteredRecords = queryState.getRecords();
		diffState.clear();
		initCols();
	}

	/**
	 * Returns null when there is no connection or sobject, so callers fall back to the plain field
	 * name.
	 */
	private SobjectField getFinalField(String field) {
		if (queryState == null || queryState.getConnection() == null || queryState.getSobject() == null) {
			return null;
		}
		String key = queryState.getConnection().getId() + "/" + queryState.getSobject().getName() + "." + field;
		if (!sobjFieldMap.containsKey(key)) {
			sobjFieldMap.put(key, queryState.getConnection()
				.getFinalField(queryState.getSobject(), field));
		}
		return sobjFieldMap.get(key);
	}

	private void initCols() {
		if (queryState == null) return;
		List<SoqlField> allCols = new ArrayList<SoqlField>();

		// With no records this pass is skipped and every query field is kept. Otherwise a field
		// stays if findAny finds one passing record: with both flags on, values null, false, null
		// drop the column, while one "x" keeps it.
		if ((hideBoolFalseCols || hideNullCols) && getAllRecords().size() > 0) {
			for (SoqlField fld : queryState.getFields()) {
				boolean anyValid = getAllRecords().parallelStream().filter(rec -> {
					Object value = rec.getValue(fld.getSoqlResponseName());
					// A null value under a dotted name is looked up again through the parent
					// record.
					if (value == null && fld.getSoqlResponseName().indexOf(".") >= 0) {
						value = rec.getParentValueOrNull(fld.getSoqlResponseName());
					}

					boolean nullValid = !hideNullCols || value != null;
					// Null and non-Boolean values pass this check, so only an actual Boolean false
					// fails it.
					boolean boolValid = !hideBoolFalseCols || value == null || !(value instanceof Boolean)
						|| (Boolean) value;

					if (hideBoolFalseCols && hideNullCols) {
						return nullValid && boolValid ? true : false;
					} else if (hideBoolFalseCols) {
						return boolValid;
					} else if (hideNullCols) {
						return nullValid;
					}
					return true;
				})
					.findAny()
					.isPresent();
				if (anyValid) {
					allCols.add(fld);
				}
			}
		} else {
			allCols = queryState.getFields();
		}

		if (hideSystemCols) {
			allCols = allCols.stream()
				.filter(fld -> !Utils.isSystemField(fld.getName()))
				.collect(Collectors.toList());
		}

		if (hideFormulaCols) {
			allCols = allCols.stream()
				.filter(fld -> {
					// Matched by grid column name; fields the sobject doesn't know are kept.
					SobjectField sfld = sobject.getField(fld.getSoqlGridColumnName());
					if (sfld != null && sfld.isCalculated()) {
						return false;
					}
					return true;
				})
				.collect(Collectors.toList());
		}

		// Columns the row search looks in: without an sobject every column counts, otherwise
		// isSearchable drops the non-text, non-date fields.
		searchableCols = sobject == null ? allCols
			: allCols.stream()
				.filter(col -> isSearchable(col))
				.collect(Collectors.toList());
		this.allColumns = allCols;
		this.filteredCols = allCols;
		// Forced, because filteredCols was just reset to the unsearched list and the current
		// column query must be applied again.
		setSearchCols(colsSearcher.getQuery(), true, null);
	}

	/**
	 * A field that doesn't resolve counts as searchable; only a resolved field that is neither
	 * text-based, datetime nor date is excluded.
	 */
	private boolean isSearchable(SoqlField col) {
		SobjectField field = getFinalField(col.getName());
		if (field != null && !field.isTypeTextBased() && !field.isTypeDatetime() && !field.isTypeDate())
			return false;
		return true;
	}

	public SoqlQueryState getQueryState() {
		return queryState;
	}

	/**
	 * Runs only when forced or the query changed. An empty query shows all records, clears their
	 * highlights and runs onSuccess right away on the calling thread. Otherwise highlightIfMatches
	 * both tests each record against searchableCols and marks its matches.
	 */
	public void setSearchRows(String query, boolean force, Runnable onSuccess) {
		if (force || rowsSearcher.isUpdated(query)) {
			rowsSearcher.setQuery(query);
			rowsSearchCancelled.set(true);
			if (rowsSearcher.isEmpty()) {
				this.filteredRecords = getAllRecords();
				this.filteredRecords.forEach(rec -> rec.clearHighlights());
				if (onSuccess != null) onSuccess.run();
			} else {
				// The job keeps a reference to its own flag, so a later search cancels it without
				// the job reading the newer flag.
				AtomicBoolean searchCancelledFinal = rowsSearchCancelled = new AtomicBoolean();
				Utils.runAsJob(() -> {
					List<SfdcRecord> records = getAllRecords().parallelStream()
						.filter(rec -> {
							if (searchCancelledFinal.get()) return false;
							return rec.highlightIfMatches(rowsSearcher, searchableCols);
						})
						.collect(Collectors.toList());
					// Once cancelled, the filter rejects the remaining records, so the collected
					// list is partial and is dropped instead of shown.
					if (searchCancelledFinal.get()) return;
					this.filteredRecords = records;
					if (onSuccess != null) Utils.syncExec(onSuccess);
				});
			}
		}
	}

	/**
	 * Same pattern as the row search, but it only matches response names, in a plain loop that
	 * checks the cancel flag before each column.
	 */
	public void setSearchCols(String query, boolean force, Runnable onSuccess) {
		if (force || colsSearcher.isUpdated(query)) {
			colsSearcher.setQuery(query);
			colsSearchCancelled.set(true);
			if (colsSearcher.isEmpty()) {
				this.filteredCols = getAllColumns();
				if (onSuccess != null) onSuccess.run();
			} else {
				AtomicBoolean searchCancelledFinal = colsSearchCancelled = new AtomicBoolean();
				Utils.runAsJob(() -> {
					List<SoqlField> filteredCols = new ArrayList<SoqlField>();
					for (int i = 0; i < getAllColumns().size(); i++) {
						if (searchCancelledFinal.get()) return;
						SoqlField rec = getAllColumns().get(i);
						if (colsSearcher.isMatches(rec.getSoqlResponseName())) {
							filteredCols.add(rec);
						}
					}
					this.filteredCols = filteredCols;
					if (onSuccess != null) Utils.syncExec(onSuccess);
				});
			}
		}
	}

	/**
	 * Needs a query state; called before setQueryState this throws a NullPointerException.
	 */
	public List<SfdcRecord> getAllRecords() {
		return queryState.getRecords();
	}

	public List<SfdcRecord> getRecords() {
		return filteredRecords;
	}

	public List<SoqlField> getAllColumns() {
		return allColumns;
	}

	public List<SoqlField> getColumns() {
		return filteredCols;
	}

	/**
	 * Only the upper bound is checked: an index past the end gives null.
	 */
	public SfdcRecord getRecord(int index) {
		return index < filteredRecords.size() ? filteredRecords.get(index) : null;
	}

	public SfdcRecord getRecord(int colIndex, int rowIndex) {
		// In form view records run along columns, so colIndex picks the record; getColumn below
		// does the reverse.
		return getRecord(isFormView() ? colIndex : rowIndex);
	}

	public SoqlField getColumn(int index) {
		return filteredCols.get(index);
	}

	public SoqlField getColumn(int colIndex, int rowIndex) {
		return getColumn(isFormView() ? rowIndex : colIndex);
	}

	/**
	 * Reports false without sorting when no records are shown, there is no query state or sobject,
	 * or the column is not a field of the sobject. colIndex indexes filteredCols directly. The
	 * shown list is sorted in place in a job, a sort error is only logged, and onSuccess(true)
	 * then runs on the UI thread.
	 */
	public void sort(int colIndex, SortDirectionEnum direction, Consumer<Boolean> onSuccess) {
		if (filteredRecords.isEmpty() || queryState == null || queryState.getSobject() == null) {
			onSuccess.accept(false);
			return;
		}

		SoqlField field = getColumn(colIndex);
		SobjectField fieldObj = queryState.getSobject()
			.getField(field.getName());
		if (fieldObj == null) {
			Utils.setStatusError("Field " + field + " cannot be sorted!");
			onSuccess.accept(false);
		} else {
			Utils.runAsJob(() -> {
				try {
					getRecords().sort((o1, o2) -> queryState.sortRecords(o1, o2, fieldObj, direction));
				} catch (Exception e) {
					logger.error("Error sorting the records. " + e.getMessage());
				}
				Utils.syncExec(() -> onSuccess.accept(true));
			});
		}
	}

	public int getColumnCount() {
		if (queryState == null) return 0;
		if (queryState.isCountQuery()) return 1;
		// Form view has one column per shown record.
		return isFormView() ? getRecords().size() : getColumns().size();
	}

	public String getColumnValue(int index) {
		if (queryState.isCountQuery()) {
			return "Count";
		}
		if (isFormView()) {
			SfdcRecord record = getRecord(index);
			SfdcRecord parentRecord = record.getParentRecord();
			if (parentRecord != null && !parentFields.isEmpty()) {
				// Blank parent values are left out: parentFields Name and Type with values "Alpha"
				// and blank give "Record 1 (Alpha)" for index 0.
				return "Record " + (index + 1) + " ("
					+ parentFields.stream()
						.map(fld -> parentRecord.getString(fld))
						.filter(val -> StringUtils.isNotBlank(val))
						.collect(Collectors.joining(" - "))
					+ ")";
			}
			return "Record " + (index + 1);
		} else {
			if (index < 0) return null;
			String field = getColumn(index).getName();
			SobjectField fieldObj = getFinalField(field);
			// Field info is appended only when the field resolves and the grid's show-field-info
			// option is on.
			if (fieldObj == null || !soqlGrid.isShowFieldInfo()) {
				return field;
			}
			return field + " (" + fieldObj.getFieldInfoString() + ")";
		}
	}

	public String getRowValue(int index) {
		if (queryState.isCountQuery()) {
			return "1";
		}
		if (isFormView()) {
			// Form-view row headers use the grid column name, looked up directly on the sobject.
			String name = getColumn(index).getSoqlGridColumnName();
			SobjectField fieldObj = queryState.getSobject()
				.getField(name);
			if (fieldObj == null || !soqlGrid.isShowFieldInfo()) {
				return name;
			}
			return fieldObj.getName() + " (" + fieldObj.getFieldInfoString() + ")";
		} else {
			SfdcRecord record = getRecord(index);
			if (record == null) return null;
			SfdcRecord parentRecord = record.getParentRecord();
			if (parentRecord != null && !soqlGridOptions.getParentFields()
				.isEmpty()) {
				return (index + 1) + " ("
					+ soqlGridOptions.getParentFields()
						.stream()
						.map(fld -> parentRecord.getString(fld))
						.filter(val -> StringUtils.isNotBlank(val))
						.collect(Collectors.joining(" - "))
					+ ")";
			} else {
				// One-based number: index 4 gives "5".
				return (index + 1) + "";
			}
		}
	}

	public int getRowCount() {
		if (queryState == null) return 0;
		if (queryState.isCountQuery()) return 1;
		if (queryState.getRecords() == null) return 0;
		return isFormView() ? getColumns().size() : getRecords().size();
	}

	public int getColumnWidth(int colIndex) {
		if (queryState.isCountQuery()) return 150;
		return 250;
	}

	/**
	 * Row header width: 200 in form view, 50 for plain numbers, 300 when parent labels are added.
	 */
	public int getRowWidth(int columnIndex) {
		if (isFormView()) {
			return 200;
		} else if (parentFields.isEmpty()) {
			return 50;
		}
		return 300;
	}

	public String getTooltip(int colIndex, int rowIndex) {
		try {
			// rowIndex is used as the record index as given. Any exception here, such as from a
			// null record, is swallowed so the tooltip falls back to the cell value.
			SfdcRecord rec = getRecord(rowIndex);
			if (rec.isErrored()) {
				return Dtils.toSpacedCsv(rec.getErrors());
			}
		} catch (Exception e) {
		}

		String strValue = TypeUtils.toString(getDataValue(colIndex, rowIndex));
		// Uses the connection's record preview tooltip for the value, falling back to the value
		// string, abbreviated to at most 255 characters.
		return StringUtils.abbreviate(Dtils.firstNotBlank(ConnectionUtils.getRecordPreviewTooltip(queryState.getConnection(), strValue),
			strValue), 255);
	}

	public Object getDataValue(int colIndex, int rowIndex) {
		if (colIndex < 0 || rowIndex < 0) return null;

		// A count query shows the total size in its single cell.
		if (queryState.isCountQuery()) return queryState.getTotalSize();
		if (isFormView()) {
			// Form view reads by field name, grid view by response name.
			String field = getColumn(rowIndex).getName();
			return queryState.getValue(getRecord(colIndex), field);
		}

		String field = getColumn(colIndex).getSoqlResponseName();
		return queryState.getValue(getRecord(rowIndex), field);
	}

	public Object getDataDisplayValue(int colIndex, int rowIndex) {
		if (queryState.isCountQuery()) return queryState.getTotalSize();
		Object value = getDataValue(colIndex, rowIndex);
		String field = getColumn(colIndex, rowIndex).getSoqlResponseName();
		// A child record set of three records shows as "3 Record(s)"; a child field with no record
		// set shows as "0 Record(s)".
		if (value instanceof SfdcRecordSet) {
			value = ((SfdcRecordSet) value).getRecords()
				.size() + " Record(s)";
		} else if (queryState.getSobject()
			.isChildField(field)) {
			value = "0 Record(s)";
		}
		return value;
	}

	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		// An unchanged value is ignored, and an error from the grid's setValue goes to the status
		// bar instead of being thrown.
		if (!Dtils.isUpdated(getDataValue(colIndex, rowIndex), newValue)) return;
		try {
			soqlGrid.setValue(getRecord(colIndex, rowIndex), getColumn(colIndex, rowIndex).getName(), newValue);
		} catch (Exception e) {
			Utils.setStatusError(e.getMessage());
		}
	}

	public void setFormView(boolean formView) {
		this.formView = formView;
	}

	private boolean isFormView() {
		// A count query ignores form view, so its single cell is never transposed.
		return this.formView && !queryState.isCountQuery();
	}

	public SobjectField getSobjectField(int anchorColumn, int anchorRow) {
		return queryState.getSobjectField(isFormView() ? anchorRow : anchorColumn);
	}

	public void refreshSearch() {
		setSearchRows(rowsSearcher.getQuery(), true, null);
		setSearchCols(colsSearcher.getQuery(), true, null);
	}

	public boolean isDiff() {
		return diff;
	}

	/**
	 * For each column it collects the distinct string forms of every record's value, with null
	 * counted as "null". Values "a", "a", null give two forms, so the field is marked as
	 * different; with no records the set is empty and also counts as different. Returns this so
	 * calls can be chained.
	 */
	public SoqlDataModel setDiff(boolean diff) {
		this.diff = diff;
		this.diffState.clear();

		if (diff) {
			getAllColumns().stream().forEach(fld -> {
				String lfield = fld.getSoqlResponseName()
					.toLowerCase();
				if (diffState.containsKey(lfield)) return;
				Map<String, String> values = new HashMap<>();
				for (SfdcRecord rec : getAllRecords()) {
					values.put(Dtils.firstNotNull(TypeUtils.toString(rec.getValue(fld.getSoqlResponseName())), "null"), "");
				}
				diffState.put(lfield, values.size() == 1 ? false : true);
			});
		}
		return this;
	}

	public boolean isDiff(SfdcRecord record, String field) {
		if (diffState == null || field == null) return false;
		Boolean value = diffState.get(field.toLowerCase());
		return value == null ? false : value;
	}

	/**
	 * All four flags are set before initCols, so the columns are rebuilt once.
	 */
	public void setHideCols(boolean hideNullCols, boolean hideBoolFalseCols, boolean hideSystemCols, boolean hideFormulaCols) {
		this.hideNullCols = hideNullCols;
		this.hideBoolFalseCols = hideBoolFalseCols;
		this.hideSystemCols = hideSystemCols;
		this.hideFormulaCols = hideFormulaCols;
		initCols();
	}

	/**
	 * Rebuilds only when hideNullCols is on; otherwise the column list stays as it is.
	 */
	public void reinitCols() {
		if (hideNullCols) {
			initCols();
		}
	}

}
