/*
 * An SWT composite that builds a Datagrid from DatatableOptions, with a DatatableModel holding
 * all, filtered and searched records. The options and model are shared with the editable rule,
 * config, menu, sort and data providers built for the grid. Grid state is saved on disposal and
 * reloaded on creation when column persistence is enabled and dialog settings are not ignored.
 * setInput hands filtering to the model, and its callback refresh clears the pending flag that
 * setSelection uses to reselect a row once the grid has refreshed.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datatable.ColumnSettings;
import com.raldefen.renrotix.internal.common.datatable.DatatableModel;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.DatatableSettingsManager;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DatatableGrid<T> extends RfeFillingComposite {
    /**
     * Shared instance that applies persisted column settings to the options before the grid is
     * built.
     */
    private DatatableSettingsManager settingsManager = DatatableSettingsManager.instance;
    private DatatableOptions<T> options;
    private Datagrid grid;
    private DatatableModel<T> model;
    /**
     * Column labels and widths as they were before persisted settings were applied.
     */
    private List<ColumnSettings> originalSettings;
    private DatatableGridDataProvider<T> dataProvider;
    // set by setInput until its filtering's refresh has run (both on the UI thread)
    private boolean inputRefreshPending;

    public DatatableGrid(Composite parent, DatatableOptions<T> options) {
        super(parent);
        // A parent's disposal releases this widget without calling dispose(); this listener still
        // runs before the child grid is torn down, so the grid state is saved then too.
        addDisposeListener(e -> DatatableGridSettingsManager.instance.saveSettings(options, grid.getState()));
        this.options = options;
        this.model = new DatatableModel<>(options);
        // Must run before build, because createGrid may apply persisted settings to the same
        // columns.
        saveColumnSettings();
        build();
    }

    /* Keeps the initial label and width of each column. */
    private void saveColumnSettings() {
        originalSettings = options.getColumns().stream()
                .map(col -> new ColumnSettings(col.getUILabel(), col.getWidth()))
                .collect(Collectors.toList());

    }

    @Override
    public void dispose() {
        Properties props = grid.getState();
        DatatableGridSettingsManager.instance.saveSettings(options, props);
        super.dispose();
    }

    private void build() {
        createGrid();
    }

    private void createGrid() {

        // Applying settings first means the labels and widths read below already include any
        // persisted changes.
        if (LicenseLimits.instance.isColumnsPersistenceEnabled() && !SettingsService.INSTANCE.isIgnoreDialogSettings()) {
            this.settingsManager.applySettings(this.options);
        }

        // Convert DatatableOptions to DatagridOptions
        DatagridOptions goptions = Dtils.firstNotNull(options.getGridOptions(), new DatagridOptions());
        goptions.setDefaultDataRowHeight(options.getDefaultRowHeight());
        goptions.setEditable(options.isEditable());
        goptions.setEditOnSingleClick(options.isEditOnSingleClick());
        goptions.setEditableRule(new DataTableGridEditableRule<T>(model, options));
        goptions.setConfigProvider(new DatatableGridConfigProvider<T>(model, options));
        goptions.setConn(options.getConnection());
        goptions.setAddDefaultExportOptions(false);
        goptions.setEnableRowHeader(options.isShowRowNums());

        // The listener is only registered when a handler exists, which is why handleSelection
        // calls the handler without a null check.
        if (options.getSelectionHandler() != null) {
            goptions.setSelectionListener(sel -> handleSelection(sel));
        }

        List<String> columns = options.getColumns().stream().map(col -> col.getUILabel()).collect(Collectors.toList());
        List<Integer> widths = options.getColumns().stream().map(col -> col.getWidth()).collect(Collectors.toList());
        if (options.getOpenHandler() != null) {
            goptions.setOpenHandler(sel -> handleOpen(sel));
        }

        /* Create Actions menu or Context Menu as user right click on the grid */
        DatatableGridMenuProvider<T> menuProvider = new DatatableGridMenuProvider<T>(options, model);
        goptions.setMenuProvider(menuProvider);
        goptions.setSortProvider(new DatatableGridSortProvider<T>(options, model));
        goptions.setColumns(columns, widths);
        dataProvider = new DatatableGridDataProvider<T>(options, model);
        goptions.setDataProvider(dataProvider);

        goptions.setEnableRowHeader(options.isShowRowNums());

        this.grid = new Datagrid(this, goptions);
        // The supplier and grid are given after the Datagrid exists, because both read from this
        // widget's grid.
        menuProvider.setSelectedSupplier(() -> getSelections());
        menuProvider.setGrid(this);
        setLayoutData(Utils.newGridDataFilling());

        // The grid state saved when an earlier grid of this table was disposed is applied under the
        // same condition as the persisted column settings above.
        Properties state = DatatableGridSettingsManager.instance.getSettings(options);
        if (state != null && LicenseLimits.instance.isColumnsPersistenceEnabled() && !SettingsService.INSTANCE.isIgnoreDialogSettings()) {
            grid.loadState(state);
        }
    }

    /**
     * The event's selection is not used; the current rows are read from the grid, nulls are
     * dropped, and the handler is not called when none remain.
     */
    private void handleSelection(DatagridSelection sel) {

        if (grid == null) {
            return;
        }
        List<T> sels = getSelections().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (!sels.isEmpty()) {
            options.getSelectionHandler().accept(sels);
        }
    }

    /**
     * Unlike handleSelection, the open handler receives getSelections unfiltered, even when it is
     * empty.
     */
    private void handleOpen(DatagridSelection sel) {

        if (grid == null) {
            return;
        }
        if (options.getOpenHandler() != null) {
            options.getOpenHandler().accept(getSelections());
        }
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Input on a disposed grid is ignored. Otherwise the rows are re-searched with the current
     * query, and refresh runs when that search completes.
     */
    public void setInput(List<T> input) {
        if (Utils.isDisposed(grid.getControl())) {
            return;
        }
        this.model.setInput(Utils.initList(input));
        inputRefreshPending = true;
        this.model.setSearchRows(model.getSearchQuery(), () -> refresh());
    }

    /**
     * The flag is cleared before the disposal check, so it never stays set on a disposed grid.
     */
    public void refresh() {
        inputRefreshPending = false;
        if (!Utils.isDisposed(grid.getControl())) {
            grid.refresh();
        }
    }

    @Override
    public boolean setFocus() {
        return super.setFocus();
    }

    public List<T> getSelections() {
        if (grid == null) {
            return Dtils.emptyList();
        }
        // Each selected row index is mapped through the model, so the result follows the model's
        // current row order.
        return grid.getSelection().getSelectedRows().stream().map(model::getRow).collect(Collectors.toList());
    }

    public void rerender() {
        grid.redraw();
    }

    /**
     * The model's callback shows all rows once searching finishes, while the grid is also
     * refreshed straight away.
     */
    public void setSearchRows(String searchQuery) {
        model.setSearchRows(searchQuery, grid::showAllRows);
        grid.refresh();
    }

    /**
     * All columns are shown first, so each query starts from the full set and a blank query leaves
     * every column visible. Otherwise a column is hidden by its position when its label fails
     * isFieldMatches. For example, with three columns of which only the first label matches,
     * indexes 1 and 2 are hidden.
     */
    public void setSearchCols(String searchQuery) {
        grid.showAllColumns();
        model.setSearchCols(searchQuery);
        if (Dtils.isBlank(searchQuery)) {
            return;
        }

        List<Integer> columnsToHide = new ArrayList<>();
        for (int i = 0; i < options.getColumns().size(); i++) {
            if (!model.isFieldMatches(options.getColumns().get(i).getUILabel())) {
                columnsToHide.add(i);
            }
        }
        grid.hideColumns(columnsToHide);
    }

    public List<T> getInput() {
        return model.getAllRecords();
    }

    public Datagrid getGrid() {
        return grid;
    }

    public boolean isSelected() {
        return grid.getSelection().isSelected();
    }

    /**
     * Selects only the given row, passing no column selection.
     */
    public void setSelection(int rowIndex) {
        grid.setSelection(new DatagridSelection(Dtils.listOf(rowIndex), null));
    }

    public T getSelection() {
        return  Dtils.firstOrNull(getSelections());

    }

    public List<T> getRecords() {
        return model.getAllRecords();
    }

    public void setSelection(T entry) {
        // After setInput its filtering (a background job) refreshes the grid, which drops the
        // selection; until that refresh has run, the entry's row is selected again then.
        grid.selectAfterRefresh(inputRefreshPending ? () -> model.getFilteredRecords().indexOf(entry) : null);
        // Uses the filtered list, so an entry that is filtered out or absent gives -1 and leaves
        // the current selection untouched.
        int rowIndex = model.getFilteredRecords().indexOf(entry);
        if (rowIndex >= 0) setSelection(rowIndex);
    }

    public void update(T rec) {
    }

    public DatatableModel<T> getModel() {
        return model;
    }

    public DatatableOptions<T> getOptions() {
        return options;
    }

    public DatatableGridDataProvider<T> getDataProvider() {
        return dataProvider;
    }

    /**
     * True exactly when one row is selected; isOneSelected below gives the same result.
     */
    public boolean isSingleSelection() {
        if (getSelections().size() == 1) return true;
        else return false;
     }

    public void clearSelection() {
        grid.clearSelection();
    }

    public void refresh(T profile) {
    }

    public List<T> getAllRecords() {
        return model.getAllRecords();
    }

    public List<T> getFilteredRecords() {
        return model.getFilteredRecords();
    }

	public boolean isOneSelected() {
		if (getSelections().size() == 1)
			return true;
		else
			return false;
	}
}
