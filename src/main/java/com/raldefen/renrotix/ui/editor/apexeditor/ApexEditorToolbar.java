/*
 * Toolbar strip above the Apex editor text: a connection combo followed by tool items whose
 * actions call back into the owning ApexEditor. Which items appear depends on the license tier
 * read during construction: Options, Variables and History need a paid license, and the Apex
 * Looper entry needs ProPlus. Debug log levels are held in a field seeded from preferences,
 * written back when changed, and read by the editor for each run. The combo gets a default
 * selection as the last step of construction.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class ApexEditorToolbar extends Composite {

	private ComboConns connectionWidget;
	private ToolItem openDebugLog;
	/**
	 * Seeded from preferences; a confirmed Log Levels dialog replaces it and stores it back, and
	 * getLogLevels hands it to each execution.
	 */
	private DebugLogLevels logLevels = Preferences.getDefaultDebugLogLevels();
	private RfeToolBar tb;

	public ApexEditorToolbar(final Composite parent, final ApexEditor editor) {

		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		connectionWidget = new ComboConns(this);
		GridData gd_connectionWidget = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gd_connectionWidget.widthHint = 300;
		connectionWidget.setLayoutData(gd_connectionWidget);

		tb = new RfeToolBar(this);

		// Execute runs executeApex; its menu builder adds Apex Looper only under a ProPlus
		// license.
		tb.addMenu("Execute", "icons2/Execute.png;icons2/Execute_dark.png", editor::executeApex, mgr -> {
			if (LicenseLimits.instance.isProPlus()) {
				mgr.add("Apex Looper", null, editor::executeLooper);
			}
		});

		if (LicenseLimits.instance.isPaid()) {
			// Options has no click action of its own; the check item shows the stored option read
			// when this builder runs, and toggling it writes the updated options back to
			// preferences.
			tb.addMenu("Options", "icons2/gearPlain.png", null, mgr -> {

				ApexEditorOptions options = Preferences.getApexOptions();
				mgr.addCheck("Disable Variables Substitution", options.isSkipVariables(),
						checked -> Preferences.setApexOptions(options.setSkipVariables(checked)));

				mgr.separator();

				// Preferences
				mgr.add("Preferences", () -> Utils.openPreferencesPage(
						"com.raldefen.ui.preferences.ApexExecutionPreferencePage"));
			});
			tb.separator();
			tb.button("icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png",
					"Variables", "Show Variables View", //
					() -> ActionsManager.instance.toggleVariablesView());
		}

		// Log Levels is shown for every license tier.
		tb.button("log_levels.gif", "Log Levels", "Sets the log levels to be used for script execution", this::selectLogLevels);

		if (LicenseLimits.instance.isPaid()) {
			tb.separator();
			tb.button("icons2/profile.png;icons2/profile_dark.png", "History",
					"Opens the Apex History dialog", editor::openExecutionHistory);
		}

		tb.separator();
		// Save goes through the workbench save command, which acts on the active editor.
		tb.buttonSave(() -> Utils.executeCommand("org.eclipse.ui.file.save"));

		tb.separator();
		tb.addStatus();

		// Runs after the combo exists so a default connection can be selected.
		initDialog();
	}

	/**
	 * Only an OK result changes the levels; cancelling keeps the current ones and leaves
	 * preferences untouched.
	 */
	protected void selectLogLevels() {
		DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getMainShell(), logLevels);
		if (Utils.isOk(dialog.open())) {
			logLevels = dialog.getLogLevels();
			Preferences.setDefaultDebugLogLevels(logLevels);
		}
	}

	public Connection getSelectedConnection() {
		return connectionWidget.getConnection();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	private void initDialog() {
		initConnections();
	}

	/**
	 * Keeps the current selection if there is one, otherwise picks the first known connection;
	 * with an empty connection list the combo is left unchanged.
	 */
	public void initConnections() {
		Connection selectedConnection = getSelectedConnection();
		List<Connection> connections = ConnectionService.INSTANCE.getConnections();
		if (connections.size() > 0) {
			selectConnection(selectedConnection == null ? connections.get(0) : selectedConnection);
		}
	}

	public void selectConnection(Connection connection) {
		connectionWidget.setConnection(connection);
	}

	public boolean isCancelRequested() {
		return false;
	}

	public void enableOpenDebugLog() {
	}

	public void disableOpenDebugLog() {
	}

	public void setStatus(String message) {
		tb.setStatus(message);
	}

	public void setError(String message) {
		tb.setStatusError(message);
	}

	public void executionCompleted() {
	}

	public void execute() {
	}

	/**
	 * Registers the consumer on the combo; the editor uses it to recolor its connection container.
	 */
	public void setConnectionChangeCallback(Consumer<Connection> consumer) {
		connectionWidget.setConnectionChangeCallback(consumer);
	}

	public DebugLogLevels getLogLevels() {
		return logLevels;
	}

	public Connection getConnection() {
		return connectionWidget.getConnection();
	}
}
