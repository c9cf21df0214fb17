/*
 * Shows an overview of one debug log as a vertical sash: a category summary and timeline widget on
 * top and a filterable grid of per-event-type statistics below. Both parts read from the same
 * DebugLogContent object. refresh() reloads the grid from the content's event-type stats and then
 * asks the category widget to refresh itself.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.EventTypeStat;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DebugLogOverviewWidget extends RfeFillingComposite {

    private DebugLogCategoryOverviewWidget categoryOverviewWidget;

    /**
     * Content shared with the category overview widget; the grid reads its stats from it on every
     * setInput.
     */
    private DebugLogContent state;

    private DatatableGrid<EventTypeStat> datatable;

    public DebugLogOverviewWidget(Composite parent, DebugLogContent state) {
        super(parent, SWT.NONE);
        this.state = state;

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 3;
        gridLayout.marginWidth = 3;
        setLayout(gridLayout);

        SashForm sash = new RfeSash(this, SWT.VERTICAL | SWT.DRAG);
        sash.setLayoutData(Utils.newGridDataFilling());

        createCategorySummaryWidget(sash);
        createEventTypeSummaryWidget(sash);
        // The weights give the top part one third of the height. The call comes after both
        // children are created, because SashForm rejects a weight array whose length differs from
        // its child count.
        sash.setWeights(new int[]{1, 2});
    }

    private void createCategorySummaryWidget(Composite sash) {
        Composite comp = new RfeFillingComposite(sash);

        Label lblCategorySummary = new Label(comp, SWT.WRAP);
        lblCategorySummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        lblCategorySummary.setText("Log Category Summary and Timeline");

        categoryOverviewWidget = new DebugLogCategoryOverviewWidget(comp, state);
        categoryOverviewWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    }

    private void createEventTypeSummaryWidget(SashForm sash) {
        Composite comp = new RfeFillingComposite(sash);

        Label lblEventTypesSummary = new Label(comp, SWT.WRAP);
        lblEventTypesSummary.setText("Event Types Summary");

        DatatableOptions<EventTypeStat> options = new DatatableOptions<>();
        options.setShowFilter(true);

        DatatableCol<EventTypeStat> typeCol = options.addColumn("Event Type", DatatableColType.text, 250, val -> val.getType());
        // Looks up reference info by event-type name and shows no tooltip when none is known.
        typeCol.setTooltipProvider(v -> {
            LogEventTypeInfo info = SfdcRefData.INSTANCE.getLogEventTypeInfo(v.getType().name());
            return info == null ? null : info.getTooltipString();
        });

        options.addColumn("Category", DatatableColType.text, 150, val -> val.getType().getCategory());
        options.addColumn("Count", DatatableColType.int_, 75, val -> val.getCount());
        options.addColumn("Time Spent (ms)", DatatableColType.int_, 75, val -> val.getExecutionTimeMs());
        // The percentage is shown as an integer column, like the time column.
        options.addColumn("Time Spent %", DatatableColType.int_, 75, val -> val.getExecutionTimePern());

        datatable = new DatatableGrid<>(comp, options);
        setInput();
    }

    /**
     * Sets the current stats list as input and then refreshes the grid to redraw it.
     */
    private void setInput() {
        datatable.setInput(state.getEventTypeStats());
        datatable.refresh();
    }

    /**
     * Empty override so that SWT allows this subclass of its widgets.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Reloads the grid's stats first and then refreshes the category widget, since both draw from
     * the same content.
     */
    public void refresh() {
        setInput();
        categoryOverviewWidget.refresh();
    }
}
