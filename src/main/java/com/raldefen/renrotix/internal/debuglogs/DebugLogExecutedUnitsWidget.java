/*
 * Lists the code units executed in a debug log, either one row per execution or, when Summarize is
 * on (the default), one row per unit with count, time and row statistics. Only one grid is built
 * per mode change: the toggle disposes the current grid, builds the one for the new mode and
 * applies the toolbar's search query again. Filtering keeps entries whose search key contains the
 * trimmed, lowercased query and updates the status from the filtered and the full lists.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogCallStackEntry;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogCodeUnitAggregateEntry;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DebugLogExecutedUnitsWidget extends RfeFillingComposite implements Initable {

    private DebugLogContent content;
    private DatatableGrid<DebugLogCallStackEntry> datatableCodeUnits;
    /**
     * Picks the grid type; it also sets the toggle button's starting state.
     */
    private boolean aggregate = true;
    private DatatableGrid<DebugLogCodeUnitAggregateEntry> datatableAggregates;
    /**
     * Last filtered lists, replaced on every filter call.
     */
    private List<DebugLogCallStackEntry> codeUnits;
    private List<DebugLogCodeUnitAggregateEntry> codeUnitAggregates;
    private boolean initDone;
    private RfeToolBar toolBar;

    public DebugLogExecutedUnitsWidget(Composite parent, DebugLogContent content) {
        super(parent, SWT.NONE);
        this.content = content;
        setLayout(new GridLayout(1, false));
        setLayoutData(Utils.newGridDataFilling());

        // The toolbar is built first so it sits above the grid in the one-column layout and exists
        // before handleAggregateToggle reads its query.
        createToolBar();
        createGrid();

        // A grid already exists at this point, so this disposes it, builds the same kind again and
        // filters with the current query, which loads rows during construction.
        handleAggregateToggle(aggregate);
    }

    
	private void createToolBar() {
        toolBar = new RfeToolBar(this);
        toolBar.addSearch(this::filter);

        toolBar.spacer().buttonToggle(null, "Summarize", "Summarizes the Execution Units", aggregate, 
                "debugLogViewer.summarizeExecutionUnits", sel -> handleAggregateToggle(sel)
        );
        
        toolBar.addStatus("Initializing...");
	}


    private void handleAggregateToggle(boolean selected) {
        this.aggregate = selected;
        // While no grid has been built yet, only the mode is recorded.
        if (datatableCodeUnits == null && datatableAggregates == null) return;

        // Both are disposed because either one may be the grid now on screen.
        Utils.dispose(datatableCodeUnits);
        Utils.dispose(datatableAggregates);

        createGrid();
        // Lays out the composite again so the new grid takes the space of the old one.
        layout();

        // A new grid has no input, so filtering fills it.
        filter(toolBar.getSearchQuery());
    }

	private void createGrid() {
		if (aggregate) {
            createAggregateGrid();
        } else {
            createCodeUnitsGrid();
        }
	}




    private void createCodeUnitsGrid() {
        var options = new DatatableOptions<DebugLogCallStackEntry>();
        options.setShowFilter(false);
        // Both grids use this class's canonical name as their table id.
        options.setTableId(this.getClass().getCanonicalName());

        options.addColumn("Step#", DatatableColType.int_, 100, value -> value.getEventNum());
        options.addColumn("Type", DatatableColType.text, 225, value -> value.getCodeUnitType());
        options.addColumn("Unit", DatatableColType.text, 400, value -> value.getCodeUnitName());
        options.addColumn("Duration (ms)", DatatableColType.number, 125, value -> value.getUnitExecutionTimeMs());
        options.addColumn("Rows", DatatableColType.number, 125, value -> value.getRows());        

        datatableCodeUnits = new DatatableGrid<>(this, options);
        datatableCodeUnits.setLayoutData(Utils.newGridDataFilling());
    }
    

    private void createAggregateGrid() {
        var options = new DatatableOptions<DebugLogCodeUnitAggregateEntry>();
        options.setShowFilter(false);
        options.setTableId(this.getClass().getCanonicalName());

        options.addColumn("Type", DatatableColType.text, 225, value -> value.getType());
        options.addColumn("Unit", DatatableColType.text, 700, value -> value.getName());
        options.addColumn("Executions", DatatableColType.int_, 125, value -> value.getTimeStats().getCount());
        // Time statistics go through nanoToMillis. The average is a double cast to long first,
        // which drops the fraction, so 1500.7 becomes 1500.
        options.addColumn("Total Time (ms)", DatatableColType.number, 125, value -> Utils.nanoToMillis(value.getTimeStats().getSum()));
        options.addColumn("Max Time (ms)", DatatableColType.number, 125, value -> Utils.nanoToMillis(value.getTimeStats().getMax()));
        options.addColumn("Avg Time (ms)", DatatableColType.number, 125, value -> Utils.nanoToMillis((long)value.getTimeStats().getAverage()));
        options.addColumn("Min Time (ms)", DatatableColType.number, 125, value -> Utils.nanoToMillis(value.getTimeStats().getMin()));
        options.addColumn("Total Rows", DatatableColType.number, 125, value -> value.getRowsStats().getSum());        

        datatableAggregates = new DatatableGrid<>(this, options);
        datatableAggregates.setLayoutData(Utils.newGridDataFilling());
    }

    private void filter(String query) {
        if (aggregate) {
            // A blank query shows the content's full list as is.
            if (Dtils.isBlank(query)) {
                codeUnitAggregates = content.getCodeUnitAggregates();
            } else {
                // A query of " Trigger " becomes "trigger" and keeps any entry whose search key
                // contains that text.
                var lquery = query.trim().toLowerCase();
                codeUnitAggregates = content.getCodeUnitAggregates().stream()
                    .filter(entry -> entry.getSearchKey().contains(lquery))
                    .collect(Collectors.toList());
            }

            // The status comes from the filtered list and the full list of the current mode.
            toolBar.setStatus(DebugLogUtils.getStatus(codeUnitAggregates, content.getCodeUnitAggregates()));
            datatableAggregates.setInput(codeUnitAggregates);
        } else {
            if (Dtils.isBlank(query)) {
                codeUnits = content.getCodeUnits();
            } else {
                var lquery = query.trim().toLowerCase();
                codeUnits = content.getCodeUnits().stream()
                    .filter(entry -> entry.getSearchKey().contains(lquery))
                    .collect(Collectors.toList());
            }

            toolBar.setStatus(DebugLogUtils.getStatus(codeUnits, content.getCodeUnits()));
            datatableCodeUnits.setInput(codeUnits);
        }
	}


	@Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }


    @Override
    public void init() {
        // Runs once per widget; the null query shows every unit of the current mode whatever the
        // search box holds.
        if (initDone) return;
        initDone = true;
        
        // Initial Filtering to populate the elements
        filter(null);
    }


    public void refresh() {
        // Applies the current search query again to the grid of the current mode.
        filter(toolBar.getSearchQuery());
    }
}
