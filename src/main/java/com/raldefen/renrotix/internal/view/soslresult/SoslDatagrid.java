/*
 * Shows the outcome of a SOSL search run by a background job. It shows an executing indicator
 * first, then a no-records message, a single record grid, or one closable tab per matched object,
 * or an error panel if the search fails. setNewInput stores the connection and query in the shared
 * SoslQueryState and calls execute. execute clears the previous view and schedules a SoslQueryJob,
 * which hands back either the result state or the exception to handleOnSuccess or handleOnError
 * through Utils.syncExec. The executing flag and executionError back the action methods, and the
 * callback is told to refresh them at each state change.
 */
package com.raldefen.renrotix.internal.view.soslresult;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RestError;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.restclient.HttpException;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.DefaultSoqlDatagridActionsCallback;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDataGridOptions;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridActionsCallback;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlQueryError;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;

public class SoslDatagrid extends Composite implements SoslDatagridActions, ConnectionProvider {
    /**
     * Error panel created by handleOnError and disposed by disposeViewControls before the next
     * view is built.
     */
    private SoqlQueryError queryError;
    private LongText textNoRecords;
    private CTabFolder tabFolder;
    /**
     * Tab per matched object, keyed by the object's name; cleared together with the tab folder.
     */
    private Map<String, CTabItem> tabItems = new HashMap<>();
    /**
     * Holds the connection, the SOSL text and the results; set to null by dispose, after which
     * getConnection returns null.
     */
    private SoslQueryState queryState;
    /**
     * Reset to null when an execution starts and filled by handleOnError; a non-blank value makes
     * isExecutionError true and enables viewError.
     */
    private String executionError;
    private SoqlDatagridActionsCallback callback;
    /**
     * True from execute until either result handler runs.
     */
    private boolean executing;
    private ExecutingWidget executingWidget;
    /**
     * When false, only the first result set is shown, in a plain grid without tabs.
     */
    private boolean showTabs;

    public SoslDatagrid(Composite parent, SoqlDatagridActionsCallback callback, boolean showTabs) {
        super(parent, SWT.NONE);
        this.showTabs = showTabs;
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        // A null callback is replaced by the default one, so the later callback calls need no null
        // checks.
        this.callback = Dtils.firstNotNull(callback, new DefaultSoqlDatagridActionsCallback());

        queryState = new SoslQueryState();
    }

    /**
     * conn must be non-null because its name goes into the tooltip; the query starts at once, and
     * refresh reuses this path with the stored input.
     */
    public void setNewInput(Connection conn, String sosl) {
        queryState.setNewInput(conn, sosl);
        callback.setDatagridTooltip("Connection: " + conn.getName() + ", Sosl: " + sosl);
        execute();
    }

    private void execute() {
        // The flag is set and the old error is cleared before refreshActionsState, so the actions
        // show a running query without a stale error.
        executing = true;
        executionError = null;

        disposeViewControls();

        executingWidget = new ExecutingWidget(this, "Executing", null);
        // Lays out at once so the indicator appears while the job runs.
        layout(true);

        callback.refreshActionsState();
        callback.setStatus("Executing Sosl...");

        Utils.scheduleJob(new SoslQueryJob(queryState, this::handleOnSuccess, this::handleOnError));
    }

    /**
     * For example, with tabs on and three result sets, this builds three tabs, selects the first,
     * and sets the status to "Matched 3 Objects"; with no result sets it shows the no-records text
     * and "No Records".
     */
    public void handleOnSuccess(SoslQueryState queryState) {
        executing = false;

        callback.refreshActionsState();

        showRecordsStatus();

        // Removes the executing indicator before the result controls are added.
        disposeViewControls();

        if (queryState.getResults().isEmpty()) {
            createNoRecordsControl();
        } else {
            if (!showTabs) {
                createGrid(this, queryState, queryState.getResults().get(0));
            } else {
                tabFolder = new CTabFolder(this, SWT.BORDER);
                // In SWT this shows the most recently used tabs when not all of them fit.
                tabFolder.setMRUVisible(true);
                tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

                queryState.getResults().forEach(records -> {
                    CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
                    tabItem.setShowClose(true);
                    SoqlDatagrid soqlDatagrid = createGrid(tabFolder, queryState, records);

                    tabItem.setControl(soqlDatagrid);
                    if (records.isCustomObject()) {
                        tabItem.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/object_custom.png"));
                    } else {
                        tabItem.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/object_standard.png"));
                    }
                    // The label reads, for example, "Account (12 Rows)".
                    tabItem.setText(records.getSobject().getName() + " (" + records.getRecords().size() + " Rows)");
                    tabItems.put(records.getSobject().getName(), tabItem);
                });

                // Selecting the first tab makes a grid visible right away instead of an empty
                // folder.
                if (tabFolder.getItems().length > 0) {
                    tabFolder.setSelection(tabFolder.getItems()[0]);
                }
                tabFolder.layout();
            }
        }
        layout();
    }

    private SoqlDatagrid createGrid(Composite parent, SoslQueryState queryState, SfdcRecordSet records) {
        // Each result grid gets a toolbar and the form view turned off.
        SoqlDatagrid soqlDatagrid = new SoqlDatagrid(parent, new SoqlDataGridOptions().setShowToolbar(true).setFormView(false));
        soqlDatagrid.setNewInput(queryState.getConnection(), "", records);
        soqlDatagrid.redraw();
        return soqlDatagrid;
    }

    /**
     * A null state, which is the case after dispose, clears the status; otherwise the status
     * counts matched objects, not rows.
     */
    private void showRecordsStatus() {
        if (queryState == null) {
            callback.setStatus("");
        } else {
            if (queryState.getResults().isEmpty()) {
                callback.setStatus("No Records");
            } else {
                callback.setStatus("Matched " + queryState.getResults().size() + " Objects");
            }
        }
    }

    /**
     * Shown in place of grids when the search matched nothing, filling all remaining space.
     */
    private void createNoRecordsControl() {
        textNoRecords = new LongText(this, false, true, false);
        textNoRecords.setBackground(UIResources.getColorWidgetBg());
        textNoRecords.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        textNoRecords.setText("\nQuery returned no records");
    }

    /**
     * The message shown is the exception message by default. For an HttpException the response
     * body replaces it, and a body containing "errorCode" is parsed as a JSON list of RestError,
     * keeping only the trimmed message of the first entry. For example, a body of
     * [{"errorCode":"X","message":" bad "}] gives "bad".
     */
    private void handleOnError(Exception e) {
        executing = false;
        callback.setStatusError("Execution Error");
        executionError = e.getMessage();
        if (e instanceof HttpException) {
            executionError = ((HttpException) e).getBody();
            if (executionError.contains("errorCode")) {
                List<RestError> errors = JsonMapper.INSTANCE.toList(executionError, RestError.class);
                executionError = errors.get(0).getMessage().trim();
            }
        }

        callback.refreshActionsState();

        disposeViewControls();

        // The SOSL text is passed for both query arguments of the error panel.
        queryError = new SoqlQueryError(this, queryState.getConnection(), queryState.getSosl(), queryState.getSosl(), executionError);
        queryError.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        layout(true);
    }

    /**
     * Clears the indicator, the tabs, the error panel and the no-records text; null controls are
     * skipped, and the tab folder is handled only while it is still undisposed.
     */
    private void disposeViewControls() {
        Utils.dispose(executingWidget);

        if (tabFolder != null && !tabFolder.isDisposed()) {
            tabItems.clear();
            for (CTabItem control : tabFolder.getItems()) {
                // Errors are ignored per tab, so one failing dispose does not stop the remaining
                // tabs or the folder.
                Dtils.runIgnoreError(() -> control.dispose());
            }
            tabFolder.dispose();
        }
        if (queryError != null) {
            queryError.dispose();
        }

        if (textNoRecords != null) {
            textNoRecords.dispose();
        }
    }

    @Override
    public boolean isExecuting() {
        return executing;
    }

    @Override
    public void refresh() {
        setNewInput(queryState.getConnection(), queryState.getSosl());
    }

    @Override
    public void viewCode() {
        if (Dtils.isNotBlank(queryState.getSosl())) {
            Utils.showLongText("Sosl", queryState.getSosl());
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void viewError() {
        if (Dtils.isNotBlank(executionError)) {
            Utils.showLongText("Execution Error", executionError);
        }
    }

    @Override
    public boolean isExecutionError() {
        return Dtils.isNotBlank(executionError);
    }

    @Override
    public boolean isValidInputSet() {
        if (queryState.getConnection() != null && Dtils.isNotBlank(queryState.getSosl())) {
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        if (queryState != null && queryState.getResults() != null) {
            queryState.getResults().clear();
        }
        queryState = null;
        disposeViewControls();
        super.dispose();
    }

    @Override
    public Connection getConnection() {
        return queryState != null ? queryState.getConnection() : null;
    }
}
