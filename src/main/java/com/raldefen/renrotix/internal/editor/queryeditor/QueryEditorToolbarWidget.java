/*
 * Top bar of the query editor: a connection picker, then a toolbar whose buttons and menu items
 * call back into the QueryEditor. Which entries appear depends on license checks made while the
 * constructor runs. The constructor ends by choosing a connection through initConnections.
 * Connection changes go to the consumer given to setConnectionChangeCallback, and setError and
 * setInfo write to the status area added at the end of the toolbar.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QueryEditorToolbarWidget extends Composite {
    private ComboConns connectionPicker;
    private RfeToolBar toolBar;

    public QueryEditorToolbarWidget(Composite parent, QueryEditor editor) {
        super(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 2;
        gridLayout.marginHeight = 2;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        // The picker has a fixed 300-pixel width and takes no extra horizontal space.
        connectionPicker = new ComboConns(this);
        {
            GridData gd_connectionWidget = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_connectionWidget.widthHint = 300;
            connectionPicker.setLayoutData(gd_connectionWidget);
        }

        toolBar = new RfeToolBar(this);
        // Clicking the button itself runs executeQuery; the dropdown offers the other ways to run
        // the editor's text.
        toolBar.addMenu("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> editor.executeQuery(), mgr -> {
            mgr.add("Execute via Tooling Api", () -> editor.executeToolingApi());
            // License tiers are checked once while the toolbar is built, so items added or left
            // out here stay that way for this widget's life.
            if (LicenseLimits.instance.isEnterprise())
                mgr.add("Execute via Bulk Api", () -> editor.executeBulkApi());
            mgr.add("Execute Direct", () -> editor.executeDirect());
            if (LicenseLimits.instance.isProPlus()) {
                mgr.add("Execute with Split Ranges", () -> editor.executeSplitRanges());
            }
            if (LicenseLimits.instance.isPaid()) {
                mgr.add("Execute as Async Soql", () -> editor.executeAsyncSoql());
            }
            mgr.separator();
            mgr.add("Explain Soql", () -> editor.executeSoqlExplain());
            if (LicenseLimits.instance.isEnterprise()) {
                mgr.add("View Records matched by DML", () -> editor.executeDmlSoql());
                mgr.add("View Soql used by DML", () -> editor.viewDmlSoql());
            }
        });
        if (LicenseLimits.instance.isPaid()) {
            toolBar.addMenu("Options", "icons2/gearPlain.png", mgr -> {
                // All three checks share this one options object. Each toggle updates its own
                // setting on it and saves the whole object, so the other two settings keep their
                // current values.
                ScriptExecutionOptions options = Preferences.getScriptExecutionOptions();
                mgr.addCheck("Disable Variables Substitution", options.isSkipVariables(),
                        checked -> Preferences.setScriptExecutionOptions(options.setSkipVariables(checked)));
                mgr.addCheck("Force Use Tooling Api", options.isUseToolingApi(),
                        checked -> Preferences.setScriptExecutionOptions(options.setUseToolingApi(checked)));
                mgr.addCheck("Include Deleted Records", options.isIncludeDeletedRecords(),
                        checked -> Preferences.setScriptExecutionOptions(options.setIncludeDeletedRecords(checked)));
            });
        }
        toolBar.separator();
        if (LicenseLimits.instance.isPaid()) {
            toolBar.button("icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png", "Variables",
                    "Show Variables View", () -> {
                        ActionsManager.instance.toggleVariablesView();
                    });
        }
        toolBar.button("icons2/showCode.png;icons2/showCode_dark.png", "Build Soql",
                "Opens dialog which allows you to build soql query", () -> {
                    editor.buildNewQuery();
                });
        if (LicenseLimits.instance.isPaid()) {
            toolBar.separator();
            toolBar.button("icons2/profile.png;icons2/profile_dark.png", "History", "Opens the Soql History dialog",
                    () -> {
                        editor.openExecutionHistory();
                    });
        }
        toolBar.separator();
        // Runs the standard workbench save command, which acts on the active editor.
        toolBar.buttonSave(() -> {
            Utils.executeCommand("org.eclipse.ui.file.save");
        });
        toolBar.separator();
        toolBar.addStatus();

        initDialog();
    }

    public Connection getSelectedConnection() {
        return connectionPicker.getConnection();
    }

    private void initDialog() {
        initConnections();
    }

    public void initConnections() {
        // Keeps the current choice when there is one and otherwise falls back to the first
        // connection. With no connections, nothing changes.
        Connection selectedConnection = getSelectedConnection();
        List<Connection> connections = ConnectionService.INSTANCE.getConnections();
        if (connections.size() > 0) {
            selectConnection(selectedConnection == null ? connections.get(0) : selectedConnection);
        }
    }

    public void selectConnection(Connection connection) {
        this.connectionPicker.setConnection(connection);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Goes to the toolbar's status area in its error form, while setInfo below uses the plain
     * form.
     */
    public void setError(String msg) {
        toolBar.setStatusError(msg);
    }

    public void setInfo(String msg) {
        toolBar.setStatus(msg);
    }

    /**
     * The callback is attached after the constructor has already made the initial selection. The
     * method returns this so the call can be chained after construction.
     */
    public QueryEditorToolbarWidget setConnectionChangeCallback(Consumer<Connection> connectionChangeCallback) {
        connectionPicker.setConnectionChangeCallback(connectionChangeCallback);
        return this;
    }
}
