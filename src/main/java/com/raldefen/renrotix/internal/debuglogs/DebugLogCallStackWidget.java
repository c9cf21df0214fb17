/*
 * Shows the call stack of a parsed debug log as a single-column tree table, expanded after every
 * load. The constructor reads the saved entry filter from preferences, builds the table and fills
 * it, and init and refresh load it again later. Each filter call rebuilds the search query and the
 * include and exclude lists from the search box text and the saved filter, then reloads the call
 * stack from the content.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogCallStackItem;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DebugLogCallStackWidget extends Composite implements Initable {
    /**
     * Preferences key for the filter stored as JSON; showFilterDialog writes it and the
     * constructor reads it back.
     */
    private static final String PREF_KEY = "DebugLogTreeWidget.filters";
    private DebugLogContent content;
    private Datatable<DebugLogCallStackItem> datatable;
    private List<DebugLogCallStackItem> entries = new ArrayList<>();
    private boolean highlight;
    private ToolItem toolItemHighlight;
    private CLabel lblStatus;
    private DebugLogEntriesFilter filter;
    private Text txtSearch;
    private String query;
    private List<String> includeQueries = new ArrayList<>();
    private List<String> excludeQueries = new ArrayList<>();


    /**
     * Set by the first init call so later calls return at once.
     */
    private boolean initDone;

    /**
     * Create the composite.
     * @param parent
     */
    public DebugLogCallStackWidget(Composite parent, DebugLogContent content) {
        super(parent, SWT.NONE);
        this.content = content;
        this.entries = content.getCallStack();
        setLayout(new GridLayout(1, false));
        setLayoutData(Utils.newGridDataFilling());

        // If no stored filter comes back, a new empty filter is used, so later code reads the
        // filter's getters without a null check.
        filter = Dtils.firstNotNull(
                Preferences.getJson(PREF_KEY, DebugLogEntriesFilter.class),
                new DebugLogEntriesFilter());

        // Must follow the filter setup, because createGrid calls filter(), which reads the
        // filter's include and exclude types.
        createGrid();

    }


    private void createGrid() {
        var options = new DatatableOptions<DebugLogCallStackItem>();
        options.setShowFilter(true);
        options.setVirtual(false);
        options.setTree(true);
        options.setChildrenPreKnown(true);
        options.setTableId(this.getClass().getCanonicalName());
        options.setShowRowNums(false);

        options.addColumn("Name", DatatableColType.text, 1500, 
                value -> value.getName());

        datatable = new Datatable<>(this, options);
        datatable.setLayoutData(Utils.newGridDataFilling());

        // Fills the table before expandAll so that there are rows to expand.
        filter();

        datatable.expandAll();
    }


    private void createToolBar() {
        // Create the toolbar: 1 row
        var toolBar = new ToolBar(this, SWT.RIGHT | SWT.FLAT | SWT.SHADOW_OUT);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));            

        txtSearch = Utils.newToolItemTextSearch(toolBar, "Search", "Search for entries", 
                e -> filter());

        Utils.newToolItemSpacer(toolBar, 3);

        toolItemHighlight = Utils.newToolItemButton(toolBar, "Highlight", "Highlights the entries with colors. You can change the colors.", null, () -> {
           highlight = toolItemHighlight.getSelection();
           datatable.refresh();
        });

        Utils.newToolItemButton(toolBar, "Filter", "Configure the entry types to include/exclude", null, () ->  {
            showFilterDialog();

        });   

        new ToolItem(toolBar, SWT.SEPARATOR);

        this.lblStatus = Utils.newToolItemLabel(toolBar, "");           
    }


    private void showFilterDialog() {

        // The dialog gets this same filter object and writes into it only when OK is pressed.
        var dialog = new DebugLogEntriesFilterDialog(Utils.getMainShell(), filter);
        // Cancel returns here, leaving the stored preference and the table as they were.
        if (!Utils.isOk(dialog.open())) return;

        this.filter = dialog.getFilter();
        // Persisted so the next widget built reads this filter in its constructor.
        Preferences.setJson(PREF_KEY, filter);

        filter();

    }




    private void filter() {
        // A null or blank search text becomes "" so toLowerCase is never called on null.
        query = Dtils.firstNotBlank(txtSearch==null ? null : txtSearch.getText(), "").toLowerCase();

        this.excludeQueries = normalizeTypesQuery(filter.getExcludeTypes());
        this.includeQueries = normalizeTypesQuery(filter.getIncludeTypes());

        entries = content.getCallStack();


        setInput();
    }

    private void setInput() {
        datatable.setInput(entries);
        datatable.refresh();
        // Expanding after refresh keeps new rows expanded, as createGrid does.
        datatable.expandAll();
    }


    private List<String> normalizeTypesQuery(String text) {
        // Splits a comma-separated list, drops blank pieces and lowercases the rest, so
        // "Method,,SOQL" gives [method, soql] and null or blank gives an empty list. Pieces are
        // not trimmed, so "A, B" gives ["a", " b"].
        return Arrays.asList(Dtils.firstNotBlank(text, "").split(",")).stream()
                .filter(item -> Dtils.isNotBlank(item))
                .map(item -> item.toLowerCase())
                .collect(Collectors.toList());
    }

    // Is this entry filtered for search / in / ex
    private boolean isEntryFiltered(DebugLogEntry entry) {
        // Apply search query
        if (Dtils.isNotBlank(query) && !entry.getSearchKey().contains(query)) return false;

        // Apply Include types
        if (!includeQueries.isEmpty()) {
            for (var includeQuery : includeQueries) {
                if (!entry.getSearchKey().contains(includeQuery)) return false;
            }
        }


        // Apply Exclude types
        if (!excludeQueries.isEmpty()) {
            for (var excludeQuery : excludeQueries) {
                if (entry.getSearchKey().contains(excludeQuery)) return false;
            }
        }

        return true;
    }


    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    public void init() {
        if (initDone) return;
        initDone = true;
        filter();
    }

    /**
     * Pushes the current entries list to the table again without rebuilding the query or the type
     * lists.
     */
    public void refresh() {
        setInput();
    }

}
