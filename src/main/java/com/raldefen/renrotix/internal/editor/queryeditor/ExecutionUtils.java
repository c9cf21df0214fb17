/*
 * Routes SOQL, SOSL, metadata SQL, Apex, REST and DML requests from editor actions to the
 * workbench view or editor that runs or shows them, and builds the SOQL text that record actions
 * need. Most query paths first look for an open results view that reports itself reusable for the
 * calling editor and open a new one, after a license check, only when none matches; the view is
 * then activated, given the connection and query, and focused. Apex runs in a scheduled job whose
 * success or error callback writes the response into one shared message console. executeScript
 * dispatches a whole script by its detected type, splitting SOSL/SOQL scripts into single
 * statements sent to the matching results view. The only shared state is three static fields: the
 * console name, the debug log parser and the formula service used by every call.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionLoginJob;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexContext;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.debuglogs.DebugLogParser;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.dmljobs.DmlJobsService;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.fieldgroup.FieldGroupService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditor;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditorInput;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexExecutionConsoleLogType;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexExecutorJob;
import com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor;
import com.raldefen.renrotix.ui.editor.restexp.RestExplorer;
import com.raldefen.renrotix.ui.editor.restexp.RestExplorerInput;
import com.raldefen.renrotix.ui.handler.RfeExecutionEvent;
import com.raldefen.renrotix.ui.handler.ShowApexEditorHandler;
import com.raldefen.renrotix.ui.handler.ShowQueryEditorHandler;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;
import com.raldefen.renrotix.ui.view.recordhistory.RecordHistoryView;
import com.raldefen.renrotix.ui.view.soqlexplainresult.SoqlExplainView;
import com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView;
import com.raldefen.renrotix.ui.view.soslresult.SoslResultsView;
import com.raldefen.renrotix.ui.view.sqlresult.SqlResultsView;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.utils.ParsedState;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.google.common.io.Files;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class ExecutionUtils {
	private static final Logger logger = LoggerFactory.getLogger(ExecutionUtils.class);
	
	/**
	 * Name under which Utils.getConsole finds the console, so every Apex run writes to, and may
	 * clear, the same console.
	 */
	private static String CONSOLE_DEBUG_ID = "Execute Apex Response";
	/**
	 * Used only when a response's log text is missing or too long to print directly and the
	 * user-debug log type is selected.
	 */
	private static DebugLogParser debugLogParser = new DebugLogParser();
	/**
	 * Validates formula expressions inside UPDATE statements when convertDmlToSoql checks them.
	 */
	private static FormulaService formulaService = new FormulaServiceImpl();
	
	/**
	 * The license check runs before any view is opened, and the null record list makes the grid
	 * start empty; this path never reuses an existing results view.
	 */
	public static void newRecord(Connection conn, String sobject) {
		LicenseLimits.instance.ensureCanEditSoqlDataGrid();
		SoqlResultsView soqlQueryView = createNewSoqlResultsView();
		soqlQueryView.setNewInputNewRecordsMode(conn, sobject, null);
	}

	/**
	 * A new secondary id makes showView add a separate view instance instead of bringing back an
	 * existing one. PartInitException is wrapped as unchecked, so callers need no throws clause.
	 */
	private static SoqlResultsView createNewSoqlResultsView() {
		try {
			SoqlResultsView soqlQueryView = 
				(SoqlResultsView)Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView", SoqlResultsView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
			return soqlQueryView;
		}
		catch(PartInitException e) {
			throw new RuntimeException(e);
		}
	}

	public static void executeSoqlExplain(Connection conn, String query, String editorId) {
		// The history item is built only to classify the query; any text that is not SOQL returns
		// without opening anything.
		ExecutionHistoryItem item = new ExecutionHistoryItem(conn.getName(), query);
		if (item.getType().isSoql()) {
			Optional<IViewReference> reusableView = getReusableSoqlExplainView();
			SoqlExplainView soqlExplainView = null;
			if(reusableView.isPresent()) {
				// getView(true) restores the part if it has not been created yet, so the cast
				// target is always instantiated here.
				soqlExplainView = (SoqlExplainView)reusableView.get().getView(true);
			}
			else {
				try {
					soqlExplainView = (SoqlExplainView)Utils.getWorkbenchPage().showView("com.raldefen.ui.view.soqlexplain.SoqlExplainView", SoqlExplainView.getSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
				}
				catch(PartInitException e) {
					throw SysEx.handle(e);
				}
			}
			// Activating before setting input brings a reused view to the front even when it sat
			// behind other tabs.
			Utils.getWorkbenchPage().activate(soqlExplainView);
			soqlExplainView.setNewInput(conn, query);
			soqlExplainView.setFocus();
		}
	}
	
	private static Optional<IViewReference> getReusableSoqlExplainView() {
		List<IViewReference> views =  Utils.getViews("com.raldefen.ui.view.soqlexplain.SoqlExplainView");
		return views.stream().filter((v) -> isReusableSoqlExplainView(v)).findFirst();
	}
	
	private static boolean isReusableSoqlExplainView(IViewReference view) {
		// getView(false) returns null for a view that was never restored; such views count as not
		// reusable, so the search never forces a view to be created.
		SoqlExplainView soqlExplainView = (SoqlExplainView)view.getView(false);
		if (soqlExplainView != null) {
			return soqlExplainView.isReusable();
		}
		return false;
	}
	
	public static void executeSosl(Connection conn, String query, String editorId) {
		Optional<IViewReference> reusableView = getReusableSoslQueryView(editorId);
		SoslResultsView soslResultsView = null;
		if(reusableView.isPresent()) {
			soslResultsView = (SoslResultsView)reusableView.get().getView(true);
		}
		else {
			// The license limit applies only when a new SOSL view has to be opened; reusing one is
			// not counted.
			LicenseLimits.instance.ensureCanOpenNewSoslResultsView();
			try {
				soslResultsView = (SoslResultsView)Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.soslresult.SoslResultsView", SoslResultsView.getSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
			}
			catch(PartInitException e) {
				throw SysEx.handle(e);
			}
		}
		Utils.getWorkbenchPage().activate(soslResultsView);
		soslResultsView.setNewInput(conn, query, editorId);
		soslResultsView.setFocus();
	}
	
	public static void executeSql(String query, String editorId) {
		// Unlike the SOQL and SOSL paths, this check runs on every call, before any reusable view
		// is looked for.
		LicenseLimits.instance.ensureSupportsMetadataDb();
		Optional<IViewReference> reusableView = getReusableSqlQueryView(editorId);
		SqlResultsView view = null;
		if(reusableView.isPresent()) {
			view = (SqlResultsView)reusableView.get().getView(true);
		}
		else {
			try {
				// A null secondary id shows the primary instance of the view, so this path does
				// not add extra tabs.
				view = (SqlResultsView)Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.sqlresult.SqlResultsView", null, IWorkbenchPage.VIEW_ACTIVATE);
			}
			catch(PartInitException e) {
				throw SysEx.handle(e);
			}
		}
		Utils.getWorkbenchPage().activate(view);
		view.execute("Metadata DB Results", query);
		view.setFocus();
	}
	
	public static String getViewFullRecordsSoql(SobjectDetails sobj, List<String> ids) {
		// All field names are sorted case-insensitively and joined, e.g. fields Name, id,
		// AccountNumber give "select AccountNumber, id, Name from  Account where id in " followed
		// by the in-clause Utils builds from the ids.
		return new StringBuilder()
			.append("select ")
			.append(sobj.getFields().stream().map((fld) -> fld.getName()).sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining(", ")))
			.append(" from  ").append(sobj.getName()).append(" where id in ").append(Utils.getInClauseString(ids)).toString();
	}
	
	public static String getViewFullRecordsSoql(SobjectDetails sobj, String predicate) {
		// Same field list as the id version, but the caller's predicate is appended verbatim after
		// "where".
		return new StringBuilder()
			.append("select ")
			.append(sobj.getFields().stream().map((fld) -> fld.getName()).sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining(", ")))
			.append(" from  ").append(sobj.getName()).append(" where ").append(predicate).toString();
	}
	
	public static void executeSoql(Connection conn, String soql) {
		// No name, default options and a null editor id, so reuse is decided by each view's
		// isReusable(null).
		executeSoql(null, conn, soql, new ScriptExecutionOptions(), null);
	}
	
	public static void executeSoql(String name, Connection conn, String processedSoql, ScriptExecutionOptions options, String editorId) {
		// The same text is passed as both the query and the processed query.
		executeSoql(name, conn, processedSoql, processedSoql, options, editorId);
	}
	
	public static void executeSoql(String name, Connection conn, String query, String processedQuery, ScriptExecutionOptions options, String editorId) {
		// If the connection is still not established after ensureConnected, the method returns
		// quietly without opening a view.
		conn.ensureConnected();
		if(!conn.isConnected()) {
			return;
		}
		Optional<IViewReference> reusableView = getReusableSoqlQueryView(editorId);
		SoqlResultsView soqlQueryView=null;
		if(reusableView.isPresent()) {
			soqlQueryView = (SoqlResultsView)reusableView.get().getView(true);
		}
		// Covers both no reusable view and a reference whose getView(true) yields null; only then
		// is the license limit checked and a new view created.
		if(soqlQueryView == null) {
			LicenseLimits.instance.ensureCanOpenNewSoqlResultsView();
			soqlQueryView = createNewSoqlResultsView();
		}
		Utils.getWorkbenchPage().activate(soqlQueryView);
		// Paging starts from the default batch size defined by SoqlQueryState.
		soqlQueryView.setNewInput(name, conn, query, processedQuery, SoqlQueryState.default_batchsize, options, editorId);
		soqlQueryView.setFocus();
	}
	
	private static Optional<IViewReference> getReusableSoqlQueryView(String editorId) {
		List<IViewReference> views =  Utils.getViews("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView");
		// The first matching view in the order Utils.getViews returns wins.
		return views.stream().filter((view) -> isReusableSoqlQueryView(view, editorId)).findFirst();
	}
	
	private static Optional<IViewReference> getReusableSoslQueryView(String editorId) {
		List<IViewReference> views =  Utils.getViews("com.raldefen.renrotix.ui.view.soslresult.SoslResultsView");
		return views.stream().filter((view) -> isReusableSoslQueryView(view, editorId)).findFirst();
	}
	
	private static Optional<IViewReference> getReusableSqlQueryView(String editorId) {
		List<IViewReference> views =  Utils.getViews("com.raldefen.renrotix.ui.view.sqlresult.SqlResultsView");
		return views.stream().filter((view) -> isReusableSqlQueryView(view, editorId)).findFirst();
	}
	
	private static boolean isReusableSoslQueryView(IViewReference view, String editorId) {
		SoslResultsView soslQueryView = (SoslResultsView)view.getView(false);
		if (soslQueryView != null) {
			return soslQueryView.isReusable(editorId);
		}
		return false;
	}
	
	private static boolean isReusableSqlQueryView(IViewReference view, String editorId) {
		SqlResultsView sqlQueryView = (SqlResultsView)view.getView(false);
		if (sqlQueryView != null) {
			return sqlQueryView.isReusable(editorId);
		}
		return false;
	}
	
	private static boolean isReusableSoqlQueryView(IViewReference view, String editorId) {
		SoqlResultsView soqlQueryView = (SoqlResultsView)view.getView(false);
		if (soqlQueryView != null) {
			return soqlQueryView.isReusable(editorId);
		}
		return false;
	}
	
	/**
	 * Selects only the object's creatable fields, sorted case-insensitively, for the given ids;
	 * ids ["a1", "b2"] become "where id in ('a1', 'b2')". Any failure goes to
	 * Utils.handleException instead of propagating.
	 */
	public static void cloneRecords(Connection conn, String sobject, List<String> ids) {
		try {
			String soql = 
				new StringBuilder()
					.append("select ").append(conn.getSobjectInProgress(sobject).getCreatableFields().stream()
							.map((fld) -> fld.getName())
							.sorted(Dtils::compareStringsIgnoreCase)
							.collect(Collectors.joining(", ")))
					.append(" from ")
					.append(sobject)
					.append(" where id in ('").append(ids.stream().collect(Collectors.joining("', '"))).append("')")
					.toString();
			// NullProgressMonitor means no progress display and no cancel from the user; the
			// fetched records seed a new view opened in new-records mode.
			SoqlQueryState queryState = conn.executeSoqlAllRows(new SoqlQueryState(conn, soql), new NullProgressMonitor());
			SoqlResultsView soqlQueryView = createNewSoqlResultsView();
			soqlQueryView.setNewInputNewRecordsMode(conn, sobject, queryState.getRecords());
		}
		catch(Exception e) {
			Utils.handleException(e);
		}
	}
	
	public static void executeScript(String name, Connection conn, String script) {
		if (!conn.isConnected()) {
			// The login job receives a callback that calls this method again with the same
			// arguments, so the script runs once login completes; this call returns at once.
			Utils.scheduleJob(new ConnectionLoginJob(conn, () -> executeScript(name, conn, script), null));
			return;
		}
		ScriptExecutor processor = ScriptExecutor.instance;
		// The type comes from the raw script; variables are processed only for Apex and SOSL/SOQL,
		// while REST text is sent unchanged.
		ScriptType type = ScriptExecutor.instance.getScriptType(script);
		if (type.isApex()) {
			executeApex(conn, processor.processVariables(conn, script));
		}
		else if (type.isRest()) {
			executeRest(conn, script, true);
		}
		else if (type.isSosl() || type.isSoql()) {
			ParsedState state = SfSqlUtils.parseToModel(processor.processVariables(conn, script));
			// Each parsed statement is serialized back to text and typed again, so a script mixing
			// SOSL and SOQL sends each statement to its own kind of results view; statements of
			// any other type are skipped without error.
			state.getModel().getStatements().forEach((stmt) -> {
				String text = SfSqlUtils.serialize(stmt);
				ScriptType stmtType = ScriptExecutor.instance.getScriptType(text);
				if (stmtType.isSosl()) {
					executeSosl(conn, text, null);
				}
				else if (stmtType.isSoql()) {
					executeSoql(name, conn, text, text, new ScriptExecutionOptions(), null);
				}
			});
			
		}
		else {
			// Any other script type, such as DML, is refused with a BusinessException naming the
			// type.
			throw new BusinessException(new StringBuilder().append("Execution of script type ").append(type).append(" is not supported").toString());
		}
	}
		
	public static void executeApex(Connection conn, String apex) {
		// The job runs with the default debug log levels from preferences and reports back through
		// handleOnSuccess or handleOnError.
		Utils.scheduleJob(
			new ApexExecutorJob(conn, resp -> handleOnSuccess(resp), ExecutionUtils::handleOnError, apex, Preferences.getDefaultDebugLogLevels())
		);
	}

	private static void handleOnError(ExecuteApexContext ctx, Throwable t) {
		// A user cancel ends silently; no console output is written.
		if (t instanceof UserCanceledException) {
			return;
		}
		// Falls back to toString() when the throwable has no message, so the console still shows
		// at least the exception class. No log text or debug log is passed.
		showApexResponse(
			ctx.getConnection(),
			ctx.getResponse().getApex(),
			t.getMessage() == null ? t.toString() : t.getMessage(),
			null,
			null,
			ctx.getResponse().getTimeTaken()
		);
	}
	
	public static void handleOnSuccess(ExecuteApexContext ctx) {
		String errorMessage = "";
		ExecuteApexResponse resp = ctx.getResponse();
		// An error message is built only when compilation or execution failed; a successful run
		// passes an empty string, which showApexResponse treats as no error.
		if (!resp.isCompiled() || !resp.isSuccess()) {
			if (StringUtils.isNotBlank(resp.getCompileProblem())) {
				errorMessage += resp.getCompileProblem() +" at line " + resp.getLine() + " column " + resp.getColumn();
			}
			if (StringUtils.isNotBlank(resp.getExceptionMessage())) {
				errorMessage += "\n\n" + resp.getExceptionMessage();
			}
			if (StringUtils.isNotBlank(resp.getExceptionStackTrace())) {
				errorMessage += "\n\n" + resp.getExceptionStackTrace();
			}
			// Trimming drops the leading blank lines left when there was no compile problem.
			errorMessage = errorMessage.trim();
		}
		
		showApexResponse(
			ctx.getConnection(),
			resp.getApex(),
			errorMessage,
			resp.getLogText(),
			resp.getDebugLog(),
			ctx.getResponse().getTimeTaken()
		);
	}
	
	/**
	 * Closes the current stream, ignoring close errors, and returns a new stream with the
	 * console's default colour; each colour change works by swapping streams, so later text must
	 * go to the returned stream. This helper alone accepts a null stream.
	 */
	private static MessageConsoleStream setToNormalColor(MessageConsole console, MessageConsoleStream stream) {
		if (stream != null) {
			Dtils.runQuietly(() -> stream.close());
		}
		return console.newMessageStream();
	}
	
	private static MessageConsoleStream setToErrorColor(MessageConsole console, MessageConsoleStream stream) {
		Dtils.runQuietly(() -> stream.close());
		MessageConsoleStream newMessageStream = console.newMessageStream();
		// Display.getCurrent() is null off the SWT UI thread, so this helper and the magenta one
		// must be called on that thread.
		newMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		return newMessageStream;
	}
	
	private static MessageConsoleStream setToEndColor(MessageConsole console, MessageConsoleStream stream) {
		Dtils.runQuietly(() -> stream.close());
		MessageConsoleStream newMessageStream = console.newMessageStream();
		newMessageStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_MAGENTA));
		return newMessageStream;
	}
	
	/**
	 * Writes a magenta header with time and connection, the numbered source when requested, the
	 * log, any error in red, and a magenta summary. Any failure closes the current stream and is
	 * rethrown as SystemException, so the console is shown only after a complete write.
	 */
	public static void showApexResponse(Connection conn, String apex, String errorMessage, String logText, DebugLog debugLog, int timeTaken) { 		
			MessageConsole debugConsole = Utils.getConsole(CONSOLE_DEBUG_ID);
			MessageConsoleStream debugConsoleStream = debugConsole.newMessageStream();
			try {
				// Turning the scroll lock off lets the console follow new output.
				debugConsole.setConsoleAutoScrollLock(false);
				if (Preferences.getApexEditorClearConsole()) {
					debugConsole.clearConsole();
				}
				
				debugConsoleStream = setToEndColor(debugConsole, debugConsoleStream);
				ApexExecutionConsoleLogType type = Preferences.getApexEditorConsoleLogType();
			
				debugConsoleStream.println("====================================================================================================");
				debugConsoleStream.println("Executed at " + Utils.formatDateTimeForDisplay(ZonedDateTime.now()) + " in " + conn.getName());
				debugConsoleStream.println("");
				// Source lines are listed only for the user-debug log type, numbered from 1, e.g.
				// "1: System.debug('x');".
				if (apex != null && type.isUserDebug()) {
					String[] lines = apex.split("\n");
					for (int i=0; i < lines.length; i++) {
						debugConsoleStream.println(StringUtils.leftPad(i + 1 + "", 0)+ ": " + lines[i]);
					}
				}
				debugConsoleStream.println("====================================================================================================");
				
				debugConsoleStream = setToNormalColor(debugConsole, debugConsoleStream);
				
				// Log text under 1000 characters is printed as-is; otherwise, or when it is null,
				// the debug log file is used: parsed down to user debug lines for the user-debug
				// type, or printed in full as UTF-8. With neither available, no log is printed.
				if (logText != null && logText.length() < 1000) {
					debugConsoleStream.println(logText);
				}
				else {
					if (debugLog != null && debugLog.getFile() != null) {
						if (type.isUserDebug()) {
							DebugLogContent content = debugLogParser.parse(debugLog.getFile(), null, new NullProgressMonitor());
							for(String line: content.getUserDebugLog(null).split("\n")) {
								debugConsoleStream.println(line);
							}
						}
						else {
							Files.readLines(debugLog.getFile(), StandardCharsets.UTF_8).forEach(debugConsoleStream::println);
						}
					}
				}
				
				if (StringUtils.isNotBlank(errorMessage)) {
					// The error is written in red, and the stream is then switched back so later
					// text is not red.
					debugConsoleStream = setToErrorColor(debugConsole, debugConsoleStream);
					debugConsoleStream.println(errorMessage);
					debugConsoleStream = setToNormalColor(debugConsole, debugConsoleStream);
				}
				
				debugConsoleStream = setToEndColor(debugConsole, debugConsoleStream);
				debugConsoleStream.println();
				String msg = StringUtils.isBlank(errorMessage) ? new StringBuilder().append("Apex execution completed on [").append(conn.getName()).append("]").toString()
					: new StringBuilder().append("Apex execution completed with errors on [").append(conn.getName()).append("]").toString();
				// The duration is appended only when positive, e.g. 250 gives "Apex execution
				// completed on [Dev] in 250ms".
				if (timeTaken > 0) {
					debugConsoleStream.println(new StringBuilder().append(msg).append(" in ").append(timeTaken).append("ms").toString());
				}
				else {
					debugConsoleStream.println(msg);
				}
				debugConsoleStream.close();
				debugConsole.activate();
			} 
			catch(Throwable e) {
				// Copied into a local because the lambda can capture only an effectively final
				// variable, and debugConsoleStream is reassigned above.
				MessageConsoleStream failedStream = debugConsoleStream;
				Dtils.runQuietly(() -> failedStream.close());
				throw new SystemException(e.getMessage(), e);
			}
		Utils.showConsole();
	}
	
	public static void viewRecordCount(Connection conn, String query, boolean includeDeleted) {
		viewRecordCount(conn, query, includeDeleted, null);
	}
	
	public static void viewRecordCount(Connection conn, String query, boolean includeDeleted, String msg) {
		try {
			// The count runs inside a progress dialog with an unknown amount of work; the lambda's
			// result becomes the count.
			long count = Utils.callInProgressDialog("Getting Record Count...", IProgressMonitor.UNKNOWN, (monitor) -> { 
				return conn.getRecordsCountFromSoql(query, includeDeleted, monitor); 
			});
			// Without a caller message the default template is used, so a count of 42 shows "Soql
			// would return about 42 records"; a caller message goes through the same ${count}
			// replacement.
			String message = Dtils.firstNotBlank(msg, "Soql would return about ${count} records");
			message = Dtils.replaceVar(message, "count", count);
			
			Utils.showInfo("Record Count", message);
		} 
		catch(Exception e) {
			Utils.handleException(e);
		}
	}
	
	public static void insertScriptIntoEditor(Connection conn, ScriptType type, String contents) {
		// A null type or blank contents makes the call a no-op.
		if (type == null || StringUtils.isBlank(contents)) {
			return;
		}
		
		if (type.isApex()) {
			// The handler brings up an Apex editor for the connection before the open editors are
			// listed below.
			new ShowApexEditorHandler().execute(new RfeExecutionEvent(null).setParams(Dtils.mapOf("connection", conn)));
		}
		else if (type.isRest()) {
			// REST contents go to the REST explorer without running, and the editor search below
			// does not apply.
			executeRest(conn, contents, false);
			return;
		}
		else {
			new ShowQueryEditorHandler().execute(new RfeExecutionEvent(null).setParams(Dtils.mapOf("connection", conn)));
		}
	
		// The list is taken after the handler ran, so an editor the handler opened is included.
		List<IEditorPart> editors = Utils.getEditors();
		
		if (!type.isApex()) {
			QueryEditor queryEditor = null;
			// The active editor is preferred; otherwise the first QueryEditor in the list is used.
			if (! (Utils.getActiveEditor() instanceof QueryEditor)) {
				for(IEditorPart editor: editors) {
					if (editor instanceof QueryEditor) {
						queryEditor = (QueryEditor)editor;
						break;
					}
				}
			}
			else {
				queryEditor = (QueryEditor)Utils.getActiveEditor();
			}
			
			if (queryEditor == null) {
				// With no query editor open, a new one is created holding the contents, using the
				// given connection or, when it is null, the current one.
				Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQueryEditor", new QueryEditorInput(Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getCurrentConnection()), contents));
			}
			else {
				queryEditor.insertOrHighlightSoql(contents);
				Utils.getWorkbenchPage().activate(queryEditor);
			}
		}
		else {
			ApexEditor apexEditor = null;
			// Same choice as for query editors: the active Apex editor first, else the first one
			// in the list.
			if (! (Utils.getActiveEditor() instanceof ApexEditor)) {
				for(IEditorPart editor: editors) {
					if (editor instanceof ApexEditor) {
						apexEditor = (ApexEditor)editor;
						break;
					}
				}
			}
			else {
				apexEditor = (ApexEditor)Utils.getActiveEditor();
			}
			
			if (apexEditor == null) {
				Utils.executeCommand("com.raldefen.renrotix.ui.command.NewApexEditor", new ApexEditorInput(Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getCurrentConnection()), contents));
			}
			else {
				apexEditor.insertApex(contents);
				Utils.getWorkbenchPage().activate(apexEditor);
			}
		}
	}
	
	public static void executeRest(Connection conn, String contents, boolean execute) {
		// Only the first open REST explorer is reused; a new one is opened only when none exists.
		List<IEditorReference> refs = Utils.getEditorReferences("com.raldefen.renrotix.ui.editor.restexp.RestExplorer");
		RestExplorerInput input = new RestExplorerInput(conn, contents).setExecuteOnInit(execute);
		RestExplorer editor = null;
		if (refs.isEmpty()) {
			editor = (RestExplorer)Utils.openEditor("com.raldefen.renrotix.ui.editor.restexp.RestExplorer", input);
		}
		else {
			editor = (RestExplorer)refs.get(0).getEditor(true);
			Utils.getWorkbenchPage().activate(editor);
		}
		
		// Both paths end here, so a reused editor also gets the new request; the execute flag
		// decides whether it is sent.
		editor.setRestRequest(input.getConnection(), input.getRestRequest(), execute);
	}
	
	public static String getSobject(String query) {
		try {
			// Only the first statement is inspected, e.g. "select Id from Account" gives
			// "Account".
			ParsedState state = SfSqlUtils.parseToModel(query);
			if (state.getModel().getStatements().isEmpty()) {
				return null;
			}
			Statement stmt = state.getModel().getStatements().get(0);
			if (stmt instanceof SoqlStatement) {
				return ((SoqlStatement)stmt).getFromClause().getObject();
			}
			else if (stmt instanceof UpdateStatement) {
				return ((UpdateStatement)stmt).getObject();
			}
			else if (stmt instanceof DeleteStatement) {
				return ((DeleteStatement)stmt).getObject();
			}
			else if (stmt instanceof PurgeStatement) {
				return ((PurgeStatement)stmt).getObject();
			}
			else if (stmt instanceof UndeleteStatement) {
				return ((UndeleteStatement)stmt).getObject();
			}
			// Statement types other than the five handled here yield null.
			return null;
		}
		catch(Exception e) {
			// Any parse or model error yields null instead of propagating, so callers must handle
			// null.
			return null;
		}
	}
	
	public static void viewRecordHistory(Connection conn, String sobject, List<String> recordIds) {
		// Each call opens a new history view instance, since the secondary id is always new.
		RecordHistoryView view = createRecordHistoryView();
		view.setInput(conn, sobject, recordIds);
	}

	private static RecordHistoryView createRecordHistoryView() {
		try {
			RecordHistoryView view = 
				(RecordHistoryView)Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.recordhistory.RecordHistoryView", RecordHistoryView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
			return view;
		}
		catch(PartInitException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void viewFullRecords(Connection conn, List<String> ids) {
		// Ids are grouped by the object they belong to, and each object gets its own query and
		// results run.
		MultiMap<String, String> objects = conn.groupRecordIdsByObject(ids, false);
		for(String sobj: objects.keySet()) {
			String soql = getViewFullRecordsSoql(conn.getSobjectInProgress(sobj), objects.get(sobj));
			// A null editor id is passed, so view reuse follows isReusable(null) for each object's
			// query.
			executeSoql(null, conn, soql, soql, new ScriptExecutionOptions(), null);
		}
	}
	
	public static String getPreviewTabSoql(Connection conn, String sobjName, int previewDataLimit) {
		return getPreviewTabSoql(conn, sobjName, previewDataLimit, FieldsFilterType.all);
	}
	
	public static String getPreviewTabSoql(Connection conn, String sobjName, int previewDataLimit, FieldsFilterType fieldsFilter) {
		// Uses the all-fields group and the given row limit; the fields filter narrows which of
		// those fields are selected.
		return new QueryBuilder().buildQuery(conn, sobjName, FieldGroupService.fg_all_fields, previewDataLimit, fieldsFilter, true);
	}
	
	public static String escapeSosl(String query) {
		// Backslashes are escaped first, so the backslashes added by the later replacements are
		// not doubled again; e.g. a-b? becomes a\-b\? .
		query = StringUtils.replace(query, "\\", "\\\\");
		query = StringUtils.replace(query, "\"", "\\\"");
		query = StringUtils.replace(query, "?", "\\?");
		query = StringUtils.replace(query, "&", "\\&");
		query = StringUtils.replace(query, "|", "\\|");
		query = StringUtils.replace(query, "!", "\\!");
		query = StringUtils.replace(query, "{", "\\{");
		query = StringUtils.replace(query, "}", "\\}");
		query = StringUtils.replace(query, "[", "\\[");
		query = StringUtils.replace(query, "]", "\\]");
		query = StringUtils.replace(query, "^", "\\^");
		query = StringUtils.replace(query, "~", "\\~");
		query = StringUtils.replace(query, ":", "\\:");
		query = StringUtils.replace(query, "'", "\\'");
		query = StringUtils.replace(query, "+", "\\+");
		query = StringUtils.replace(query, "-", "\\-");
		return query;
	}
	
	public static String convertDmlToSoql(String query, ScriptType type) {
		// The conversion for each DML type parses the statement into an equivalent SOQL query; any
		// error is rewrapped as a BusinessException quoting the statement and the cause's message.
		if (type.isDelete()) {
			try {
				return SfSqlUtils.convertDeleteToSoqlStmt(query);
			}
			catch(Throwable e) {
				throw new BusinessException(
					new StringBuilder()
						.append("Invalid DML Delete statement [")
						.append(query)
						.append("]. Error [")
						.append(e.getMessage())
						.append("]")
						.toString()
				);
			}
		}
		else if (type.isUpdate()) {
			try {
				// UPDATE is the only type whose conversion also checks its formula expressions
				// through the shared formula service.
				return SfSqlUtils.convertUpdateToSoqlStmt(query, (expr) -> formulaService.validate(expr));
			}
			catch(Throwable e) {
				throw new BusinessException(
					new StringBuilder()
						.append("Invalid DML Update statement [")
						.append(query)
						.append("]. Error [")
						.append(e.getMessage())
						.append("]")
						.toString()
				);
			}
		}
		else if (type.isUndelete()) {
			try {
				return SfSqlUtils.convertUndeleteToSoqlStmt(query);
			}
			catch(Throwable e) {
				throw new BusinessException(
					new StringBuilder()
						.append("Invalid DML Undelete statement [")
						.append(query)
						.append("]. Error [")
						.append(e.getMessage())
						.append("]")
						.toString()
				);
			}
		}
		else if (type.isPurge()) {
			try {
				return SfSqlUtils.convertPurgeToSoqlStmt(query);
			}
			catch(Throwable e) {
				throw new BusinessException(
					new StringBuilder()
						.append("Invalid DML Purge statement [")
						.append(query)
						.append("]. Error [")
						.append(e.getMessage())
						.append("]")
						.toString()
				);
			}
		}
		// Types that are not DML are returned unchanged, without any parsing.
		return query;
	}
	
	public static void executeDml(Connection conn, String query, ScriptType type) {
		// validates the statement; throws if it cannot be converted
		convertDmlToSoql(query, type);
		// A failure to show the jobs view is ignored, so the DML job is still handed to the
		// service.
		Dtils.runQuietly(() -> Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.dml.DmlJobsView"));
		DmlJobsService.instance.execute(conn, query);
	}
}
