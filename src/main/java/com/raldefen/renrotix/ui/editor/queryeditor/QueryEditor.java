/*
 * Text editor for query scripts that places a connection toolbar above the text area, inside a
 * container coloured by the selected connection. init turns any of three input types into a
 * QueryEditorInput plus a File, and createPartControl nests the toolbar and the inherited text
 * control. The execute variants build ScriptExecutionOptions from preferences, tagged with this
 * editor's instance id, and hand them to the shared ScriptExecutor. The executor receives the
 * selected text or the statement around the caret, together with a connection that has been
 * checked and connected. The context menu offers extra variants depending on license tier, and a
 * static field remembers the editor that most recently took focus.
 */
package com.raldefen.renrotix.ui.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.FileProvider;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.editor.queryeditor.QueryEditorInput;
import com.raldefen.renrotix.internal.editor.queryeditor.QueryEditorToolbarWidget;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.querybuilder.SoqlBuilderDialog;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlSplitRangesDialog;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.executionhistory.ExecutionHistoryView;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.EditorReference;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.FileEditorInput;

@SuppressWarnings("restriction")
public class QueryEditor extends ExtensionBasedTextEditor implements ConnectionProvider, FileProvider {
	public static final String ID = "com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor";

	/**
	 * Set in setFocus; getLatestSoqlEditor drops it once that editor's source viewer is gone.
	 */
	private static QueryEditor latestSoqlEditor;
	
	/**
	 * Generated once per editor and put into the options built by getScriptExecutionOptions and
	 * executeSplitRanges.
	 */
	private String editorInstanceId = Utils.randomUuid();

	private QueryEditorInput input;
	private QueryEditorToolbarWidget toolbar;
	private ConnectionColorComposite connContainer;
	private File file;

	private ScriptExecutor scriptExecutor = ScriptExecutor.instance;
	
	@Override
	public Connection getConnection() {
		// Reads the toolbar, which exists only after createPartControl has run.
		return toolbar.getSelectedConnection();
	}
	
	public QueryEditor() throws PartInitException {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {		
		if (input instanceof QueryEditorInput) {
			// A QueryEditorInput is kept as is and may carry a connection; plain file inputs are
			// wrapped in a new QueryEditorInput with no connection.
			this.input = (QueryEditorInput) input;
			this.file = Utils.getFile((FileStoreEditorInput) input);
		} else if (input instanceof FileStoreEditorInput) {
			this.input = new QueryEditorInput(null, Utils.uriToFileStore(((FileStoreEditorInput) input).getURI()));
			this.file = Utils.getFile((FileStoreEditorInput) input);
		} else if (input instanceof FileEditorInput) {
			this.input = new QueryEditorInput(null, Utils.uriToFileStore(((FileEditorInput) input).getURI()));
			this.file = Utils.getFile((FileEditorInput) input);
		} else {
			// Any other input type makes the editor fail to open.
			throw new SystemException("Unrecognized input format " + input.getClass().getName());
		}

		RecentFilesService.INSTANCE.addToRecentFiles(Utils.uriToFile(this.input.getURI()));
		
		// The base editor is given the normalized input, not the original one.
		super.init(site, this.input);
		setTitleImage(UIResources.getImage("icons2/sql.png"));
	}

	@Override
	public void createPartControl(Composite parent) {
		IEditorReference[] refs = Utils.getWorkbenchPage().getEditorReferences();
		if (refs.length > 0) {
			EditorReference ref = (EditorReference) refs[0];
			ref.getSite();
		}

		// Nesting is parent, then connection container, then sash, then comSoql, which holds the
		// toolbar above comEditor, where the text control is built.
		parent.setLayout(Utils.newGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		connContainer = new ConnectionColorComposite(parent, null);

		SashForm sashForm = new RfeSash(connContainer, SWT.VERTICAL | SWT.SMOOTH);
		sashForm.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		sashForm.setSashWidth(1);

		Composite comSoql = new RfeComposite(sashForm, SWT.NONE);
		comSoql.setLayout(Utils.newGridLayout(1, 0, 0));
		comSoql.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		toolbar = new QueryEditorToolbarWidget(comSoql, this);
		toolbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		// Keeps the container's colour following later toolbar selections.
		toolbar.setConnectionChangeCallback(conn -> connContainer.setConnection(conn));
		
		// Set correct connection details from the input editor object
		if (input.getConnection() != null) {
			// A connection carried by the input overrides the toolbar's default selection.
			toolbar.selectConnection(input.getConnection());
		}
		// Applied directly so the container matches the initial selection even when the input
		// carried no connection.
		connContainer.setConnection(toolbar.getSelectedConnection());

		Composite comEditor = new RfeComposite(comSoql, SWT.NONE);
		comEditor.setLayout(new FillLayout());
		comEditor.setLayoutData(Utils.newGridDataFilling());

		super.createPartControl(comEditor);
	}

	public void executeQuery() {
		// Passing null makes executeQuery use the preference defaults tagged with the instance id.
		executeQuery(null);
	}
	
	public void executeSoqlExplain() {
		executeQuery(getScriptExecutionOptions().setSoqlExplain(true));
	}
	
	public void executeToolingApi() {
		executeQuery(getScriptExecutionOptions().setUseToolingApi(true));
	}
	
	public void executeBulkApiPkChunking() {
		executeQuery(getScriptExecutionOptions().setUseBulkApi(true).setBulkApiPkChunking(true));
	}
	
	public void executeBulkApi() {
		executeQuery(getScriptExecutionOptions().setUseBulkApi(true));
	}
	
	public void executeDirect() {
		executeQuery(getScriptExecutionOptions().setExecuteDirect(true));
	}

	public void executeRaw() {
		executeQuery(getScriptExecutionOptions().setRawOutput(true));
	}

	public void executeDmlSoql() {
		// The executor derives queries from the DML in the script, and they are joined with
		// ";\n\n" and run as one script; unlike executeQuery, errors here propagate to the caller.
		String query = Dtils.join(scriptExecutor.getDmlSoqls(getConfirmedConnection(), getQueryToExecute()), ";\n\n");

		// These options come straight from preferences, without the editor instance id.
		scriptExecutor.executeScript(null, getConfirmedConnection(), query, ScriptType.non_apex, Preferences.getScriptExecutionOptions());
	}
	
	public void viewDmlSoql() {
		Utils.showInfo("DML Soql Queries", Dtils.join(scriptExecutor.getDmlSoqls(getConfirmedConnection(), getQueryToExecute()), "\n\n----------------------------\n\n"));
	}
	
	private void executeQuery(final ScriptExecutionOptions options) {
		// Explicit options are used as given; null falls back to preferences plus the instance id.
		final ScriptExecutionOptions opts = options == null ? getScriptExecutionOptions() : options;
		
		// Errors, including the missing-connection BusinessException, are reported through
		// Utils.handleException instead of propagating.
		try {
			scriptExecutor.executeScript(null, getConfirmedConnection(), getQueryToExecute(), ScriptType.non_apex, opts);
		} catch (Exception ex) {
			Utils.handleException(ex);
		}
	}
	
	private ScriptExecutionOptions getScriptExecutionOptions() {
		return Preferences.getScriptExecutionOptions().setEditorInstanceId(editorInstanceId);
	}
	
	private String getQueryToExecute() {
		String query = getSelectedText();
		
		StyledText widget = getSourceViewer().getTextWidget();
		if (StringUtils.isEmpty(query)) {
			int currentLineIndex = widget.getLineAtOffset(widget.getCaretOffset());
			
			List<String> lines = new ArrayList<>();
			
			// always pick up whatever line cursor is on
			String currentLine = widget.getLine(currentLineIndex);
			if (Dtils.isNotBlank(currentLine)) {
				lines.add(currentLine);
			}
			
			// now traverse lines downwards until we hit a blank line or ; or delimiter 
			int nextLineIndex = currentLineIndex + 1;
			// The test uses the caret line, so a caret line that already ends with ";" is taken
			// alone, with no downward scan.
			while (nextLineIndex < widget.getLineCount() && !currentLine.trim().endsWith(";")) {
				String line = widget.getLine(nextLineIndex);
				
				// Leading blank lines are skipped until text is found; a blank line after
				// collected text ends the block.
				if (Dtils.isBlank(line)) {
					if (!(lines.isEmpty())) {
						break;
					}
				} else if (line.contains(";")) {
					// Only the text before the first semicolon belongs to this statement.
					lines.add(StringUtils.substringBefore(line, ";"));
					break;
				}
					
				if (Dtils.isNotBlank(line)) {
					lines.add(line);
				}
				
				nextLineIndex++; // keep traversing downwards
			}
			
			// unless the cursor is on a blank line below collected text, traverse lines upwards until we hit a blank line or ; or delimiter
			if (Dtils.isNotBlank(currentLine) || lines.isEmpty()) { 
				int prevLineIndex = currentLineIndex - 1;
				while (prevLineIndex >= 0) {
					String line = widget.getLine(prevLineIndex);
					
					if (Dtils.isBlank(line)) {
						if (!(lines.isEmpty())) {
							break;
						}
					} else if (line.contains(";")) {
						// Only the text after the last semicolon is prepended, and it is added
						// even when empty.
						lines.add(0, StringUtils.substringAfterLast(line, ";"));
						break;
					}
					
					if (Dtils.isNotBlank(line)) {
						lines.add(0, line);
					}
					
					prevLineIndex--; // keep traversing upwards
				}
			}
			
			// firstNotBlank chooses between the joined lines and the whole editor text.
			query = Dtils.firstNotBlank(Dtils.join(lines, "\n"), widget.getText());
		}
		
		return query;
	}
	
	/**
	 * Throws BusinessException when the toolbar has no selection; otherwise returns the result of
	 * ensureConnected.
	 */
	private Connection getConfirmedConnection() {
		Connection connection = toolbar.getSelectedConnection();
		if (connection == null) {
			throw new BusinessException("Please select a connection to execute the query. If there are no connections listed, try adding a new connection using 'New Connection' command.");
		}
		return connection.ensureConnected();
	}

	public QueryEditorInput getInput() {
		return input;
	}

	public String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}

	public String getText() {
		return getSourceViewer().getTextWidget().getText();
	}

	public static QueryEditor getLatestSoqlEditor() {
		// After the editor's source viewer is gone, the stale reference is cleared and null is
		// returned.
		if (latestSoqlEditor != null && latestSoqlEditor.getSourceViewer() == null) {
			latestSoqlEditor = null;
		}
		return latestSoqlEditor;
	}

	@Override
	public void setFocus() {
		latestSoqlEditor = this;
		super.setFocus();
	}
	
	public void setFocusToText() {
		getSourceViewer().getTextWidget().setFocus();
	}

	/**
	 * Unlike getSelectedText and getText, returns null instead of failing when there is no source
	 * viewer.
	 */
	private StyledText getTextWidget() {
		ISourceViewer viewer = getSourceViewer();
		if (viewer != null) {
			return viewer.getTextWidget();
		}
		return null;
	}

	public void insertOrHighlightSoql(String soql) {
		Utils.insertAndHighlightText(getTextWidget(), soql);
		// Fired so the workbench re-reads the dirty state after the text was changed through the
		// widget.
		firePropertyChange(ISaveablePart.PROP_DIRTY);
	}

	public void buildNewQuery() {
		Connection connection = getConfirmedConnection();
		if (connection == null) {
			return;
		} else if (!connection.isConnected()) {
			// An unconnected connection is connected through the explorer's data provider, and
			// this method reruns as the completion callback.
			ExplorerView.getDefault().getDataProvider().connect(connection, () -> buildNewQuery());
			return;
		}
		
		Connection conn = toolbar.getSelectedConnection();
		if (conn == null) {
			toolbar.setError("Please select or add connection and try again");
			return;
		}
		
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(Utils.getMainShell(), conn, null, true);
		// Only an OK result inserts the built query; cancel leaves the text untouched.
		if (Utils.isOk(dialog.open())) {
			insertOrHighlightSoql(dialog.getQuery());
		}
	}

	public void openExecutionHistory() {
		// Opens the history view first and then sets its filter to "Soql".
		Utils.executeCommand("com.raldefen.renrotix.ui.command.ShowExecutionHistory", null);
		ExecutionHistoryView.setExecutionHistoryFilter("Soql");
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		if (input instanceof FileStoreEditorInput) {
			// Reinputs from a file store are recorded in recent files, just as init does.
			RecentFilesService.INSTANCE.addToRecentFiles(((FileStoreEditorInput) input).getURI());
		}
	}

	public void setConnection(Connection conn) {
		toolbar.selectConnection(conn);
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		// Bulk Api and the DML entries need an enterprise license, split ranges needs pro plus,
		// and async execution needs any paid tier; the other entries are always shown.
		menu.add(Utils.newAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> executeQuery()));
		
		RfeMenuManager other = new RfeMenuManager("Execute Other", "icons2/Execute.png;icons2/Execute_dark.png");
		other.add("Execute via Tooling Api", () -> executeToolingApi());
		
		if (LicenseLimits.instance.isEnterprise()) {
			other.add("Execute via Bulk Api", () -> executeBulkApi());	
		}
		
		other.add("Execute Direct", () -> executeDirect());		
		
		if (LicenseLimits.instance.isProPlus()) {
			other.add("Execute with Split Ranges", () -> executeSplitRanges());
		}
		
		if (LicenseLimits.instance.isPaid()) {
			other.add("Execute as Async Soql", () -> executeAsyncSoql());
		}
		
		other.add(new Separator());
		other.add("Explain Soql", () -> executeSoqlExplain());
		
		if (LicenseLimits.instance.isEnterprise()) {
			other.add("View Records matched by DML", () -> executeDmlSoql());
			other.add("View Soql used by DML", () -> viewDmlSoql());
		}
		
		menu.add(other.getMenuManager());
		
		menu.add(new Separator());
		menu.add(Utils.newAction("Build Soql", "icons2/showCode.png;icons2/showCode_dark.png", () -> buildNewQuery()));
		
		// Called last so the custom entries sit above the inherited text editor items.
		super.editorContextMenuAboutToShow(menu);
	}
	
	public void executeSplitRanges() {
		SoqlSplitRangesDialog dialog = new SoqlSplitRangesDialog(Utils.getMainShell());
		// Cancelling the dialog runs nothing; on OK the dialog's options are tagged with the
		// instance id.
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		
		ScriptExecutionOptions options = dialog.getOptions().setEditorInstanceId(editorInstanceId);
		
		executeQuery(options);
	}
	
	public void executeAsyncSoql() {
		// Passes the toolbar selection directly, without the null check or connecting done by
		// getConfirmedConnection.
		ActionsManager.instance.newAsyncSoql(getConnection(), getQueryToExecute());
	}

	@Override
	public File getFile() {
		return file;
	}
}
