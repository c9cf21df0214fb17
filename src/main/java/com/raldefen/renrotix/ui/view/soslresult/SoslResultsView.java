/*
 * Shows the results of a Sosl query for one connection. Running, refreshing, stopping, viewing the
 * code and showing errors are all handed to a SoslDatagrid, which reports back through the
 * callback methods here to update the toolbar actions, the status item and the title tooltip.
 * Callers check isReusable to decide whether this view can take the next query from an editor,
 * then pass the query in with setNewInput. createPartControl must run first, because most other
 * methods use the grid, container and actions it builds.
 */
package com.raldefen.renrotix.ui.view.soslresult;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridActionsCallback;
import com.raldefen.renrotix.internal.view.soqlresult.StatusContributionItem;
import com.raldefen.renrotix.internal.view.soslresult.SoslDatagrid;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

public class SoslResultsView extends RfeViewPart implements SoqlDatagridActionsCallback, ConnectionProvider {

	public static final String ID = "com.raldefen.renrotix.ui.view.soslresult.SoslResultsView"; //$NON-NLS-1$

	/**
	 * Shared by every instance. incrementAndGet gives each caller a distinct value, even across
	 * threads, and the first value is 1.
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();

	/**
	 * Set by setNewInput from the editor that sent the query, and compared ignoring case in
	 * isReusable.
	 */
	private String editorId;

	/*********************************************************
	 * 
	 * Actions
	 * 
	 *********************************************************/
	private Action actionRefresh;

	private Action actionStop;

	private Action actionViewQuery;

	private Action actionPinView;

	private Action actionHelp;

	private Action actionError;

	/**
	 * Flipped by the pin action. While it is true, isReusable returns false, so this view keeps
	 * its current results.
	 */
	private boolean pinned;

	private Composite container;

	/*********************************************************
	 * 
	 * Status bar
	 * 
	 *********************************************************/
	private StatusContributionItem statusLineContributionItem;

	/*********************************************************
	 * 
	 * UI elements
	 * 
	 *********************************************************/
	private SoslDatagrid soslDatagrid;

	private ConnectionColorComposite connContainer;

	public SoslResultsView() {

	}

	@Override
	public void createPartControl(Composite parent) {

		GridLayout layoutParent = new GridLayout(1, false);
		layoutParent.marginWidth = 0;
		layoutParent.marginHeight = 0;
		layoutParent.verticalSpacing = 0;
		parent.setLayout(layoutParent);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The connection is passed in later, by setNewInput. The container and the grid are nested
		// inside this composite.
		connContainer = new ConnectionColorComposite(parent, null);

		container = new Composite(connContainer, SWT.NONE);
		{
			GridLayout layout = new GridLayout();
			layout.verticalSpacing = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.horizontalSpacing = 0;
			container.setLayout(layout);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}

		// Passing this as the callback lets the grid call refreshActionsState, setStatus and the
		// other callback methods when its state changes.
		soslDatagrid = new SoslDatagrid(container, this, true);
		soslDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The actions and the status item must exist before initializeToolBar adds them.
		createActions();
		initializeToolBar();
		initializeMenu();
	}

	/**
	 * Create the actions.
	 */
	private void createActions() {

		statusLineContributionItem = new StatusContributionItem();

		actionRefresh = new Action("Refresh", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/refresh.png")) {
			@Override
			public void run() {
				soslDatagrid.refresh();
			}
		};

		actionHelp = new Action("Sosl Syntax Help", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/linkto_help.gif")) {
			@Override
			public void run() {
				Utils.openUrl("https://developer.salesforce.com/docs/atlas.en-us.soql_sosl.meta/soql_sosl/sforce_api_calls_sosl_syntax.htm#sforce_api_calls_sosl_syntax");
			}
		};

		actionStop = new Action("Stop", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/launch_stop.gif")) {
			@Override
			public void run() {
				soslDatagrid.stop();
			}
		};

		actionViewQuery = new Action("View Soql", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/task_obj.gif")) {
			@Override
			public void run() {
				soslDatagrid.viewCode();
			}
		};

		actionPinView = new Action("Pin View", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/pin_view.gif")) {
			@Override
			public void run() {
				pinned = !pinned;
			}
		};
		// pinned is still false here, so the pin button starts unchecked.
		actionPinView.setChecked(pinned);

		actionError = new Action("Error", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/error.gif")) {
			@Override
			public void run() {
				soslDatagrid.viewError();
			}
		};
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		// The toolbar shows items in the order they are added, so the status item comes first and
		// help comes last.
		toolbarManager.add(statusLineContributionItem);
		toolbarManager.add(actionRefresh);
		toolbarManager.add(actionStop);
		toolbarManager.add(actionError);
		toolbarManager.add(actionViewQuery);
		toolbarManager.add(actionPinView);
		toolbarManager.add(actionHelp);
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		LoggerService.INSTANCE.trackPage(this.getClass());
	}

	public boolean isReusable(String editorId) {
		// All three conditions must hold: the view is not pinned, no query is running, and the
		// editor id matches. A null argument becomes the text "null" through the StringBuilder, so
		// it matches only a stored id equal to that text, ignoring case.
		if (pinned == false && soslDatagrid.isExecuting() == false && new StringBuilder().append(editorId).toString().equalsIgnoreCase(this.editorId)) {
			return true;
		}
		return false;
	}

	public void setNewInput(Connection conn, String sosl, String editorInstanceId) {
		// The editor id is stored before the query starts, so a later isReusable call from the
		// same editor can match.
		this.editorId = editorInstanceId;
		connContainer.setConnection(conn);

		soslDatagrid.setNewInput(conn, sosl);
		container.layout();
		// conn must not be null, because its name goes into the part title.
		setPartName("Sosl Result - " + conn.getName());
	}

	/**
	 * Gives the counter value as text: "1" on the first call, "2" on the next, and so on.
	 */
	public static String getSecondaryId() {
		return new StringBuilder().append(secondaryId.incrementAndGet()).toString();
	}

	@Override
	public void refreshActionsState() {
		// Called by the grid. Error is enabled only after a failed run, and Stop only while a run
		// with valid input is in progress.
		actionError.setEnabled(soslDatagrid.isExecutionError());
		actionRefresh.setEnabled(soslDatagrid.isValidInputSet());
		actionStop.setEnabled(soslDatagrid.isExecuting() && soslDatagrid.isValidInputSet());
		actionRefresh.setEnabled(soslDatagrid.isValidInputSet());
	}

	@Override
	public void setDirty(boolean isDirty) {

	}

	@Override
	public void setDatagridTooltip(String text) {
		setTitleToolTip(text);
	}

	@Override
	public void setStatusError(String text) {
		this.statusLineContributionItem.setError(text);
	}

	@Override
	public void setStatus(String text) {
		this.statusLineContributionItem.setText(text);
	}

	@Override
	public void dispose() {
		// The grid is disposed before the part itself is disposed.
		soslDatagrid.dispose();
		super.dispose();
	}

	@Override
	public Connection getConnection() {
		// Returns null if it is called before createPartControl has built the grid.
		return soslDatagrid != null ? soslDatagrid.getConnection() : null;
	}
}
