/*
 * Holds everything a table widget needs to know before it is built: its columns, its callbacks for
 * open, selection, menus, checking and drag-and-drop, its display flags, its row color providers,
 * and its paging and wording. Every setter returns this, so a table is configured by chaining
 * calls. setTableId also installs a DatatableSortProvider bound to these options, so call
 * setSorter after setTableId to keep a custom sorter. Columns live in one ordered list. A lookup
 * map by label is built from that list on the first getColumn(String) call, and only setColumns
 * clears it.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class DatatableOptions<T> {

	private Consumer<RfeMenuManager> copyOtherMenuManager;
	private Consumer<RfeMenuManager> exportOtherMenuManager;
	
	private String tableId;
	private Connection connection;
	/**
	 * Display order of the columns. DatatableSettingsManager sorts this same list in place by
	 * saved order, and getColumns returns the list itself, so callers that change it change these
	 * options.
	 */
	private List<DatatableCol<T>> columns = new ArrayList<>();
	/**
	 * Label-to-column cache built by getColumnsMap. Null means it has not been built yet, or
	 * setColumns has cleared it.
	 */
	private Map<String, DatatableCol<T>> columnsMap;
	private Consumer<List<T>> openHandler, selectionHandler;
	private DatatableChildrenProvider<T> childrenProvider;
    private Function<T, String> tooltipProvider;
	private Consumer<RfeMenuManager> menuHandler;
	private boolean showFilter = true, checkboxTree;
	private boolean showGridFilters;
	/**
	 * Defaults: row numbers and sorting are on, while tree, childrenPreKnown and virtual are off.
	 */
	private boolean showRowNums = true, tree, childrenPreKnown, sortEnabled = true, virtual = false;
	private String filterText;
	/**
	 * Stays null until setTableId installs the default provider or setSorter sets one.
	 */
	private Consumer<DatatableSortRequest<T>> sorter;
    private boolean ignoreSavedSettings;

	private Function<T, String> labelProvider, imageProvider;
	/**
	 * Default row color taken from CRUD status. Only rows that implement CrudStatusProvider get a
	 * color, and the checks run in the order error, deleted, new. For example, a row that is both
	 * deleted and errored gets the error color, and a row that is only new gets the new color.
	 */
	private Function<T, Color> bgColorProvider, crudColorProvider =  t -> {
		if (t instanceof CrudStatusProvider) {
			var ts = (CrudStatusProvider)t; 
	        if (ts.isErrored()) {
	            return UIResources.getColorError();
	        }
	        if (ts.isDeleted()) {
	            return UIResources.getColorWarning();
	        }
	        if (ts.isNew()) {
	            return UIResources.getColorNew();
	        }
		}
        // Reached for rows that do not implement CrudStatusProvider, and for rows with none of the
        // three flags set, so they get no color from this provider.
        return null;
    };
    
	private Function<T, Color> fgColorProvider;
	private Function<T, Boolean> deleteStatusProvider, errorStatusProvider;
	private DatatableDndProvider<T> dndProvider;
    private Function<T, Boolean> checkedStateProvider;
    private BiFunction<T, Boolean, Boolean> checkedStateListener;
    
	private String title;
	
	private boolean paginated;
	/**
	 * Default page size of 100000 rows, returned by getPageSize until setPageSize changes it.
	 */
	private int pageSize = 100000;
	/**
	 * Read from Preferences once, when the object is constructed, so a later change to the
	 * preference does not reach options that already exist.
	 */
	private int defaultRowHeight = Preferences.getDataGridRowHeight();
	/**
	 * Each instance starts with its own DatagridOptions, so getGridOptions returns non-null unless
	 * setGridOptions(null) is called.
	 */
	private DatagridOptions gridOptions = new DatagridOptions();
	private Consumer<String> statusConsumer;
	private Predicate<T> recordsFilterer;
	/**
	 * recordsPlural is also used to build the default empty-table message in getEmptyInputMessage.
	 */
	private String recordsPlural = "Records", fieldsPlural = "Fields";
	private boolean editable, singleSelection=false, showHeader=true;
	private String emptyInputMessage;
	private boolean preserveSelectionOnNewInput = true;
	private Function<T, List<String>> configLabelsProvider;
    /**
     * Starts as an empty mutable list, and getStandardFilters returns this list itself, so callers
     * can add filters to it directly.
     */
    private List<DatatableFilter> standardFilters = new ArrayList<>();
    /**
     * columnsEditableByDefault is copied onto each column at the moment the eight-argument
     * addColumn creates it. Changing this flag later does not touch columns that already exist.
     */
    private boolean columnsEditableByDefault = true, editOnSingleClick;
	
	public DatatableOptions() {
	}
	
	/**
	 * The table id is the key under which DatatableSettingsManager stores and looks up saved
	 * column settings. This setter also replaces any sorter with a new DatatableSortProvider that
	 * reads these options.
	 */
	public DatatableOptions<T> setTableId(String config) {
		this.tableId = config;
		this.sorter = new DatatableSortProvider<>(this);
		return this;
	}

	/**
	 * Searchability follows the type: only text columns are searchable through this overload. For
	 * example, a number column added here is not searchable, while the same column added through
	 * addNumberColumn is.
	 */
	public DatatableCol<T> addColumn(String label, DatatableColType type, int width, Function<T, Object> labelProvider) {
		return addColumn(label, type, width, type == DatatableColType.text, labelProvider, null, null, null);
	}

	public DatatableCol<T> addColumn(String label, DatatableColType type, int width, Function<T, Object> labelProvider,
			Function<T, Image> imageProvider) {
		return addColumn(label, type, width, type == DatatableColType.text, labelProvider, imageProvider, null, null);
	}

	/**
	 * Unlike the generic overloads, the typed helpers always pass searchable = true.
	 */
	public DatatableCol<T> addTextColumn(String label, int width, Function<T, Object> labelProvider) {
		return addColumn(label, DatatableColType.text, width, true, labelProvider, null, null, null);
	}

	public DatatableCol<T> addTextColumn(String label, int width, Function<T, Object> labelProvider,
			Function<T, Image> imageProvider) {
		return addColumn(label, DatatableColType.text, width, true, labelProvider, imageProvider, null, null);
	}

	public DatatableCol<T> addBooleanColumn(String label, int width, Function<T, Object> labelProvider) {
		return addColumn(label, DatatableColType.boolean_, width, true, labelProvider, null, null, null);
	}

	public DatatableCol<T> addNumberColumn(String label, int width, Function<T, Object> labelProvider) {
		return addColumn(label, DatatableColType.number, width, true, labelProvider, null, null, null);
	}

	public DatatableCol<T> addDateTimeColumn(String label, int width, Function<T, Object> labelProvider) {
		return addColumn(label, DatatableColType.datetime, width, true, labelProvider, null, null, null);
	}

	public DatatableCol<T> addDateColumn(String label, int width, Function<T, Object> labelProvider) {
		return addColumn(label, DatatableColType.date, width, true, labelProvider, null, null, null);
	}

	/**
	 * Every other column-creating overload ends here. The new column keeps a reference back to
	 * these options, takes the current editable default, and is appended at the end. The column is
	 * returned so the caller can configure it further.
	 */
	public DatatableCol<T> addColumn(String label, DatatableColType colType, int width, boolean searchable,
			Function<T, Object> labelProvider, Function<T, Image> imageProvider, Function<T, String> tooltipProvider, 
			String nullString) {
		DatatableCol<T> col = new DatatableCol<T>(this, label, colType, width, searchable, labelProvider, imageProvider,
				tooltipProvider, nullString);

		col.setEditable(columnsEditableByDefault);
		columns.add(col);
		return col;
	}
	
	/**
	 * Appends a column that was built elsewhere exactly as it is, without applying
	 * columnsEditableByDefault. Unlike the other addColumn overloads, this one returns the options
	 * rather than the column.
	 */
	public DatatableOptions<T> addColumn(DatatableCol<T> col) {
		columns.add(col);
		return this;
	}
	
	public DatatableOptions<T> setOpenHandler(Consumer<List<T>> listener) {
		this.openHandler = listener;
		return this;
	}
	
	public DatatableOptions<T> setMenuHandler(Consumer<RfeMenuManager> menuHandler) {
		this.menuHandler = menuHandler;
		return this;
	}

	public String getTableId() {
		return tableId;
	}
	
	public List<DatatableCol<T>> getColumns() {
		return columns;
	}

	public Consumer<RfeMenuManager> getMenuHandler() {
		return menuHandler;
	}

	public Consumer<List<T>> getOpenHandler() {
		return openHandler;
	}
	
	public DatatableOptions<T> setSelectionHandler(Consumer<List<T>> trackingSelectionListener) {
		this.selectionHandler = trackingSelectionListener;
		return this;
	}

	public Consumer<List<T>> getSelectionHandler() {
		return selectionHandler;
	}
	
	public boolean isShowFilter() {
		return showFilter;
	}
	
	public DatatableOptions<T> setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
		return this;
	}

	public boolean isShowRowNums() {
		return showRowNums;
	}
	
	public DatatableOptions<T> setShowRowNums(boolean showRowNums) {
		this.showRowNums = showRowNums;
		return this;
	}
	
	public boolean isTree() {
		return tree;
	}
	
	/**
	 * The hasChildren argument sets the tree flag.
	 */
	public DatatableOptions<T> setTree(boolean hasChildren) {
		this.tree = hasChildren;
		return this;
	}
	
	public boolean isCheckboxTree() {
		return checkboxTree;
	}
	
	public DatatableOptions<T> setCheckboxTree(boolean checkboxTree) {
		this.checkboxTree = checkboxTree;
		return this;
	}

	public boolean isChildrenPreKnown() {
		return childrenPreKnown;
	}
	
	public DatatableOptions<T> setChildrenPreKnown(boolean childrenPreKnown) {
		this.childrenPreKnown = childrenPreKnown;
		return this;
	}
	
	public String getFilterText() {
		return filterText;
	}
	
	public DatatableOptions<T> setFilterText(String filterText) {
		this.filterText = filterText;
		return this;
	}

	public boolean isVirtual() {
		return virtual;
	}
	
	public DatatableOptions<T> setVirtual(boolean virtual) {
		this.virtual = virtual;
		return this;
	}

	public Consumer<DatatableSortRequest<T>> getSorter() {
		return sorter;
	}
	
	/**
	 * Replaces the sorter. A later call to setTableId overwrites this with the default provider
	 * again.
	 */
	public DatatableOptions<T> setSorter(Consumer<DatatableSortRequest<T>> sorter) {
		this.sorter = sorter;
		return this;
	}
	
	public boolean isIgnoreSavedSettings() {
		return ignoreSavedSettings;
	}
	
	public DatatableOptions<T> setIgnoreSavedSettings(boolean ignoreSavedSettings) {
		this.ignoreSavedSettings = ignoreSavedSettings;
		return this;
	}
	
	public Function<T, Color> getBgColorProvider() {
		return bgColorProvider;
	}
	
	public DatatableOptions<T> setBgColorProvider(Function<T, Color> bgColorProvider) {
		this.bgColorProvider = bgColorProvider;
		return this;
	}

	public Function<T, Color> getFgColorProvider() {
		return fgColorProvider;
	}
	
	public DatatableOptions<T> setFgColorProvider(Function<T, Color> fgColorProvider) {
		this.fgColorProvider = fgColorProvider;
		return this;
	}

	public boolean isPaginated() {
		return paginated;
	}
	
	public DatatableOptions<T> setPaginated(boolean paginated) {
		this.paginated = paginated;
		return this;
	}

	public int getPageSize() {
		return pageSize;
	}
	
	public DatatableOptions<T> setPageSize(int pageSize) {
		this.pageSize = pageSize;
		return this;
	}

	public int getDefaultRowHeight() {
		return defaultRowHeight;
	}
	
	public DatatableOptions<T> setDefaultRowHeight(int defaultRowHeight) {
		this.defaultRowHeight = defaultRowHeight;
		return this;
	}

	public DatagridOptions getGridOptions() {
		return gridOptions;
	}
	
	public DatatableOptions<T> setGridOptions(DatagridOptions gridOptions) {
		this.gridOptions = gridOptions;
		return this;
	}

	public Consumer<String> getStatusConsumer() {
		return statusConsumer;
	}
	
	public DatatableOptions<T> setStatusConsumer(Consumer<String> statusConsumer) {
		this.statusConsumer = statusConsumer;
		return this;
	}

	public Predicate<T> getRecordsFilterer() {
		return recordsFilterer;
	}
	
	public DatatableOptions<T> setRecordsFilterer(Predicate<T> filterer) {
		this.recordsFilterer = filterer;
		return this;
	}
	
	public String getRecordsPlural() {
		return recordsPlural;
	}
	
	public DatatableOptions<T> setRecordsPlural(String entryTypePlural) {
		this.recordsPlural = entryTypePlural;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}
	
	public DatatableOptions<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}
	
	public Function<T, String> getTooltipProvider() {
		return this.tooltipProvider;
	}
	
	public DatatableOptions<T> setTooltipProvider(Function<T,String> tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
		return this;
	}

	public String getEmptyInputMessage() {
		// The default text is built before Dtils.firstNotBlank is called, so recordsPlural must
		// not be null, even when a message has been set. With the default "Records", the fallback
		// reads "No records to show".
		return Dtils.firstNotBlank(emptyInputMessage, "No " + getRecordsPlural().toLowerCase() + " to show");
	}
	
	public DatatableOptions<T> setEmptyInputMessage(String emptyInputMessage) {
		this.emptyInputMessage = emptyInputMessage;
		return this;
	}

	public boolean isSingleSelection() {
		return singleSelection;
	}
	
	public DatatableOptions<T> setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
		return this;
	}

	public boolean isShowHeader() {
		return showHeader;
	}
	
	public DatatableOptions<T> setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
		return this;
	}

	/**
	 * Looks the label up in the map from getColumnsMap and returns null when no column has that
	 * label.
	 */
	public DatatableCol<T> getColumn(String column) {
		return getColumnsMap().get(column);
	}

	/**
	 * The index refers to the current list order, which can change after saved settings re-sort
	 * the columns. An out-of-range index throws, as List.get does.
	 */
	public DatatableCol<T> getColumn(int index) {
		return columns.get(index);
	}

	/**
	 * Builds the map once from the columns' UI labels. If two columns share a label, the later one
	 * wins because put overwrites. Columns added after the map is built are not found by name
	 * until setColumns clears the map.
	 */
	private Map<String, DatatableCol<T>> getColumnsMap() {
		if (columnsMap==null) {
			columnsMap = Dtils.newMapIgnoreCase();
			for (var col : columns) {
				columnsMap.put(col.getUILabel(), col);
			}
		}
		return columnsMap;
	}


	public boolean isPreserveSelectionOnNewInput() {
		return preserveSelectionOnNewInput;
	}
	
	public DatatableOptions<T> setPreserveSelectionOnNewInput(boolean preserveSelectionOnNewInput) {
		this.preserveSelectionOnNewInput = preserveSelectionOnNewInput;
		return this;
	}
	
	public Function<T, List<String>> getConfigLabelsProvider() {
		return configLabelsProvider;
	}

	public DatatableOptions<T> setConfigLabelsProvider(Function<T, List<String>> configLabelsProvider) {
		this.configLabelsProvider = configLabelsProvider;
		return this;
	}
	
	public String getFieldsPlural() {
		return fieldsPlural;
	}

	public DatatableOptions<T> setFieldsPlural(String fieldsPlural) {
		this.fieldsPlural = fieldsPlural;
		return this;
	}

	public List<DatatableFilter> getStandardFilters() {
		return standardFilters;
	}
	
	public DatatableOptions<T> setStandardFilters(List<DatatableFilter> standardFilters) {
		this.standardFilters = standardFilters;
		return this;
	}
	
	public DatatableOptions<T> setColumns(List<DatatableCol<T>> columns) {
		this.columns = columns;
		// Drops the cached label map so the next lookup by name rebuilds it from the new list.
		this.columnsMap = null;
		return this;
	}
	
	public boolean isColumnsEditableByDefault() {
		return columnsEditableByDefault;
	}
	
	/**
	 * Affects only columns that the addColumn overloads create after this call.
	 */
	public DatatableOptions<T> setColumnsEditableByDefault(boolean columnsEditableByDefault) {
		this.columnsEditableByDefault = columnsEditableByDefault;
		return this;
	}

	public boolean isEditOnSingleClick() {
		return editOnSingleClick;
	}
	
	public DatatableOptions<T> setEditOnSingleClick(boolean editOnSingleClick) {
		this.editOnSingleClick = editOnSingleClick;
		return this;
	}

	
	public Function<T, Boolean> getDeleteStatusProvider() {
		return deleteStatusProvider;
	}
	
	public DatatableOptions<T> setDeleteStatusProvider(Function<T, Boolean> deleteStatusProvider) {
		this.deleteStatusProvider = deleteStatusProvider;
		return this;
	}
	
	public Function<T, Boolean> getErrorStatusProvider() {
		return errorStatusProvider;
	}

	public DatatableOptions<T> setErrorStatusProvider(Function<T, Boolean> errorStatusProvider) {
		this.errorStatusProvider = errorStatusProvider;
		return this;
	}

	public DatatableChildrenProvider<T> getChildrenProvider() {
		return childrenProvider;
	}
	
	public DatatableOptions<T> setChildrenProvider(DatatableChildrenProvider<T> childrenProvider) {
		this.childrenProvider = childrenProvider;
		return this;
	}

	public Function<T, Color> getCrudColorProvider() {
		return crudColorProvider;
	}
	
	/**
	 * Replaces the default CRUD color logic set in the field initializer; passing null removes it.
	 */
	public DatatableOptions<T> setCrudColorProvider(Function<T, Color> crudColorProvider) {
		this.crudColorProvider = crudColorProvider;
		return this;
	}

	public DatatableDndProvider<T> getDndProvider() {
		return dndProvider;
	}
	
	public DatatableOptions<T> setDndProvider(DatatableDndProvider<T> dndProvider) {
		this.dndProvider = dndProvider;
		return this;
	}

	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * Stores the connection for the table's code to read through getConnection.
	 */
	public DatatableOptions<T> setConnection(Connection conn) {
		this.connection = conn;
		return this;
	}


	public Consumer<RfeMenuManager> getCopyOtherMenuManager() {
		return copyOtherMenuManager;
	}
	
	public DatatableOptions<T> setCopyOtherMenuManager(Consumer<RfeMenuManager> copyOtherMenuManager) {
		this.copyOtherMenuManager = copyOtherMenuManager;
		return this;
	}

	public boolean isShowGridFilters() {
		return showGridFilters;
	}
	
	public DatatableOptions<T> setShowGridFilters(boolean showGridFilters) {
		this.showGridFilters = showGridFilters;
		return this;
	}



	public Function<T, Boolean> getCheckedStateProvider() {
		return checkedStateProvider;
	}
	
	public DatatableOptions<T> setCheckedStateProvider(Function<T, Boolean> checkedStateProvider) {
		this.checkedStateProvider = checkedStateProvider;
		return this;
	}
	
	public BiFunction<T, Boolean, Boolean> getCheckedStateListener() {
		return checkedStateListener;
	}

	public DatatableOptions<T> setCheckedStateListener(BiFunction<T, Boolean, Boolean> checkedStateListener) {
		this.checkedStateListener = checkedStateListener;
		return this;
	}

	public Function<T, String> getLabelProvider() {
		return labelProvider;
	}

	public DatatableOptions<T> setLabelProvider(Function<T, String> labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}
	
	public Function<T, String> getImageProvider() {
		return imageProvider;
	}

	/**
	 * This provider returns a String for each row, while the per-column image providers return an
	 * Image.
	 */
	public DatatableOptions<T> setImageProvider(Function<T, String> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

	public boolean isSortEnabled() {
		return sortEnabled;
	}
	
	public DatatableOptions<T> setSortEnabled(boolean sortEnabled) {
		this.sortEnabled = sortEnabled;
		return this;
	}
	
	public String getTitle() {
		return title;
	}
	
	public DatatableOptions<T> setTitle(String title) {
		this.title = title;
		return this;
	}

	public Consumer<RfeMenuManager> getExportOtherMenuManager() {
		return exportOtherMenuManager;
	}

	public DatatableOptions<T> setExportOtherMenuManager(Consumer<RfeMenuManager> exportOtherMenuManager) {
		this.exportOtherMenuManager = exportOtherMenuManager;
		return this;
	}

}
