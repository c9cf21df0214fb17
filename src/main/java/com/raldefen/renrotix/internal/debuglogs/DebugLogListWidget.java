/*
 * Shows the entries of one debug log in a virtual grid and narrows them by a toolbar search plus
 * include and exclude lists of event types held in a filter object, which is saved to preferences
 * as JSON. The constructor loads the saved filter, builds the toolbar and then the grid. Search,
 * the filter dialog, "Hide Type(s)", "Clear Filters", init and refresh all lead to filter().
 * filter() recomputes the lowercased query and type lists, rebuilds the shown list from the full
 * content, updates the status text and resets the grid input. The "Colorize" toggle changes the
 * shared color provider and feeds the current list to the grid again.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.renrotix.internal.debuglogs.model.LogCategory;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DebugLogListWidget extends Composite implements Initable {
    /**
     * Preference key for the JSON form of the filter, built from the simple class name.
     */
    private static final String PREF_KEY = DebugLogListWidget.class.getSimpleName() + ".filters";

    private DebugLogContent content;

    private DatatableGrid<DebugLogEntry> datatable;

    /**
     * Entries currently shown: all content entries at first, then replaced by the filtered list on
     * every filter() pass.
     */
    private List<DebugLogEntry> entries;

    private DebugLogEntriesFilter filter;

    /**
     * The query and both type lists are recomputed at the start of each filter() pass and read by
     * isEntryFiltered for every entry.
     */
    private String query;
    private List<String> includeQueries = new ArrayList<>();
    private List<String> excludeQueries = new ArrayList<>();

    private boolean initDone;

    private RfeToolBar tb;

    private DebugLogBgColorProvider bgColorProvider = new DebugLogBgColorProvider();

    public DebugLogListWidget(Composite parent, DebugLogContent content) {
        super(parent, SWT.NONE);

        this.content = content;
        this.entries = content.getEntries();

        setLayout(new GridLayout(1, false));
        setLayoutData(Utils.newGridDataFilling());

        // Uses the filter stored under PREF_KEY, or a fresh one when preferences hold none.
        filter = Dtils.firstNotNull(
                Preferences.getJson(PREF_KEY, DebugLogEntriesFilter.class),
                new DebugLogEntriesFilter()
        );

        // The toolbar must exist before the grid, because createGrid ends in refresh(), and
        // filter() reads the search query from tb.
        createToolBar();
        createGrid();
    }

    /**
     * filter() has already run once inside the constructor; init adds one more pass, and only on
     * its first call.
     */
    public void init() {
        if (initDone) {
            return;
        }
        initDone = true;

        filter();
    }

    private void createGrid() {
        DatatableOptions<DebugLogEntry> options = new DatatableOptions<>();
        options.setShowFilter(false);
        options.setTableId(getClass().getCanonicalName());
        options.setMenuHandler(this::addMenuItems);
        options.setBgColorProvider(bgColorProvider);
        options.setVirtual(true);
        // Each row gets the label chosen by the same provider that does the coloring; the loop
        // below registers a background color per "ENTRY_" label, one for each log category plus a
        // fixed one for USER_DEBUG.
        options.setConfigLabelsProvider(v -> Dtils.listOf(bgColorProvider.getConfigLabel(v)));

        options.getGridOptions().setBgColor("ENTRY_USER_DEBUG", "#a5d3f6");
        for (LogCategory cat : LogCategory.values()) {
            options.getGridOptions().setBgColor("ENTRY_" + cat.name(), cat.getColor());
        }

        options.addColumn("Event#", DatatableColType.int_, 75, v -> v.getEventNum());
        options.addColumn("Start Time", DatatableColType.text, 125, v -> v.getTimeText());
        options.addColumn("Start Time (nano)", DatatableColType.int_, 125, v -> v.getStartTime());
        options.addColumn("Unit Time (ms)", DatatableColType.number, 75, v -> v.getUnitExecutionTimeMs());
        options.addColumn("Block Time (ms)", DatatableColType.number, 75, v -> v.getBlockExecutionTimeMs());
        DatatableCol<DebugLogEntry> typeCol = options.addColumn("Type", DatatableColType.text, 225, v -> v.getEventType());
        // The tooltip is looked up in the reference data by event-type name; ifnn gives no tooltip
        // when the lookup returns null.
        typeCol.setTooltipProvider(v -> ifnn(SfdcRefData.INSTANCE.getLogEventTypeInfo(v.getEventType().name()),
                v2 -> v2.getTooltipString()));
        options.addColumn("Category", DatatableColType.text, 150, v -> v.getEventType().getCategory());
        options.addColumn("Details1", DatatableColType.text, 200, v -> v.getDetails1());
        options.addColumn("Details2", DatatableColType.text, 200, v -> v.getDetails2());
        options.addColumn("Details3", DatatableColType.text, 300, v -> v.getDetails3());
        options.addColumn("Raw Details", DatatableColType.text, 800, v -> v.getDetails());

        datatable = new DatatableGrid<DebugLogEntry>(this, options);
        datatable.setLayoutData(Utils.newGridDataFilling());

        refresh();
    }

    /**
     * Applies fun only to a non-null input and otherwise returns null, so a lookup can be chained
     * without its own null check.
     */
    private <I, O> O ifnn(I input, Function<I, O> fun) {
        if (input == null) {
            return null;
        }
        return fun.apply(input);
    }

    private void addMenuItems(RfeMenuManager mgr) {
        // Hiding types needs rows to act on, so that entry is offered only while something is
        // selected.
        if (datatable.isSelected()) {
            mgr.add("Hide Type(s)", this::hideSelectedTypes);
        }

        mgr.add("Clear Filters", this::clearFilters);
    }

    /**
     * Null lists are turned into empty lists by normalizeTypesQuery, so every type passes again;
     * the search text stays as it is.
     */
    private void clearFilters() {
        filter.setIncludeTypes(null);
        filter.setExcludeTypes(null);
        filter();
    }

    private void hideSelectedTypes() {
        // Appends the distinct type names of the selected rows to the existing exclude list, e.g.
        // "A" becomes "A,B,C". When the list was empty the result starts with a comma, and
        // normalizeTypesQuery drops the blank item this leaves.
        filter.setExcludeTypes(Dtils.firstNotBlank(filter.getExcludeTypes(), "") + "," +
                datatable.getSelections().stream()
                        .map(entry -> entry.getEventType().name())
                        .distinct()
                        .collect(Collectors.joining(","))
        );

        filter();
    }

    private void createToolBar() {
        tb = new RfeToolBar(this);
        // Each search change reruns filter(); a query of the form "#N" jumps to an entry instead
        // of filtering by text.
        tb.addSearch(null, "Search or #Line Num", "Search for Entries", v -> filter());

        tb.buttonFilter(this::showFilterDialog);
        tb.separator();
        tb.buttonToggle(null, "Colorize",
                "Colorizes the entries", null,
                "debugLogViewer.colorize",
                val -> {
                    bgColorProvider.setHighlight(val);
                    // datatable is still null while the constructor builds the toolbar, so the
                    // callback skips the reload if it fires then.
                    if (datatable != null) {
                        datatable.setInput(entries);
                    }
                });
        tb.separator();
        tb.addStatus("");
    }

    private void showFilterDialog() {
        DebugLogEntriesFilterDialog dialog = new DebugLogEntriesFilterDialog(Utils.getMainShell(), filter);
        // A cancelled dialog leaves both the filter and the preference untouched.
        if (!Utils.isOk(dialog.open())) {
            return;
        }

        // The dialog's filter replaces the current one and is saved at once, so the next widget
        // starts with it.
        this.filter = dialog.getFilter();
        Preferences.setJson(PREF_KEY, filter);

        filter();
    }

    private void filter() {
        query = Dtils.firstNotBlank(tb.getSearchQuery(), "").toLowerCase();
        excludeQueries = normalizeTypesQuery(filter.getExcludeTypes());
        includeQueries = normalizeTypesQuery(filter.getIncludeTypes());

        // Always filters the full content list, not the previous result, so loosening a filter
        // brings hidden entries back.
        entries = content.getEntries().stream().filter(this::isEntryFiltered).collect(Collectors.toList());
        updateGridStatus();

        datatable.setInput(entries);

        // "#N" selects the N-th shown entry (1-based)
        if (query.startsWith("#") && !entries.isEmpty()) {
            // Parses the text after "#", converts it to 0-based and clamps it to the shown range;
            // e.g. "#5" with 3 entries gives 4, clamped to 2, the third entry. Any parse failure
            // falls back to 0. The text match in isEntryFiltered is skipped for "#" queries, so
            // all entries stay listed.
            int entryNum = Dtils.tryOf(() -> Dtils.getInt(TypeUtils.toInteger(StringUtils.substringAfter(query, "#")) - 1, 0, entries.size() - 1)).orElse(0);
            datatable.setSelection(entries.get(Dtils.getInt(entryNum, 0, entries.size() - 1)));
        }
    }

    private void updateGridStatus() {
        // Shows a single count when nothing is hidden, and otherwise "N of total", e.g. "Showing
        // 120 of 3400 Entries", with numbers as formatted by Utils.formatNumber.
        tb.setStatus(entries.size() == content.getEntries().size()
                ? "Showing " + Utils.formatNumber(entries.size()) + " Entries"
                : "Showing " + Utils.formatNumber(entries.size()) + " of " + Utils.formatNumber(content.getEntries().size()) + " Entries"
        );
    }

    /**
     * Splits a comma list, drops blank items and lowercases the rest, e.g. ",Foo,,bar" gives [foo,
     * bar]; null or blank text gives an empty list.
     */
    private List<String> normalizeTypesQuery(String text) {
        return Arrays.asList(Dtils.firstNotBlank(text, "").split(",")).stream()
                .filter(item -> Dtils.isNotBlank(item))
                .map(item -> item.toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * Returns true to keep the entry. The search text is checked first; then, if the include list
     * is not empty, the type name must contain at least one include item. Any exclude item it
     * contains removes the entry even if an include item matched. All type checks are substring
     * matches on the lowercased enum name.
     */
    private boolean isEntryFiltered(DebugLogEntry entry) {
        if (Dtils.isNotBlank(query) && !query.startsWith("#") && !entry.getSearchKey().contains(query)) {
            return false;
        }

        if (!includeQueries.isEmpty()) {
            boolean matched = false;
            for (String item : includeQueries) {
                if (entry.getEventType().name().toLowerCase().contains(item)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }

        if (!excludeQueries.isEmpty()) {
            for (String item : excludeQueries) {
                if (entry.getEventType().name().toLowerCase().contains(item)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * SWT's check throws for subclasses of its widgets; this empty override allows the Composite
     * subclass.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Reruns filter() against the content's current entries, so changes to that list show up in
     * the grid.
     */
    public void refresh() {
        System.out.println("Refreshing logs");
        filter();
    }
}
