/*
 * Mutable set of grid settings built with chained setters, each of which stores its argument and
 * returns this. The grid's layers read these settings: DatagridGridLayer reads the click-to-edit
 * mode, and the row header classes read the row height, row provider and alignment. Providers,
 * formats, listeners and handlers start null, while the flags, sizes, alignment and the three
 * label maps have defaults. The constructor pre-fills cellImages, and the map getters return the
 * live maps, so changes made through them alter these options directly.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;

public class DatagridOptions {
	/**
	 * Starting value of defaultColumnWidth; it is copied at construction, so later setters change
	 * only this instance.
	 */
	public static final int DEFAULT_COL_WIDTH = 275;
	/**
	 * Starting value of defaultColumnHeaderHeight, not of the data row height, which comes from
	 * Preferences.
	 */
	public static final int DEFAULT_COL_HEIGHT = 33;

	private Connection conn; // optional connection info
	
	/**
	 * Both formats stay null unless set.
	 */
	private String dateFormat;
	private String datetimeFormat;

	/**
	 * All providers are null until set. Without a menu provider, DatagridMenuManager leaves the
	 * context menu empty. Without a row provider, DatagridRowHeaderLayer falls back to
	 * DatagridDefaultRowDataProvider and a width of 50.
	 */
	private DatagridDataProvider dataProvider;
	private DatagridColumnProvider columnProvider;
	private DatagridRowProvider rowProvider;
	private DatagridMenuProvider menuProvider;
	private DatagridSortProvider sortProvider;
	private DatagridConfigProvider configProvider;
		
	private boolean editable = true;
	private String nullString = "null"; // display null as

	private int defaultColumnWidth = DEFAULT_COL_WIDTH;
	/**
	 * Read from Preferences once per instance at construction, so a later preference change
	 * reaches only new options objects. DatagridRowHeaderLayer uses it as the row height of the
	 * row header.
	 */
	private int defaultDataRowHeight = Preferences.getDataGridRowHeight();
	private int defaultColumnHeaderHeight = DEFAULT_COL_HEIGHT;
	
	private boolean enableRowHeader = true;

	private Consumer<DatagridSelection> selectionListener;
	private Runnable saveListener; // listen if a save action is required

	// image for specific cell label
	private Map<String, String> cellImages = new HashMap<>();

	// background color for specific cell label
	private Map<String, String> cellBgColors = new HashMap<>();

	// custom painters
	private Map<String, ICellPainter> cellPainters = new HashMap<>();

	private boolean debugMenu = false;
	private Consumer<DatagridSelection> openHandler;
    /**
     * Defaults to false, so DatagridGridLayer binds editing to a double click in the body.
     */
    private boolean editOnSingleClick;
    
    /**
     * The default rule lets every cell be edited.
     */
    private IEditableRule editableRule = IEditableRule.ALWAYS_EDITABLE;
    
    private boolean addDefaultExportOptions = true;
    /**
     * The row header is included in exports by default; exportRowHeaderColumnName stays null
     * unless set.
     */
    private boolean includeRowHeaderInExport = true;
    private String exportRowHeaderColumnName = null;
	/**
	 * Both consumers are null unless set, and each receives a menu manager wrapper.
	 */
	private Consumer<RfeMenuManager> copyOtherConsumer;
	private Consumer<RfeMenuManager> exportOtherConsumer;
	// alignment for standalone row header (LHS)
	private HAlign rowHeaderHAlign = HAlign.center;


	public DatagridOptions() {
		// default cell images; setting the same label later overrides these entries
		setCellImage(DatagridLabels.BOOLEAN_TRUE, "icons2/checkmark.png;icons2/checkmark_dark.png");   
		setCellImage(DatagridLabels.BOOLEAN_FALSE, "");

		// Several labels share images: ACTIVE and ASSIGNED, INACTIVE and ASSIGNED_DISABLED, and
		// UNASSIGNED and ACCESS_NONE.
		setCellImage(DatagridLabels.INACTIVE, "status_success_disabled2.png"); 
		setCellImage(DatagridLabels.ACTIVE, "icons2/idle.png");

		// Collection Rows
		setCellImage(DatagridLabels.UNASSIGNED, "access_none4.png");
		setCellImage(DatagridLabels.ASSIGNED, "icons2/idle.png");
		setCellImage(DatagridLabels.ASSIGNED_DISABLED, "status_success_disabled2.png");

		// Access control
		setCellImage(DatagridLabels.ACCESS_NONE, "access_none4.png");
		setCellImage(DatagridLabels.ACCESS_READ, "access_read.png");
		setCellImage(DatagridLabels.ACCESS_WRITE, "access_update.png");
		setCellImage(DatagridLabels.ACCESS_WRITE_REQUIRED, "access_edit_required.png");
	}

	public DatagridDataProvider getDataProvider() {
		return dataProvider;
	}

	public DatagridOptions setDataProvider(DatagridDataProvider rowDataProvider) {
		this.dataProvider = rowDataProvider;
		return this;
	}

	public DatagridColumnProvider getColumnProvider() {
		return columnProvider;
	}
	
	/**
	 * Wraps the names and widths in a DatagridFixedColumnsDataProvider built with these options.
	 * It replaces any column provider set earlier, and a later setColumnProvider call replaces it
	 * in turn.
	 */
	public DatagridOptions setColumns(List<String> columns, List<Integer> columnWidths) {
		setColumnProvider(new DatagridFixedColumnsDataProvider(this, columns, columnWidths));
		return this;
	}
	
	public DatagridOptions setColumnProvider(DatagridColumnProvider columnDataProvider) {
		this.columnProvider = columnDataProvider;
		return this;
	}

	public DatagridRowProvider getRowProvider() {
		return rowProvider;
	}

	public DatagridOptions setRowProvider(DatagridRowProvider rowHeaderDataProvider) {
		this.rowProvider = rowHeaderDataProvider;
		return this;
	}

	public DatagridMenuProvider getMenuProvider() {
		return menuProvider;
	}

	public DatagridOptions setMenuProvider(DatagridMenuProvider menuProvider) {
		this.menuProvider = menuProvider;
		return this;
	}

	public DatagridSortProvider getSortProvider() {
		return sortProvider;
	}

	public DatagridOptions setSortProvider(DatagridSortProvider sortProvider) {
		this.sortProvider = sortProvider;
		return this;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public DatagridOptions setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
		return this;
	}

	public String getDatetimeFormat() {
		return datetimeFormat;
	}

	public DatagridOptions setDatetimeFormat(String datetimeFormat) {
		this.datetimeFormat = datetimeFormat;
		return this;
	}

	public DatagridConfigProvider getConfigProvider() {
		return configProvider;
	}

	public DatagridOptions setConfigProvider(DatagridConfigProvider configProvider) {
		this.configProvider = configProvider;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public DatagridOptions setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public String getNullString() {
		return nullString;
	}

	public DatagridOptions setNullString(String nullString) {
		this.nullString = nullString;
		return this;
	}

	public int getDefaultColumnWidth() {
		return defaultColumnWidth;
	}

	public DatagridOptions setDefaultColumnWidth(int defaultWidth) {
		this.defaultColumnWidth = defaultWidth;
		return this;
	}
	
	public boolean isEnableRowHeader() {
		return enableRowHeader;
	}

	public DatagridOptions setEnableRowHeader(boolean enableRowHeader) {
		this.enableRowHeader = enableRowHeader;
		return this;
	}

	public Consumer<DatagridSelection> getSelectionListener() {
		return selectionListener;
	}

	public DatagridOptions setSelectionListener(Consumer<DatagridSelection> selectionListener) {
		this.selectionListener = selectionListener;
		return this;
	}

	public Runnable getSaveListener() {
		return saveListener;
	}

	public DatagridOptions setSaveListener(Runnable saveListener) {
		this.saveListener = saveListener;
		return this;
	}

	/**
	 * HashMap.put keeps one image per label, so a second call for the same label replaces the
	 * first, including the constructor's defaults.
	 */
	public DatagridOptions setCellImage(String label, String image) {
		cellImages.put(label, image);
		return this;
	}
	
	/**
	 * Writes into whatever map getCellBgColors currently returns, including a map installed by
	 * setCellBgColors.
	 */
	public DatagridOptions setBgColor(String label, String hexColor) {
		getCellBgColors().put(label, hexColor);
		return this;
	}

	/**
	 * Returns the live map, so entries put into it act the same as setCellImage calls.
	 */
	public Map<String, String> getCellImages() {
		return cellImages;
	}

	public int getDefaultColumnHeaderHeight() {
		return defaultColumnHeaderHeight;
	}

	public DatagridOptions setDefaultColumnHeaderHeight(int defaultColumnHeaderHeight) {
		this.defaultColumnHeaderHeight = defaultColumnHeaderHeight;
		return this;
	}

	public int getDefaultDataRowHeight() {
		return defaultDataRowHeight;
	}

	public DatagridOptions setDefaultDataRowHeight(int defaultDataRowHeight) {
		this.defaultDataRowHeight = defaultDataRowHeight;
		return this;
	}

	public boolean isDebugMenu() {
		return debugMenu;
	}

	public DatagridOptions setDebugMenu(boolean debugMenu) {
		this.debugMenu = debugMenu;
		return this;
	}

	public Map<String, ICellPainter> getCellPainters() {
		return cellPainters;
	}

	/**
	 * Replaces the whole map, so painters put into the previous map through getCellPainters are
	 * dropped; the map passed in is stored, not copied.
	 */
	public DatagridOptions setCellPainters(Map<String, ICellPainter> cellPainters) {
		this.cellPainters = cellPainters;
		return this;
	}

	public Consumer<DatagridSelection> getOpenHandler() {
		return openHandler;
	}

	public DatagridOptions setOpenHandler(Consumer<DatagridSelection> openHandler) {
		this.openHandler = openHandler;
		return this;
	}

	/**
	 * Read by DatagridGridLayer when it registers its edit bindings.
	 */
	public boolean isEditOnSingleClick() {
		return editOnSingleClick;
	}

	public DatagridOptions setEditOnSingleClick(boolean editOnSingleClick) {
		this.editOnSingleClick = editOnSingleClick;
		return this;
	}

	public IEditableRule getEditableRule() {
		return editableRule;
	}

	public DatagridOptions setEditableRule(IEditableRule editableRule) {
		this.editableRule = editableRule;
		return this;
	}

	public Map<String, String> getCellBgColors() {
		return cellBgColors;
	}

	/**
	 * Replaces the whole map, so colours added earlier with setBgColor are dropped along with the
	 * old map.
	 */
	public DatagridOptions setCellBgColors(Map<String, String> cellBgColors) {
		this.cellBgColors = cellBgColors;
		return this;
	}

	public Connection getConn() {
		return conn;
	}

	/**
	 * Optional connection; it stays null unless set.
	 */
	public DatagridOptions setConn(Connection conn) {
		this.conn = conn;
		return this;
	}
	
	public boolean isAddDefaultExportOptions() {
		return addDefaultExportOptions;
	}

	public DatagridOptions setAddDefaultExportOptions(boolean addDefaultExportOptions) {
		this.addDefaultExportOptions = addDefaultExportOptions;
		return this;
	}
	
	public boolean isIncludeRowHeaderInExport() {
		return includeRowHeaderInExport;
	}

	public DatagridOptions setIncludeRowHeaderInExport(boolean includeRowHeaderInExport) {
		this.includeRowHeaderInExport = includeRowHeaderInExport;
		return this;
	}

	public String getExportRowHeaderColumnName() {
		return exportRowHeaderColumnName;
	}

	public DatagridOptions setExportRowHeaderColumnName(String exportRowHeaderColumnName) {
		this.exportRowHeaderColumnName = exportRowHeaderColumnName;
		return this;
	}

	public Consumer<RfeMenuManager> getCopyOtherConsumer() {
		return copyOtherConsumer;
	}

	public DatagridOptions setCopyOtherConsumer(Consumer<RfeMenuManager> copyOtherConsumer) {
		this.copyOtherConsumer = copyOtherConsumer;
		return this;
	}

	public Consumer<RfeMenuManager> getExportOtherConsumer() {
		return exportOtherConsumer;
	}

	public DatagridOptions setExportOtherConsumer(Consumer<RfeMenuManager> exportOtherConsumer) {
		this.exportOtherConsumer = exportOtherConsumer;
		return this;
	}

	public HAlign getRowHeaderHAlign() {
		return rowHeaderHAlign;
	}

	/**
	 * Used only when no row provider is set; otherwise DatagridRowHeaderStyleConfiguration takes
	 * the alignment from the row provider.
	 */
	public DatagridOptions setRowHeaderHAlign(HAlign rowHeaderAlign) {
		this.rowHeaderHAlign = rowHeaderAlign;
		return this;
	}
    
}
