/*
 * Keeps a table's full input list and a filtered, sorted view of it, and turns each cell into
 * display text, images, tooltips and sort order according to its column type. Filtering runs as a
 * background job over the full list, applying the options' record predicate, the current
 * DatatableFilter and the row search in that order, then swaps in the new view. After each input
 * or filter pass the visible and total counts are recomputed, nested children included in tree
 * mode, and a status line is posted through Utils.syncExec.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;
import com.raldefen.renrotix.internal.common.datatable.filter.DatatableFilterer;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.connection.ConnectionUtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table Data Model that holds data entering into Datagrid
 */
public class DatatableModel<T> {

	private static final Logger logger = LoggerFactory.getLogger(DatatableModel.class);

	/**
	 * Two decimals with grouping, e.g. 1234.5 becomes "1,234.50"; used for percent and
	 * non-integral number cells.
	 */
	private NumberFormat formatter2 = new DecimalFormat("###,##0.00");
	/**
	 * No decimals with grouping, e.g. 1234567 becomes "1,234,567"; used for int_ cells and Integer
	 * or Long values in number columns.
	 */
	private NumberFormat formatter0 = new DecimalFormat("###,##0");

	private DatatableOptions<T> options = new DatatableOptions<T>();
	private DatatableFilterer<T> filterer;

	private List<T> allRecords = new ArrayList<>();
	private List<T> filteredRecords = new ArrayList<>();

	private List<SortInfo> sorts = new ArrayList<>();
	/**
	 * Caches comparators by column UI label so later sorts on the same label reuse the lambda
	 * built by getComparator.
	 */
	private Map<String, Comparator<T>> comparatorsMap = new HashMap<>();

	private Searcher rowsSearcher = new Searcher(true);
	private Searcher colsSearcher = new Searcher(false);

	// List of columns that are searchable
	private List<DatatableCol<T>> searchableCols;
	/**
	 * Totals computed by updateStatus; in tree mode they count every nested node, not just
	 * top-level rows.
	 */
	private int allEntriesCount = 0;
	private int entriesCount = 0;
	/**
	 * When set, boolean cells yield "" from getValue instead of true or false.
	 */
	private boolean returnEmptyForBooleans;

	private DatatableFilter filter;

	/**
	 * Only text-like columns are searched by rows: boolean and number-based types are excluded
	 * from searchableCols here.
	 */
	public DatatableModel(DatatableOptions<T> options) {
		this.options = options;
		filterer = new DatatableFilterer<>(options);

		searchableCols = options.getColumns().stream()
				.filter(col -> col.getType() != DatatableColType.boolean_ && col.getType().isNumberBased() == false)
				.collect(Collectors.toList());
	}

	/**
	 * Set input list
	 */
	public DatatableModel<T> setInput(List<T> allEntries) {
		// Both fields point to the same list object, so a sort before any filter pass also
		// reorders allRecords and the caller's list.
		allRecords = allEntries;
		filteredRecords = allEntries;
		updateStatus();
		return this;
	}

	public List<SortInfo> getSorts() {
		return sorts;
	}

	public DatatableModel<T> setSorts(List<SortInfo> sorts) {
		this.sorts = sorts;
		return this;
	}

	/**
	 * Sort specified column
	 */
	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		DatatableCol<T> col = options.getColumns().get(columnIndex);

		Comparator<T> comp = (sortDirection == SortDirectionEnum.ASC) ? getComparator(col)
				: getComparator(col).reversed();
		filteredRecords.sort(comp);

		// Only the latest column is kept in sorts after this call.
		sorts.clear();
		sorts.add(new SortInfo(columnIndex, sortDirection));

	}

	/**
	 * Get image for specified column and row; Boolean type columns get a checkmark
	 */
	public Image getImage(DatatableCol<T> col, T value) {
		if (col.getType() == DatatableColType.boolean_) {
			boolean bval = TypeUtils.toBoolean(col.getDisplayValueProvider().apply(value));
			if (bval) {
				return UIResources.getImage("icons2/checkmark.png;icons2/checkmark_dark.png");
			} else {
				// Non-true booleans get UIResources' image for an empty path rather than null.
				return UIResources.getImage("");
			}
		} else {
			if (col.getImageProvider() == null) {
				return null;
			}

			try {
				return col.getImageProvider().apply(value);
			} catch (Exception e) {
				System.err.println("Exception while getting Column image for " + col.getEffectiveName() + " "
						+ e.toString());
				return null;
			}

		}
	}

	/**
	 * Return comparator that compares specified column associated object
	 */
	public Comparator<T> getComparator(DatatableCol<T> col) {
		if (comparatorsMap.containsKey(col.getUILabel())) {
			return comparatorsMap.get(col.getUILabel());
		}

		Comparator<T> comp = (o1, o2) -> {
			try {
				Object value1 = col.getDisplayValueProvider().apply(o1);
				Object value2 = col.getDisplayValueProvider().apply(o2);

				// Null or blank values rank below any non-blank value; when both are blank they
				// compare equal.
				if (Dtils.isBlank(TypeUtils.toString(value1)) && Dtils.isBlank(TypeUtils.toString(value2))) {
					return 0;
				}
				if (Dtils.isBlank(TypeUtils.toString(value1))) { // First is blank, then o1 is smaller
					return -1;
				}

				if (Dtils.isBlank(TypeUtils.toString(value2))) {
					return 1;
				}

				switch (col.getType()) {
				case text:
					return TypeUtils.toString(value1).compareToIgnoreCase(TypeUtils.toString(value2));
				case number:
				case percent:
				case int_:
					return TypeUtils.toDouble(value1).compareTo(TypeUtils.toDouble(value2));
				case boolean_:
					return TypeUtils.toBoolean(value1).compareTo(TypeUtils.toBoolean(value2));
				case datetime:
					return TypeUtils.toDateTime(value1).compareTo(TypeUtils.toDateTime(value2));
				default:
					return 0;
				}

			} catch (Exception e) {
				// Any conversion failure is printed and the pair is treated as equal, so the sort
				// still finishes.
				e.printStackTrace();
			}
			return 0;
		};

		comparatorsMap.put(col.getUILabel(), comp);
		return comp;
	}

	/**
	 * Get row at specified position
	 */
	public T getRow(int index) {
		return filteredRecords.get(index);
	}

	/**
	 * Get record at specified position
	 */
	public T getColumn(int index) {
		return filteredRecords.get(index);
	}

	/**
	 * Set search query and do filtering
	 * 
	 * @param onSuccess   Run runnable after successful completion
	 */
	public DatatableModel<T> setSearchRows(String searchQuery, Runnable onSuccess) {
		this.rowsSearcher.setQuery(searchQuery);
		filterRecords(onSuccess);
		return this;
	}

	/**
	 * Set Search query for columns
	 */
	public DatatableModel<T> setSearchCols(String searchQuery) {
		this.colsSearcher.setQuery(searchQuery);
		return this;
	}

	/**
	 * Filter records using searchers and update input records (runs as a background job)
	 */
	public void filterRecords(Runnable onSuccess) {

		// Posts an interim message before the job starts; the final counts replace it once the
		// pass ends.
		updateStatus("Filtering Records...");
		Utils.runAsJob(() -> {
			new StopWatch();
			Stream<T> stream = allRecords.parallelStream();

			if (options.getRecordsFilterer() != null) {
				stream = stream.filter(options.getRecordsFilterer());
			}
			if (filter != null) {
				stream = stream.filter(r -> filterer.isMatches(filter, r));
			}
			List<T> filteredRecordsLocal = null;
			if (rowsSearcher.isEmpty()) {
				filteredRecordsLocal = stream.collect(Collectors.toList());
			} else if (options.isTree()) {
				// In tree mode the stream filters above are applied before the tree search match.
				filteredRecordsLocal = stream.filter(t -> isChildMatches(t)).collect(Collectors.toList());
			} else {
				filteredRecordsLocal = stream.filter(t -> isSearchMatched(t)).collect(Collectors.toList());
			}

			// The view is swapped in one assignment after the list is complete, so readers see
			// either the old or the new list.
			this.filteredRecords = filteredRecordsLocal;

			if (onSuccess != null) {
				// onSuccess runs through Utils.syncExec before the status refresh, so it sees the
				// new filteredRecords.
				Utils.syncExec(onSuccess);
			}

			updateStatus();
		});
	}

	/**
	 * Delegates to isSearchMatched, so tree mode matches each record on its own columns.
	 */
	private boolean isChildMatches(T t) {

		return isSearchMatched(t);
	}

	/**
	 * A row matches when any searchable column matches the row query.
	 */
	private boolean isSearchMatched(T t) {
		// If empty searchers, just return true
		if (rowsSearcher.isEmpty()) {
			return true;
		}

		return searchableCols
				.parallelStream().filter(col -> isSearchMatches(col, t))
				.findAny().isPresent();
	}

	public boolean isSearchMatches(DatatableCol<T> col, T row) {
		// A column's search value provider wins over its formatted display value, so number-like
		// text is searched in its display form.
		Object value = col.getSearchValueProvider() != null ? col.getSearchValueProvider().apply(row)
				: getValue(col, row);
		return rowsSearcher.isMatches(String.valueOf(value));
	}

	/**
	 * Tests a column name against the column query; an empty column query accepts every field.
	 */
	public boolean isFieldMatches(String field) {
		// If empty searchers, just return true
		if (colsSearcher.isEmpty()) {
			return true;
		}

		if (colsSearcher.isMatches(field)) {
			return true;
		}

		return false;
	}

	/**
	 * Get search query (for Rows)
	 */
	public String getSearchQuery() {
		return rowsSearcher.getQuery();
	}

	public boolean isSearchEmpty() {
		return rowsSearcher.isEmpty();
	}

	/**
	 * Compares counts only, so a filter or search that removes nothing reports as unfiltered.
	 */
	public boolean isAnyFiltered() {
		if (entriesCount != allEntriesCount)
			return true;
		return false;
	}

	/**
	 * Update status for given all records input and filtered records
	 */
	public void updateStatus() {
		if (options.getStatusConsumer() == null) {
			return;
		}

		// Empty input shows the empty message on the UI thread and leaves the counts
		// unchanged.
		if (allRecords.isEmpty()) {
			Utils.syncExec(() -> updateStatus(options.getEmptyInputMessage()));
			return;
		}

		// In tree mode each top-level record adds itself plus all pre-known descendants, e.g. a
		// root with two leaf children counts 3.
		if (options.isTree()) {
			allEntriesCount = 0;
			for (T t : allRecords) {
				allEntriesCount += calculateChildrenCount(t);
			}

			entriesCount = 0;
			for (T t : filteredRecords) {
				entriesCount += calculateSearchedChildrenCount(t);
			}
		} else {
			allEntriesCount = allRecords.size();
			entriesCount = filteredRecords.size();
		}

		String status = isAnyFiltered()
				? Utils.formatNumber(entriesCount) + " of " + Utils.formatNumber(allEntriesCount) + " "
						+ options.getRecordsPlural()
				: Utils.formatNumber(allEntriesCount) + " " + options.getRecordsPlural();

		if (filter != null) {
			status += " (Filter: " + filter.getName() + ")";
		}

		String statusFinal = status;
		// The string is copied to a final local because lambdas may capture only effectively final
		// variables.
		Utils.syncExec(() -> updateStatus(statusFinal));
	}

	private void updateStatus(String msg) {

		if (options.getStatusConsumer() != null) {
			options.getStatusConsumer().accept(msg);
		}
	}

	/**
	 * Counts the node plus its descendants through getChildren, so an options-level children
	 * provider takes part in the count.
	 */
	private int calculateSearchedChildrenCount(T value) {
		int count = 1;
		if ((value instanceof ChildrenProvider) == false || options.isChildrenPreKnown() == false) {
			return count;
		}

		List<T> children = getChildren(value);
		if (children == null) {
			return count;
		}

		for (T t : children) {
			count += calculateSearchedChildrenCount(t);
		}

		return count;

	}

	/**
	 * Same count as the searched variant, but reads children straight from the ChildrenProvider,
	 * ignoring any options-level provider.
	 */
	private int calculateChildrenCount(T value) {
		int count = 1;
		if ((value instanceof ChildrenProvider) == false || options.isChildrenPreKnown() == false) {
			return count;
		}

		List<T> children = ((ChildrenProvider) value).getChildren();
		if (children == null) {
			return count;
		}

		for (T t : children) {
			count += calculateChildrenCount(t);
		}

		return count;

	}

	/**
	 * Return display value for specified column and row/issue
	 */
	public Object getValue(DatatableCol<T> col, T value) {
		// The provider runs outside the try, so its exceptions reach the caller; only formatting
		// errors below are caught.
		Object respValue = col.getDisplayValueProvider().apply(value);
		try {
			// UILabelProvider values are checked before null and blank, so they show their label
			// regardless of column type.
			if (respValue instanceof UILabelProvider) {
				return ((UILabelProvider) respValue).getUILabel();
			}
			if (respValue == null) {
				// Null values show the column's null string, or "" when that is blank.
				return Dtils.firstNotBlank(col.getNullString(), "");
			}

			if (Dtils.isBlank(TypeUtils.toString(respValue))) {
				return "";
			}

			if (col.getType() == DatatableColType.boolean_) {
				if (returnEmptyForBooleans) {
					return "";
				} else {
					return respValue == null ? false : TypeUtils.toBoolean(respValue);
				}
			} else if (col.getType() == DatatableColType.datetime) {
				return Utils.formatDateTimeForDisplay(TypeUtils.toDateTime(respValue));
			} else if (col.getType() == DatatableColType.date) {
				return Utils.formatDateForDisplay(TypeUtils.toDate(respValue));
			} else if (col.getType() == DatatableColType.percent) {
				// No scaling is applied: 12.5 shows as "12.50%".
				return formatter2.format(TypeUtils.toDouble(respValue)) + "%";
			} else if (col.getType() == DatatableColType.number) {
				if (respValue instanceof Integer || respValue instanceof Long) {
					return formatter0.format(TypeUtils.toLong(respValue));
				} else {
					return formatter2.format(TypeUtils.toDouble(respValue));
				}
			} else if (col.getType() == DatatableColType.int_) {
				return formatter0.format(TypeUtils.toLong(respValue));
			} else {
				return respValue;
			}
		} catch (Throwable e) {
			String msg = "Exception while formatting value " + respValue + " for column [" + options.getTableId() + "/"
					+ col.getUILabel() + "]" + e.toString();
			logger.warn(msg);
			// Formatting failures are logged and fall back to the raw value's text.
			return String.valueOf(respValue);
		}
	}

	public List<T> getFilteredRecords() {
		return filteredRecords;
	}

	public List<T> getAllRecords() {
		return allRecords;
	}

	/**
	 * Tooltip priority: non-blank CRUD errors, then the column's tooltip provider, then the
	 * table's, then a connection record preview built from the cell's display text.
	 */
	public String getTooltip(DatatableCol<T> column, T row) {

		if (row instanceof CrudStatusProvider) {
			String errorMsg = Dtils.toCsv(((CrudStatusProvider) row).getErrors());
			if (Dtils.isNotBlank(errorMsg)) {
				return errorMsg;
			}
		}

		if (column.getTooltipProvider() != null) {
			return column.getTooltipProvider().apply(row);
		} else {
			if (options.getTooltipProvider() != null) {
				return options.getTooltipProvider().apply(row);
			}
			return ConnectionUtils.getRecordPreviewTooltip(options.getConnection(),
					TypeUtils.toString(getValue(column, row)));
		}
	}

	/**
	 * Non-ChildrenProvider elements yield an empty list when no options-level provider is set.
	 */
	public List<T> getChildren(T elem) {
		if (options.getChildrenProvider() != null) {
			return options.getChildrenProvider().getChildren(elem);
		} else if ((elem instanceof ChildrenProvider) == false) {
			return new ArrayList<T>();
		}

		if (rowsSearcher.isEmpty()) {
			return ((ChildrenProvider) elem).getChildren();
		} else {
			return ((ChildrenProvider) elem).getChildren();
		}
	}

	/**
	 * Converts editor input to the column type before handing it to the setter, e.g. an int_
	 * column receives a Long and a number or percent column a Double; other types receive text.
	 */
	public void setValue(DatatableCol<T> column, T row, Object value) {
		if (column.getEditorValueSetter() == null) {
			return;
		}

		Object convertedValue = value;
		if (column.getType() == DatatableColType.int_) {
			convertedValue = TypeUtils.toLong(value);
		} else if (column.getType() == DatatableColType.number || column.getType() == DatatableColType.percent) {
			convertedValue = TypeUtils.toDouble(value);
		} else if (column.getType() == DatatableColType.boolean_) {
			convertedValue = TypeUtils.toBoolean(value);
		} else if (column.getType() == DatatableColType.date) {
			convertedValue = TypeUtils.toDate(value);
		} else if (column.getType() == DatatableColType.datetime) {
			convertedValue = TypeUtils.toDateTime(value);
		} else {
			convertedValue = TypeUtils.toString(convertedValue);
		}

		column.getEditorValueSetter().accept(row, convertedValue);

	}

	public String getString(DatatableCol<T> col, T value) {
		return String.valueOf(getValue(col, value));
	}

	public boolean isReturnEmptyForBooleans() {
		return returnEmptyForBooleans;
	}

	public DatatableModel<T> setReturnEmptyForBooleans(boolean returnEmptyForBooleans) {
		this.returnEmptyForBooleans = returnEmptyForBooleans;
		return this;
	}

	/**
	 * Setting or clearing the filter always starts a new filter pass with no completion callback.
	 */
	public void setFilter(DatatableFilter filter) {
		this.filter = filter;
		filterRecords(null);
	}

	public DatatableFilter getFilter() {
		return filter;
	}

	/**
	 * Outside tree mode nothing expands; with no provider and children not pre-known, every
	 * element reports children without any being loaded.
	 */
	public boolean hasChildren(Object element) {
		if (options.isTree() == false) {
			return false;
		}

		if (options.getChildrenProvider() != null) {
			return options.getChildrenProvider().hasChildren((T) element);
		} else if (options.isChildrenPreKnown()) {
			List<T> children = getChildren((T) element);
			if (children != null && !children.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
}
