/*
 * Shows the DML jobs from DmlJobsService in a searchable table with a toolbar and a context menu,
 * and keeps the table in step with job and connection events. Toolbar and menu actions need
 * exactly one selected job to re-execute it on its own connection or on another one, and can also
 * open its files, view or copy its SQL, cancel it, or delete any selection. Event handlers pass
 * the table refresh to Utils.syncExec. The subscriptions are released by dispose() or by the
 * dispose listener. Without an Enterprise license, only an error text is shown.
 */
package com.raldefen.renrotix.internal.dmljobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DmlJobsWidget extends RfeMarginComposite {

    /**
     * Null when the license check fails; code that reads it runs only after createGrid.
     */
    private Datatable<DmlJob> grid;
    private EventSubscriptions subs = new EventSubscriptions();

    private RfeToolBar tb;

    public DmlJobsWidget(Composite parent) {
        super(parent, SWT.NONE);
        // A parent's disposal releases this widget without calling dispose(); this listener still runs.
        addDisposeListener(e -> subs.unsubscribe());

        // Returning here leaves tb and grid null and subscribes no events, so no handler can run
        // against a missing table.
        if (!LicenseLimits.instance.isEnterprise()) {
            new ErrorText(this, "DML Jobs feature is available in Enterprise edition");
            return;
        }

        // The toolbar is created first, so it is laid out above the grid. Its lambdas read grid
        // only when they fire, so a null grid at this point is harmless; refreshInput needs the
        // grid, so it comes last.
        createToolbar(this);
        createGrid(this);
        refreshInput();

        // Subscriptions start only once the grid exists, because every handler touches it.
        subs.subscribe(Events.Dml_Added, this::handleDmlAdded);
        subs.subscribe(Events.Dml_Updated, this::handleDmlUpdated);
        subs.subscribe(Events.Dml_Removed, this::handleDmlRemoved);

        subs.subscribe(Events.Connections_Updated, (event) -> handleConnsUpdate());
    }

    private void handleConnsUpdate() {
        Utils.syncExec(() -> refreshInput());
    }

    private void createToolbar(Composite comp) {
        tb = new RfeToolBar(comp);
        tb.addSearchRows((val) -> grid.setSearchRows(val));
        tb.separator();
        // A null connection name makes reexecuteDml fall back to the job's own connection.
        tb.buttonExecute("Re-execute", "Re-executes selected DML Jobs", () -> reexecuteDml(null));
        // The menu builder checks the selection again each time. With zero or several jobs
        // selected, it only sets a status error and adds no items.
        tb.addMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", (mgr) -> addExecuteOtherMenuItem(mgr));
        tb.separator();
        tb.addStatus();
    }

    /**
     * Needs exactly one selected job; otherwise it reports the reason in the toolbar status and
     * does nothing. For example, with two rows selected the job is not re-executed.
     */
    private void reexecuteDml(String connName) {
        if (grid.getSelections().size() == 0) {
            tb.setStatusError("Please select a DML Job and try again");
            return;
        } else if (grid.getSelections().size() > 1) {
            tb.setStatusError("Please single DML Job and try again");
            return;
        }
        DmlJob dml = grid.getSelection();

        DmlJobsService.instance.reExecute(dml, connName != null ? connName :  dml.getConnection());
    }

    /**
     * Fills the menu with every connection in sortConnections order except the job's current one,
     * so "Execute In" always targets a different connection. Each item re-executes the captured
     * job there.
     */
    private void addExecuteOtherMenuItem(RfeMenuManager mgr) {
        if (grid.getSelections().size() == 0) {
            tb.setStatusError("Please select a DML Job and try again");
            return;
        } else if (grid.getSelections().size() > 1) {
            tb.setStatusError("Please single DML Job and try again");
            return;
        }
        DmlJob dml = grid.getSelection();

        ConnectionService.INSTANCE.sortConnections().forEach(conn -> {
            if (!dml.getConnection().equals(conn.getName()))
                mgr.add(conn.getName(), () -> DmlJobsService.instance.reExecute(dml, conn.getName()));
        });

    }

    @Override
    public void dispose() {
        // Unsubscribing before super.dispose stops events from reaching a grid that is being torn
        // down.
        subs.unsubscribe();
        super.dispose();
    }

    private void handleDmlRemoved(Event event) {
        Utils.syncExec(() -> refreshInput());
    }

    private void handleDmlUpdated(Event event) {
        // The status is refreshed from the service on the calling thread before the row is
        // redrawn. The event data must be a DmlJob, or the cast fails.
        DmlJobsService.instance.refreshStatus((DmlJob) event.getData());
        // Only this job's row is redrawn; the input list is not reloaded.
        Utils.syncExec(() -> grid.refresh(event.getData()));
    }

    private void handleDmlAdded(Event event) {
        // A new job adds a row, so the whole input is reloaded instead of one row being redrawn.
        DmlJobsService.instance.refreshStatus((DmlJob) event.getData());
        Utils.syncExec(() -> refreshInput());
    }

    private void createGrid(Composite parent) {
        DatatableOptions<DmlJob> options = new DatatableOptions<DmlJob>();
        // The table id is the class's canonical name, so every instance of this widget shares the
        // same id.
        options.setTableId(this.getClass().getCanonicalName());
        options.setShowFilter(false);
        options.setStatusConsumer((val) -> tb.setStatus(val));
        options.setMenuHandler(this::addMenuItems);
        options.setRecordsPlural("DML Jobs");
        options.addNumberColumn("DML Job#", 75, (item) -> item.getDmlNum());
        options.addTextColumn("Connection", 200, (item) -> item.getConnection())
            .setFgColorProvider((item) -> ConnectionService.INSTANCE.getConnectionColor(item.getConnection()));
        options.addTextColumn("Type", 75, (item) -> item.getType().getLabel());
        // The text is from getDmlStatus, which merges error counts into finished states; the icon
        // is keyed on the raw status.
        options.addTextColumn("Status", 100, this::getDmlStatus, (item) -> ImageProvider.getImage(item.getStatus()));
        options.addNumberColumn("Total", 100, (item) -> item.getTotal());
        options.addNumberColumn("Processed", 100, (item) -> item.getProcessed());
        options.addNumberColumn("Success", 100, (item) -> item.getSuccess());
        options.addNumberColumn("Errors", 100, (item) -> item.getErrors());
        options.addTextColumn("Message", 150, (item) -> item.getMessage());
        options.addTextColumn("Statement", 600, (item) -> item.getSql());
        options.addDateTimeColumn("Submitted At", 180, (item) -> item.getSubmittedAt());
        options.addDateTimeColumn("Started At", 180, (item) -> item.getStartedAt());
        options.addDateTimeColumn("Completed At", 180, (item) -> item.getCompletedAt());
        options.addTextColumn("Renrotix DML Id", 100, (item) -> item.getDataloadId());

        grid = new Datatable<>(parent, options);
        grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    }

    /**
     * Both completed and success become "Completed", or "Completed with Errors" when the error
     * count is non-null and non-zero. For example, errors=3 gives "Completed with Errors", while
     * null or 0 gives "Completed". Every other status shows its own label.
     */
    private String getDmlStatus(DmlJob dml) {
        String status = null;
        switch (dml.getStatus()) {
        case completed:
        case success:
            Integer errors = dml.getErrors();
            status = errors != null && errors != 0 ? "Completed with Errors" : "Completed";
            break;
        default:
            status = dml.getStatus().getLabel();
            break;
        }
        return status;
    }

    /**
     * Items depend on the current selection: single-job items (Open, message, query, Cancel,
     * Re-execute) need exactly one row, Delete needs at least one, and Refresh is always present.
     */
    private void addMenuItems(RfeMenuManager mgr) {
        List<DmlJob> selections = grid.getSelections();
        if (selections.size() == 1) {
            DmlJob dml = selections.get(0);
            mgr.addMenu("Open", (cmgr) -> {
                // The Status File entry appears only when the job has recorded status files.
                if (!dml.getStatusFiles().isEmpty())
                    cmgr.add("Status File", () -> DmlJobsService.instance.openStatusFiles(dml));
                cmgr.add("RUN Config File", () -> Utils.openFileInternally(dml.getDataloadRunFile()));
                cmgr.add("RUN Folder", () -> DmlJobsService.instance.openRunFolder(dml));
            });
        }
        if (selections.size() == 1) {
            DmlJob dml = selections.get(0);
            if (Dtils.isNotBlank(dml.getMessage())) {
                mgr.add(Utils.newAction("View Message", () -> Utils.showError("DML Error", dml.getMessage())));
            }
            mgr.add(Utils.newAction("View DML Query", () -> Utils.showInfo("DML Statement", dml.getSql())));
            mgr.add(Utils.newAction("Copy DML Query", () -> Utils.copyToClipboard(dml.getSql())));
            mgr.add(new Separator());
            // Cancel is offered only while the job's status is not finished.
            if (!dml.getStatus().isFinished())
                mgr.add(Utils.newAction("Cancel", () -> DmlJobsService.instance.cancelExecution(dml)));
        }
        if (!selections.isEmpty())
            mgr.add(Utils.newAction("Delete", () -> DmlJobsService.instance.delete(selections)));
        mgr.add(new Separator());
        mgr.add(Utils.newAction("Refresh", this::refreshInput));
        /// Re-execute
        if (selections.size() == 1) {
            DmlJob dml = selections.get(0);
            mgr.add(new Separator());
            mgr.add("Re-execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> DmlJobsService.instance.reExecute(dml, dml.getConnection()));
            // The submenu reuses the toolbar's builder, which checks the selection again.
            mgr.addMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", this::addExecuteOtherMenuItem);
        }
    }

    private void refreshInput() {
        // Replaces the whole table input with the service's current job list.
        grid.setInput(DmlJobsService.instance.getDmls());
    }

    public Object stop() {
        // Returns null and changes nothing.
        return null;
    }

    /**
     * The empty override lifts SWT's check that would otherwise reject subclassing of the widget.
     */
    @Override
    protected void checkSubclass() {
    }

}
