/*
 * Shows per-category totals for a debug log in a four-column grid: the category, its entry count,
 * the time spent in milliseconds and that time as a percentage. The rows come from the content's
 * category overview summary items.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogCategoryOverviewSummaryItem;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DebugLogCategoryOverviewWidget extends RfeFillingComposite {

    private DatatableGrid<DebugLogCategoryOverviewSummaryItem> datatable;
    private DebugLogContent state;


    public DebugLogCategoryOverviewWidget(Composite parent, DebugLogContent state) {
        super(parent, SWT.NONE);

        this.state = state;

        var options = new DatatableOptions<DebugLogCategoryOverviewSummaryItem>();
        options.addColumn("Category", DatatableColType.text, 200, v -> v.getCategory());
        options.addColumn("Count", DatatableColType.number, 100, v -> v.getCount());
        options.addColumn("Time Spent (ms)", DatatableColType.number, 100, v -> v.getExecutionTimeMs());
        options.addColumn("Time Spend %", DatatableColType.percent, 100, v -> v.getExecutionTimePern());

        datatable = new DatatableGrid<>(this, options);

        setInput();
    }

    private void setInput() {
        // A null content gives an empty list, so the grid still exists and shows no rows.
        datatable.setInput(this.state==null ? new ArrayList<>() : this.state.getCategoryOverview().getSummaryItems());
    }

    /**
     * Calls getCategoryOverview again, so the grid shows whatever overview the same content object
     * returns now.
     */
    public void refresh() {
        setInput();
    }
}
