/*
 * Hosts a text editor for Apex source that runs the selected text, or the whole text when nothing
 * is selected, against the connection chosen in its toolbar. init turns every accepted editor
 * input into an ApexEditorInput and records the backing file, and createPartControl places the
 * inherited text editor under a toolbar inside a connection-colored container. executeApex checks
 * that no run is in flight, that a connection is selected and that there is text, optionally
 * substitutes variables, records history and schedules an ApexExecutorJob. The job calls back
 * handleOnSuccess or handleOnError, and each clears the executor field so the next run can start.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.FileProvider;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.renrotix.internal.apexlooper.ApexLooperInput;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexContext;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.variables.VariablesService;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.executionhistory.ExecutionHistoryView;
import com.github.underscore.Tuple;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

public class ApexEditor extends ExtensionBasedTextEditor implements ConnectionProvider, FileProvider {

	/**
	 * Set by setFocus; getLatestApexEditor drops it once that editor no longer has a source
	 * viewer, so callers get null instead of a stale editor.
	 */
	private static ApexEditor latestApexEditor = null;

	public static final String ID = "com.raldefen.ui.editor.apexeditor.ApexEditor";

	/**
	 * Debug log of the last successful run, replaced on each success.
	 */
	private DebugLog latestDebugLog = null;

	private ExecutionHistoryService historyService = ExecutionHistoryService.INSTANCE;

	private ApexEditorInput input;
	private ApexEditorToolbar toolbar;
	/**
	 * Tri-state override for isDirty: null defers to the text editor's own dirty state, while any
	 * non-null value reports dirty once and is then cleared.
	 */
	private Boolean dirty = null;
	/**
	 * Non-null while a run is scheduled or executing; executeApex refuses to start another run
	 * until one of the callbacks resets it to null.
	 */
	private ApexExecutorJob executor = null;

	private StopWatch stopWatch = new StopWatch();

	private ConnectionColorComposite connContainer;

	/**
	 * Local file behind the editor input, resolved in init and returned by getFile.
	 */
	private File file;

	public ApexEditor() {
		LoggerService.INSTANCE.trackPage(ApexEditor.class);
	}

	/**
	 * Reached through the job's error consumer. The executor is cleared and the toolbar told the
	 * run is over before the cancel check, so a user cancel still frees the editor for a new run
	 * while showing nothing else. Other failures go to the toolbar status and to the response
	 * display; a context without a response gives a null apex and a time of -1.
	 */
	private void handleOnError(ExecuteApexContext ctx, Throwable t) {
		executor = null;
		toolbar.executionCompleted();

		if (t instanceof UserCanceledException) {
			return;
		}

		t.printStackTrace();
		toolbar.setStatus("");
		toolbar.setError(t.getMessage());

		// The exception message is passed along with t.toString() as its alternative, which covers
		// exceptions created without a message.
		ExecutionUtils.showApexResponse(ctx.getConnection(), //
				ctx.getResponse() == null?null: ctx.getResponse().getApex(), //
				Dtils.firstNotBlank(t.getMessage(), t.toString()), //
				null, //
				null, //
				ctx.getResponse() == null? -1: ctx.getResponse().getTimeTaken());
	}

	/**
	 * Reached through the job's success consumer with a context holding the connection and
	 * response; the executor is cleared before the debug log is kept and ExecutionUtils displays
	 * the result.
	 */
	protected void handleOnSuccess(ExecuteApexContext ctx) {

		executor = null;
		toolbar.executionCompleted();
		toolbar.setStatus("Execution completed");
		latestDebugLog = ctx.getResponse().getDebugLog();

		ExecutionUtils.handleOnSuccess(ctx);
	}

	/**
	 * Ends with this.input as an ApexEditorInput in every accepted case: an ApexEditorInput is
	 * kept with its own connection, while file-store and workspace file inputs are wrapped with a
	 * null connection, which the ApexEditorInput constructor replaces with the current connection.
	 * Any other input type throws SystemException before super.init runs.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {

		if (input instanceof ApexEditorInput) {
			this.input = (ApexEditorInput) input;
			// ApexEditorInput extends FileStoreEditorInput, so the same file lookup applies.
			file = Utils.getFile((FileStoreEditorInput) input);
		} else if (input instanceof FileStoreEditorInput) {
			this.input = new ApexEditorInput(null, Utils.uriToFileStore(((FileStoreEditorInput) input).getURI()));
			file = Utils.getFile((FileStoreEditorInput) input);
		} else if (input instanceof FileEditorInput) {
			this.input = new ApexEditorInput(null, Utils.uriToFileStore((((FileEditorInput) input).getURI())));
			file = Utils.getFile((FileEditorInput) input);
		} else {
			throw new SystemException("Unrecognized input format " + input.getClass().getName());
		}
		RecentFilesService.INSTANCE.addToRecentFiles(Utils.uriToFile(this.input.getURI()));
		// The wrapped input, not the original one, is handed to the platform, so later code sees
		// the ApexEditorInput with its connection.
		super.init(site, this.input);
	}

	/**
	 * Nests parent, connection-color container, vertical sash and a composite holding the toolbar
	 * above the inherited text editor. The toolbar is built before the editor text so the input's
	 * connection can be selected and pushed to the color container, and the callback keeps that
	 * color in step with later combo changes.
	 */
	@Override
	public void createPartControl(Composite parent) {
		GridLayout gl_comSoql = new GridLayout(1, false);
		gl_comSoql.marginWidth = 0;
		gl_comSoql.marginHeight = 0;
		gl_comSoql.verticalSpacing = 0;
		parent.setLayout(gl_comSoql);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		connContainer = new ConnectionColorComposite(parent, null);

		SashForm sashForm = new RfeSash(connContainer, SWT.VERTICAL | SWT.SMOOTH);
		sashForm.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		sashForm.setSashWidth(1);

		Composite comApex = new RfeComposite(sashForm, SWT.NONE);

		gl_comSoql = new GridLayout(1, false);
		gl_comSoql.marginWidth = 0;
		gl_comSoql.marginHeight = 0;
		gl_comSoql.verticalSpacing = 0;
		comApex.setLayout(gl_comSoql);
		comApex.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		toolbar = new ApexEditorToolbar(comApex, this);
		toolbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		toolbar.setConnectionChangeCallback(conn -> connContainer.setConnection(conn));

		// Only an input carrying a connection overrides the toolbar's default, which
		// initConnections set to the first known connection.
		if (input.getConnection() != null) {
			toolbar.selectConnection(input.getConnection());
		}
		connContainer.setConnection(toolbar.getSelectedConnection());

		Composite comEditor = new RfeComposite(comApex, SWT.NONE);
		comEditor.setLayout(new FillLayout());
		comEditor.setLayoutData(Utils.newGridDataFilling());
		super.createPartControl(comEditor);

		// The sash has a single child, and SWT expects one weight per child, so this array gives
		// it the full height.
		sashForm.setWeights(new int[] { 1 });
	}

	@Override
	public String getTitleToolTip() {
		return input.getToolTipText();
	}

	/**
	 * Returns true only when a job was scheduled; each false return shows a toolbar error first.
	 * Variable substitution runs only when it is not disabled in preferences and the license is
	 * paid.
	 */
	public boolean executeApex() {
		if (executor != null) {
			toolbar.setError(
					"There is already a apex being executed. Please cancel that or wait for it to complete before executing another one.");
			return false;
		}

		Connection connection = toolbar.getSelectedConnection();
		if (connection == null) {
			toolbar.setError(
					"Please select a connection to execute the apex. If there are no connections listed, "
							+ "try adding a new connection using 'Manage Connection' option.");
			return false;
		}

		// Ensure connection is logged in
		connection.ensureConnected();

		// A non-empty selection wins over the full buffer; see getExecuteText.
		String apex = getExecuteText();
		if (StringUtils.isEmpty(apex)) {
			toolbar.setError("Please enter apex to execute and try again.");
			setFocusToText();
			return false;
		}

		String processedApex = apex;

		ApexEditorOptions options = Preferences.getApexOptions();
		if (!options.isSkipVariables() && LicenseLimits.instance.isPaid()) {
			// The tuple holds the substituted text and the names that could not be resolved; with,
			// say, two unresolved names a BusinessException listing both as CSV is thrown and
			// nothing is scheduled.
			Tuple<String, List<String>> resp = VariablesService.instance.processVars(connection, apex);
			if (!resp.snd().isEmpty()) {
				throw new BusinessException("Variables [" + Dtils.toCsv(resp.snd())
						+ "] not defined. " + "Please add them in the Variables view and try again.");
			}
			processedApex = resp.fst();
		}

		// History keeps both the text as typed and the text actually sent after substitution.
		historyService.add(toolbar.getSelectedConnection().getName(), apex, processedApex);
		toolbar.setStatus("Executing Apex...");
		executor = new ApexExecutorJob(connection, this::handleOnSuccess, this::handleOnError, processedApex, toolbar.getLogLevels());
		stopWatch.reset();

		// Scheduling through the site's progress service links the job's busy state to this editor
		// part.
		getSchedulingService().schedule(executor);

		return true;
	}

	/**
	 * Shared by executeApex and executeLooper so both act on the same text: the selection when
	 * non-empty, else the whole document.
	 */
	private String getExecuteText() {
		String apex = getSelectedText();
		if (StringUtils.isEmpty(apex)) {
			apex = getText();
		}
		return apex;
	}

	public void refreshConnectionsCombo() {
		toolbar.initConnections();
	}

	public ApexEditorInput getInput() {
		return input;
	}

	public String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}

	public String getText() {
		return getSourceViewer().getTextWidget().getText();
	}

	public static ApexEditor getLatestApexEditor() {
		if (latestApexEditor != null && latestApexEditor.getSourceViewer() == null) {
			latestApexEditor = null;
		}
		return latestApexEditor;
	}

	@Override
	public void setFocus() {
		// Makes this the editor returned by getLatestApexEditor.
		latestApexEditor = this;
		super.setFocus();
	}

	public void setFocusToText() {
		getSourceViewer().getTextWidget().setFocus();
	}

	private StyledText getTextWidget() {
		return getSourceViewer().getTextWidget();
	}

	public boolean isDirty() {
		if (dirty == null) {
			return super.isDirty();
		}
		dirty = null;
		return true;
	}

	/**
	 * Firing PROP_DIRTY makes the workbench ask isDirty again after the text is inserted.
	 */
	public void insertApex(String apex) {
		Utils.insertAndHighlightText(getTextWidget(), apex);
		firePropertyChange(PROP_DIRTY);
	}

	public IWorkbenchSiteProgressService getSchedulingService() {
		return getSite().getService(IWorkbenchSiteProgressService.class);
	}

	@Override
	public void showBusy(boolean busy) {
		super.showBusy(busy);

	}

	@Override
	public void close(final boolean save) {
		super.close(save);
	}

	/**
	 * Always returns true, including when nothing was running.
	 */
	public boolean cancelExecuteApex() {
		if (executor != null) {
			executor.cancel();
		}
		return true;
	}

	public void openDebugLog() {
	}

	public void execute() {
		toolbar.execute();
	}

	/**
	 * Opens the history view by command, then narrows it to Apex entries.
	 */
	public void openExecutionHistory() {
		Utils.executeCommand("com.raldefen.renrotix.ui.command.ShowExecutionHistory", null);
		ExecutionHistoryView.setExecutionHistoryFilter("Apex");
	}

	public Connection getConnection() {
		return toolbar.getSelectedConnection();
	}

	/**
	 * Records file-store inputs in recent files each time the input is set.
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		if (input instanceof FileStoreEditorInput) {
			RecentFilesService.INSTANCE.addToRecentFiles(Utils.uriToFile(((FileStoreEditorInput) input).getURI()));
		}
	}

	/**
	 * Adds Execute, and under a ProPlus license an Execute Other submenu with Apex Looper, ahead
	 * of the inherited text editor entries.
	 */
	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		menu.add(Utils.newAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> executeApex()));

		if (LicenseLimits.instance.isProPlus()) {
			RfeMenuManager other = new RfeMenuManager("Execute Other", "icons2/Execute.png;icons2/Execute_dark.png");
			other.add(Utils.newAction("Apex Looper", () -> executeLooper()));

			menu.add(other.getMenuManager());
		}

		super.editorContextMenuAboutToShow(menu);
	}

	/**
	 * Opens the Apex Looper widget with the toolbar's connection and the same text executeApex
	 * would run.
	 */
	public void executeLooper() {
		ActionsManager.instance.openWidget(new ApexLooperInput(toolbar.getConnection(), getExecuteText()));
	}

	@Override
	public File getFile() {
		return file;
	}

}
