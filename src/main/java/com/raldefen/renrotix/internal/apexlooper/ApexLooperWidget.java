/*
 * Runs an Apex script repeatedly against a chosen org connection and shows each run's output in a
 * colored log pane under the script editor. Runs can substitute values from CSV input rows, and
 * the looper can wait between runs, retry failed calls, save debug logs and send Slack or email
 * notifications. The Run button calls executeOrStop, which hands the editor text to executeLoop in
 * a background job that receives a progress monitor. The job and the UI share the executing and
 * waiting flags, the monitor and the loop counters. The job reaches every widget through
 * Utils.syncExec. Loop settings, debug log levels and the script text are stored in preferences,
 * so they survive reopening.
 */
package com.raldefen.renrotix.internal.apexlooper;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.DelayState;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.csv.CsvContent;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.notification.email.EmailService;
import com.raldefen.dataloader.common.notification.email.model.SendEmailRequest;
import com.raldefen.dataloader.common.notification.slack.SlackService;
import com.raldefen.dataloader.common.notification.slack.model.SlackAttachment;
import com.raldefen.dataloader.common.notification.slack.model.SlackRequest;
import com.raldefen.dataloader.common.restclient.RestClientOptions;
import com.raldefen.renrotix.internal.apexlooper.model.ApexLooperSettings;
import com.raldefen.renrotix.internal.common.RfeStyledText;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.debuglogs.DebugLogParser;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexExecutionConsoleLogType;
import com.raldefen.renrotix.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.ProxyProvider;
import com.github.underscore.$;
import com.github.underscore.Function;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite bound to a connection through its superclass; holds the connection toolbar, the
 * settings summary, and a sash that splits the script editor from the log.
 */
public class ApexLooperWidget extends ConnectionColorComposite {
	
    /**
     * Preference key for the editor text. The debounced listener writes it, and createControls
     * reads it back when no script is passed in.
     */
    private static final String PREF_SCRIPT = "apexlooper.script";
	/**
	 * Preference key holding the loop settings as JSON. It is read at field initialization and
	 * rewritten each time the settings dialog is confirmed.
	 */
	private static final String PREF_SETTINGS = "apexlooper.settings";
	private static final Logger logger = LoggerFactory.getLogger(ApexLooperWidget.class);
	/**
	 * Static, so every looper widget shares this one parser.
	 */
	private static DebugLogParser debugLogParser = new DebugLogParser();

	private RfeToolBar tb;
	/**
	 * The main execute/stop button
	 */
	private ToolItem runButton;

	/**
	 * The settings info label
	 */
	private Label labelInfo;

	/**
	 * Replaced as a whole only by openSettingsDialog, which refuses while executing is true.
	 */
	private ApexLooperSettings settings = Preferences.getJson(PREF_SETTINGS, ApexLooperSettings.class);
	/**
	 * Set true by executeOrStop after the job is scheduled. It is cleared on a stop request and in
	 * executeLoop's finally block, and status text and the settings dialog both read it.
	 */
	private boolean executing; // Keeps track of in progress execution
	/**
	 * Wall-clock millis at the start of a run; getFinalStatus derives elapsed time and the average
	 * per loop from it.
	 */
	private long startTime;
	/**
	 * True only while delayWait is sleeping, so updateExecutionStatus shows "Waiting for Run
	 * delay" instead of "Executing".
	 */
	private boolean waiting;

	/**
	 * The error in the last execution
	 */
	private Throwable executionError;

	/**
	 * Passed back into Dtils.getDelay on each wait and reset to a new DelayState at the start of
	 * every run.
	 */
	private DelayState state;
	/**
	 * Denominator in status messages. It equals the configured loop count, or the number of input
	 * records when that count is zero or less and an input file is set.
	 */
	private int maxTimes;
	/**
	 * One-based number of the loop running now or run last, incremented at the top of each
	 * iteration.
	 */
	private int currentTimes;
	/**
	 * Number of iterations whose assembled error message was non-blank.
	 */
	private int currentErrors;
	/**
	 * Monitor of the running job. Cancelling it ends the main loop and the retry loop, and dispose
	 * checks it to tell whether a run is still active.
	 */
	private IProgressMonitor monitor;

	private ComboConns cboConns;

	/**
	 * Log levels sent with every executeApex call; loaded from preferences and saved back by
	 * selectLogLevels.
	 */
	private DebugLogLevels logLevels = Preferences.getLooperDebugLogLevels(); 
	private CodeViewer scriptViewer;
	private RfeStyledText logViewer;

	private FormulaService formulaService = new FormulaServiceImpl();
	/**
	 * Connection used for execution and notification subjects; overwritten by combo changes and by
	 * executeLoop at the start of each run.
	 */
	private Connection conn;
	/**
	 * Script passed by the caller; it wins over the saved preference when not blank.
	 */
	private String script;
	private SlackService slackService;
	private EmailService emailService;

	private RfeToolBar tbLogs;

	/**
	 * Receives the tab title; when null, connection changes don't retitle anything.
	 */
	private Consumer<String> titleConsumer;

	public ApexLooperWidget(Composite parent, Connection conn, String script,
			Consumer<String> titleConsumer) {
		super(parent, conn);
		// Must be assigned before createToolbar, which preselects this connection in the combo
		// when it is non-null.
		this.conn = conn;
		this.script = script;
		this.titleConsumer = titleConsumer;
		
		createToolbar(this);
		
		createInfoLabel(this);
		
		createControls(this);
		
		// Both notification services share these options, so Slack and email calls use the proxy
		// info read here at construction.
		RestClientOptions options = new RestClientOptions()
				.setNetworkConfig(ProxyProvider.INSTANCE.getProxyInfo());
		slackService = new SlackService(options);
		emailService = new EmailService(null, options);
		
		// Runs last because it reads the connection from cboConns, which createToolbar creates.
		handleConnectionChange(cboConns.getConnection());
	}
	
	private void createInfoLabel(Composite comp) {
		labelInfo = new Label(comp, SWT.WRAP);
		labelInfo.setLayoutData(Utils.newGridDataFillingHorizontal());
		updateSettingsStatus();
	}

	/**
	 * Builds the one-line summary. For example, a loop count of 3 with an input file gives "Run
	 * below script 3 times, with delay of … ms between runs, loading input from file [path]". Any
	 * count of zero or less reads "till end of the input file," instead.
	 */
	private void updateSettingsStatus() {
		
		StringBuilder sb = new StringBuilder("Run below script");
		if(settings.getLoopCount() <= 0) {
			sb.append(" till end of the input file,");
		} else {
			sb.append(" " + settings.getLoopCount() + " times,");
		}
		
		sb.append(" with delay of " + settings.getBetweenRunDelaySettings().toString() + " ms between runs");
		if(settings.getInputFile() != null) {
			sb.append(", loading input from file [" + settings.getInputFile() + "]");
		}
		
		labelInfo.setText(sb.toString());
		// Lays out again because the wrapping label's height can change with the new text.
		layout();
	}
	
	/**
	 * Must run on the UI thread. It returns early once the button is disposed, which can happen
	 * when the job's finally block calls this after the widget has closed.
	 */
	private void updateExecutionStatus() {
		if(runButton.isDisposed()) {
			return;
		}
		
		String msg = getTimesMessage();
		
		if (executing) {
			runButton.setImage(UIResources.getImage("icons2/suspend.png;icons2/suspend_dark.png"));
			runButton.setText("Stop");
			if(waiting) {
				tb.setStatus("Completed " + msg + ". Waiting for Run delay...");
			} else {
				tb.setStatus("Executing Loop# " + msg + "...");
			}
		} else {
			runButton.setImage(UIResources.getImage("icons2/Execute.png;icons2/Execute_dark.png"));
			runButton.setText("Run");
			if (executionError != null) {
				// Only an exception thrown out of executeLoop sets executionError; Apex compile or
				// runtime failures are counted in currentErrors instead.
				tb.setStatus("Completed with Error " + msg);
			} else {
				tb.setStatus("Completed " + msg);
			}

		}
	}

	private void createControls(Composite comp) {
		RfeSash sash = new RfeSash(comp, SWT.VERTICAL);

		scriptViewer = new CodeViewer(sash, false, false);
		// Initial text is the passed script if not blank, else the saved script, else an empty
		// string.
		scriptViewer.setText(CodeLanguage.apex, Dtils.emptyIfNull(Dtils.firstNotBlank(
				new String[] { script, Preferences.getString(PREF_SCRIPT) })));
		
		// Debounced by 1000 ms, so a burst of edits produces a single preference write. The write
		// goes through syncExec because the debounced call fires after the delay, apart from the
		// edit event that triggered it.
		Function<Void> debouncedFun = $.debounce(() -> {
			Utils.syncExec(() -> Preferences.setString(PREF_SCRIPT, scriptViewer.getText()));
			return null;
		}, 1000);
		
		scriptViewer.addModifyListener(Utils.newModifyListener(val -> debouncedFun.apply()));

		Composite logComp = new RfeFillingComposite(sash);
		tbLogs = new RfeToolBar(logComp);
		tbLogs.button("access_read.png", "View Log in Editor", "View Logs in a full editor where it can searched for",
				() -> viewLog());
		tbLogs.buttonRemove("Clear Log", "Clear the logs", this::clearLogs);
		tbLogs.button("icons2/menu-open.png;icons2/menu-open_dark.png", "Open Logs Dir",
				"Open dir where debug logs are stored, if specified in the settings",
				() -> Utils.openFolder(settings.getSaveLogsDir()));
		tbLogs.separator();
		tbLogs.addStatus();

		logViewer = new RfeStyledText(logComp, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);

		// Splits the height between editor and log in a 1:4 ratio.
		sash.setSizes(1, 4);
	}

	private void viewLog() {
		// Trimmed so that a whitespace-only log counts as empty.
		String text = logViewer.getText().trim();
		if (StringUtils.isBlank(text)) {
			tbLogs.setStatusError("There is no log text to view");
			return;
		}

		Utils.viewLongTextInEditor("apexLooper-consoletext", text);
	}

	private void clearLogs() {
		logViewer.clear();
	}

	private void createToolbar(Composite comp) {
		tb = new RfeToolBar(comp);
		
		cboConns = new ComboConns(tb);
		if(conn != null) {
			cboConns.setConnection(conn);
		}
		// The lambda parameter shadows the field; handleConnectionChange assigns the field itself.
		cboConns.setConnectionChangeCallback(conn -> handleConnectionChange(conn));
		tb.addControl(cboConns, 200);
		tb.separator();

		tb.buttonSettings("Loop Settings", null, this::openSettingsDialog);
		tb.button("log_levels.gif", "Log Levels", "Sets the log levels to be used for script execution",
				() -> selectLogLevels());

		tb.separator();

		runButton = tb.buttonExecute("Run",
				"Runs the selected or all of specified script according to loop settings", () -> executeOrStop());

		tb.separator();
		tb.addStatus();
	}
	
	/**
	 * Keeps the field, the superclass connection and the title ("Apex Looper - " plus the
	 * connection name) in step.
	 */
	private void handleConnectionChange(Connection conn) {
		this.conn = conn;
		setConnection(conn);
		if(this.titleConsumer != null) {
			this.titleConsumer.accept("Apex Looper - " + conn.getName());
		}
	}

	/**
	 * A cancelled dialog keeps the previous levels. Confirmed levels take effect on the next
	 * executeApex call and are persisted.
	 */
	private void selectLogLevels() {
		DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getMainShell(), logLevels);

		if (Utils.isOk(dialog.open())) {
			logLevels = dialog.getLogLevels();
			Preferences.setLooperDebugLogLevels(logLevels);
		}
	}
	
	/**
	 * If execution is in progress, stops the execution; else starts thew looper
	 * execution
	 */
	private void executeOrStop() {
		// Stopping only requests cancellation. Clearing executing here flips the button back to
		// Run at once, but the job keeps going until its next monitor check, such as right after
		// the Apex call in flight returns.
		if (executing) {
			// Executing atm. Stop it
			if(!Utils.openQuestion("Stop looper?", "Are you sure you want to stop loop execution?")) {
				return;
			}
			executing = false;
			cancelCurrentJob();
			tb.setStatus("\nCancel Requested....");
		} else {
			// Not executing. Start it

			Connection conn = cboConns.getConnectedConnection();
			// A read-only connection needs explicit confirmation before running, since the script
			// may change org data.
			if (conn.isReadOnly() && !Utils.openQuestion("Connection Readonly", "Connection [" + conn.getName()
					+ "] is marked as Readonly. The Apex you are trying execute could modify the the data in the org.\n\nAre you sure you want to go ahead and execute Apex?")) {
				return;
			}

			// The text is read once here and passed to the job, so later edits don't affect a run
			// in progress.
			String script = getScriptForExecution();

			// Reset before starting, so only an exception from the new run sets the error status.
			executionError = null;
			if (StringUtils.isBlank(script)) {
				tb.setStatusError("Please enter Apex Script to be executed.");
				scriptViewer.setFocus();
				return;
			}

			// The "Cancel Requested..." line this writes is wiped when executeLoop clears the log
			// at its start.
			cancelCurrentJob();
			tb.setStatus("Starting the Execution...");
			// The job passes in its own monitor, and executeLoop stores it in the monitor field.
			// Setting executing afterwards makes updateExecutionStatus show Stop.
			Utils.runInJob("Apex Looper Execution", monitor -> executeLoop(conn, script, monitor));
			executing = true;
		}

		updateExecutionStatus();
	}

	/**
	 * Uses whatever monitor was stored last, and appends the cancel line even when no job has run.
	 */
	private void cancelCurrentJob() {
		if (monitor != null) {
			monitor.setCanceled(true);
		}
		appendError("Cancel Requested...");
	}

	/**
	 * Runs on the job thread. It resets the counters, loads the CSV, applies the initial delay and
	 * then loops. Each pass updates the status, substitutes the current record, records history,
	 * executes with retries, shows or saves the debug log, counts and notifies errors, picks the
	 * next record or stops, and waits. The finally block always clears executing, cancels the
	 * monitor, refreshes the status, logs the summary and sends the completion notification,
	 * including after errors and stops.
	 */
	private void executeLoop(Connection conn, String script, IProgressMonitor monitor) {
		this.monitor = monitor;
		this.conn = conn;
		Utils.syncExec(() -> logViewer.clear());
		try {
			
			CsvContent inputContent = null;
			int nextInputIndex = 0;
			maxTimes = settings.getLoopCount();
			currentErrors = 0;
			currentTimes = 0;
			startTime = System.currentTimeMillis();
			state = new DelayState();

			// With an input file and a count of zero or less, the run length becomes the record
			// count; for example, 4 records give maxTimes 4.
			if (settings.getInputFile() != null) {
				inputContent = CsvUtils.readFile(settings.getInputFile());
				if (maxTimes <= 0) {
					// Loop till all input records are done
					maxTimes = inputContent.getRecords().size();
				}
			}

			if (settings.getBeforeRunDelay() > 0) {
				Utils.syncExec(() -> tb.setStatus("Waiting for initial delay of " + settings.getBeforeRunDelay() + " ms"));
				Dtils.sleepMs(settings.getBeforeRunDelay());
			}
			
			// Cancellation is checked here at the top of each iteration and again right after the
			// Apex call returns.
			while (!monitor.isCanceled()) {
				// Stays empty on success; a non-blank value marks the iteration as failed.
				String errorMessage = "";
				currentTimes++;

				Utils.syncExec(() -> updateExecutionStatus());

				if (settings.isClearConsole()) {
					Utils.syncExec(() -> logViewer.clear());
				}
				appendBlack("---------------------------------------------------");
				appendStatus(Utils.formatDateTimeForDisplay(ZonedDateTime.now()) + ": [" + conn.getName()
						+ "] Executing Loop# " + getTimesMessage() + "...");

				String processedScript = script;
				if (inputContent != null) {
					// The wrap-or-stop step at the bottom of the loop keeps nextInputIndex within
					// the record list.
					com.raldefen.common.core.model.Record rec = inputContent.getRecords().get(nextInputIndex);
					appendStatus("Input Variables:\n" + rec.getValuesMap() + "\n");
					// Every variable found in the script is evaluated as a formula against this
					// record's values before execution.
					processedScript = processScript(script, rec);
					appendStatus("Script:\n" + processedScript + "\n");
				}

				long st = System.currentTimeMillis();
				// History keeps both the template and the substituted script.
				if(settings.isCaptureHistory()) {
					ExecutionHistoryService.INSTANCE.add(conn.getName(), script, processedScript);
				}
				ExecuteApexResponse resp = executeApex(processedScript);
				
				long timeTaken = System.currentTimeMillis() - st;

				// A stop during the Apex call discards its result without logging it; the finally
				// block still runs.
				if (monitor.isCanceled()) {
					return;
				}

				ApexExecutionConsoleLogType type = Preferences.getApexEditorConsoleLogType();
				DebugLog debugLog = resp.getDebugLog();
				// Output follows the console log type preference: either the parsed user debug
				// lines or the whole log file. It is not appended when clear-console is on.
				if (debugLog != null && debugLog.getFile() != null) {

					if (!settings.isClearConsole()) {
						if (type.isUserDebug()) {
							DebugLogContent parse = debugLogParser.parse(debugLog.getFile(), null, monitor);
							appendBlack(parse.getUserDebugLog(null));
						} else {
							appendBlack(Files.toString(debugLog.getFile(), StandardCharsets.UTF_8));
						}
					}

					// The copy's name contains the connection name, loop number and a timestamp,
					// for example apex-Dev-loop3-<time>-apex.log, so each loop writes its own
					// file.
					if (settings.isSaveLogs() && settings.getSaveLogsDir() != null) {
						File logsDir = new File(settings.getSaveLogsDir());
						Dtils.copyFile(debugLog.getFile(),
								new File(logsDir, "apex-" + conn.getName() + "-loop" + currentTimes + "-"
										+ Utils.formatDateTimeForFileName(ZonedDateTime.now()) + "-apex.log"));
					}
				} else if (resp.isCompiled()) {
					appendWarning("Salesforce didn't return any debug log!");
				}

				// Joins the compile problem with its line and column, the exception message and
				// the stack trace, separated by blank lines. Trimming removes the leading
				// separator when there is no compile problem.
				if (!resp.isCompiled() || !resp.isSuccess()) {
					if (StringUtils.isNotBlank(resp.getCompileProblem())) {
						errorMessage += resp.getCompileProblem() + " at line " + resp.getLine() + " column "
								+ resp.getColumn();
					}
					if (StringUtils.isNotBlank(resp.getExceptionMessage())) {
						errorMessage += "\n\n" + resp.getExceptionMessage();
					}
					if (StringUtils.isNotBlank(resp.getExceptionStackTrace())) {
						errorMessage += "\n\n" + resp.getExceptionStackTrace();
					}
					errorMessage = errorMessage.trim();
					// Sent from its own job so the Slack or email calls don't hold up the next
					// loop; it passes the configured loop count rather than maxTimes.
					conn.runInJob("Apex Looper Notification...",
							jobMonitor -> notifyError(currentTimes, settings.getLoopCount(), resp));
				}

				if (StringUtils.isNotBlank(errorMessage)) {
					currentErrors++;
				}

				String completionMsg;
				String finalMessage = errorMessage;
				
				if (StringUtils.isBlank(errorMessage)) {
					completionMsg = "\n" + Utils.formatDateTimeForDisplay(ZonedDateTime.now()) + ": [" + conn.getName()
							+ "] Completed Loop# " + getTimesMessage() + " in " + timeTaken + "ms";
				} else {
					completionMsg = "\n" + Utils.formatDateTimeForDisplay(ZonedDateTime.now()) + ": [" + conn.getName()
							+ "] Completed Loop# " + getTimesMessage() + " with Error in " + timeTaken + "ms";
				}

				if (StringUtils.isNotBlank(errorMessage)) {
					appendError("Execution Error: " + finalMessage);
					appendError(completionMsg);
					// With continue-on-error off, the first failed iteration ends the run through
					// the finally block.
					if (!settings.isContinueOnError()) {
						return;
					}
				} else {
					appendSuccess(completionMsg);
				}

				// Worked example: loop count 5 with 2 input records uses records 0, 1, 0, 1, 0. A
				// loop count of zero or less stops after the last record. With no input file, it runs
				// until cancelled.
				nextInputIndex++;
				if (settings.getLoopCount() > 0) {
					// Running N times
					if (currentTimes >= settings.getLoopCount()) {
						// This is checked before delayWait, so no delay follows the last loop.
						break;
					}
					// If reached end of the input, restart again
					if (inputContent != null && nextInputIndex >= inputContent.getRecords().size()) {
						nextInputIndex = 0;
					}
				} else {
					// Running till all input records are done
					if (inputContent != null && nextInputIndex >= inputContent.getRecords().size()) {
						break;
					}
				}

				delayWait();
			}

		} catch (Throwable e) {
			executionError = e;
			logger.error("Apex Looper Execution Error", e);
			appendError("Execution Error: " + e.getMessage());
		} finally {
			executing = false;
			// Marking the monitor cancelled tells dispose that nothing is running, so closing
			// after completion shows no termination message.
			monitor.setCanceled(true);
			Utils.syncExec(() -> updateExecutionStatus());
			logFinalStatus();
			// Runs on the job thread after the summary is logged, with the configured loop count
			// and the total error count.
			notifyCompletion(currentTimes, settings.getLoopCount(), currentErrors);
		}
	}
	
	/**
	 * With N retry attempts, makes up to N+1 calls 5 s apart. A compile failure or a success
	 * returns at once. For N = 2, failed attempts 1 and 2 log and sleep, and after attempt 3,
	 * attempts > N returns that response or rethrows. A stop ends retries after the sleep; if
	 * every attempt threw, this returns null, which executeLoop never reads because it checks
	 * cancellation first.
	 */
	private ExecuteApexResponse executeApex(String script) {
		ExecuteApexResponse resp = null;
		if(settings.getRetryAttempts() > 0) {
			int attempts = 0;
			do {
				attempts++;
				try {
					resp = conn.executeApex(script, logLevels, false);
					if (!resp.isCompiled() || resp.isSuccess()) {
						return resp;
					} else {
						if (attempts > settings.getRetryAttempts()) {
							// Don't retry anymore.
							return resp;
						}
						appendError("Attempt " + attempts + " of " + settings.getRetryAttempts() + ": Error executing apex [" + resp.getExceptionMessage() + "]. Going to retry after delay of 5s");
					}
				} catch (Exception e) {
					if(attempts > settings.getRetryAttempts()) {
						// Don't retry anymore.
						throw e;
					}
					appendError("Attempt " + attempts + " of " + settings.getRetryAttempts() + ": Error executing apex [" + e.getMessage() + "]. Going to retry after delay of 5s");
				}
				
				Dtils.sleepMs(5000);
			} while (!monitor.isCanceled());
		} else {
			// With zero or fewer retry attempts there is a single call, and exceptions propagate
			// to executeLoop.
			resp = conn.executeApex(script, logLevels, false);
		}
		return resp;
	}
	
	private void notifyError(int loopNum, int loopMax, ExecuteApexResponse resp) {
		if(!settings.getNotificationSettings().isNotify_on_error()) {
			return;
		}
		
		// Works on a deep copy so that filling in global defaults doesn't alter the looper's
		// stored settings.
		DataloadNotifications noteSettings = JsonMapper.INSTANCE.deepClone(settings.getNotificationSettings());
		noteSettings.applyDefaults(Preferences.getNotificationSettings());
		
		if(StringUtils.isNotBlank(noteSettings.getSlack_webhook_url())) {
			notifySlackError(noteSettings.getSlack_webhook_url(), loopNum, loopMax, resp);
		}
		
		if(StringUtils.isNotBlank(noteSettings.getEmails())) {
			notifyEmailError(noteSettings.getEmails(), loopNum, loopMax, resp);
		}
	}
	
	private void notifyCompletion(int loopNum, int loopMax, int errors) {
		if(!settings.getNotificationSettings().isNotify_on_completion()) {
			return;
		}
		
		DataloadNotifications noteSettings = JsonMapper.INSTANCE.deepClone(settings.getNotificationSettings());
		noteSettings.applyDefaults(Preferences.getNotificationSettings());
		
		if(StringUtils.isNotBlank(noteSettings.getSlack_webhook_url())) {
			notifySlackSuccess(noteSettings.getSlack_webhook_url(), loopNum, loopMax, errors);
		}
		
		if(StringUtils.isNotBlank(noteSettings.getEmails())) {
			notifyEmailSuccess(noteSettings.getEmails(), loopNum, loopMax, errors);
		}
	}
	
	/**
	 * The email body carries the compile problem and, if present, the exception message followed
	 * by its stack trace.
	 */
	private void notifyEmailError(String emails, int loopNum, int loopMax, ExecuteApexResponse resp) {
		SendEmailRequest req = new SendEmailRequest();
		req.setSubject("[" + conn.getName() + "] Apex Looper: Loop# " + loopNum + " of " + loopMax + " Errored");
		req.setTo(emails);
		req.setTemplate("general-notification.html");
		StringBuilder sb = new StringBuilder();

		if(StringUtils.isNotBlank(resp.getCompileProblem())) {
			sb.append("Compilation Error: " + resp.getCompileProblem());
		}
		
		if(StringUtils.isNotBlank(resp.getExceptionMessage())) {
			sb.append("Execution Error: " + resp.getExceptionMessage());
			sb.append("<br/>Stacktrace: " + resp.getExceptionStackTrace());
		}
		
		req.setTemplateParams(Dtils.mapOf("title", req.getSubject(),
				"body", sb.toString()));
		
		emailService.sendEmail(req);
	}

	private void notifyEmailSuccess(String emails, int loopNum, int loopMax, int errors) {
		SendEmailRequest req = new SendEmailRequest();
		// For example, "[Dev] Apex Looper: Completed Loops 5 of 5 with 1 Errors".
		req.setSubject("[" + conn.getName() + "] Apex Looper: Completed Loops " + loopNum + " of " + loopMax + " with " + errors + " Errors");
		req.setTo(emails);
		req.setTemplate("general-notification.html");
		StringBuilder sb = new StringBuilder();
		sb.append(getFinalStatus());
		
		req.setTemplateParams(Dtils.mapOf("title", req.getSubject(),
				"body", sb.toString()));
		
		emailService.sendEmail(req);
	}
	
	private void notifySlackError(String slackUrl, int loopNum, int loopMax, ExecuteApexResponse resp) {
		SlackRequest req = new SlackRequest();
		req.setText("[" + conn.getName() + "] Apex Looper: Loop# " + loopNum + " of " + loopMax + " Errored");
		SlackAttachment att = req.newAttachment();
		att.setColorError();
		
		if(StringUtils.isNotBlank(resp.getCompileProblem())) {
			att.addField("Compilation Error", resp.getCompileProblem());
		}
		
		if(StringUtils.isNotBlank(resp.getExceptionMessage())) {
			att.addField("Execution Error", resp.getExceptionMessage());
			att.addField("Stacktrace", resp.getExceptionStackTrace());
		}
		
		slackService.sendMessage(slackUrl, req);
	}

	private void notifySlackSuccess(String slackUrl, int loopNum, int loopMax, int errors) {
		SlackRequest req = new SlackRequest();
		req.setText("[" + conn.getName() + "] Apex Looper: Completed Loops " + loopNum + " of " + loopMax + " with " + errors + " Errors");
		SlackAttachment att = req.newAttachment();
		// Green with no errors, warning color otherwise.
		if(errors == 0) {
			att.setColorSuccess();
		} else {
			att.setColorWarning();
		}
		
		att.addField("Overall Status: ", getFinalStatus());
		
		slackService.sendMessage(slackUrl, req);
	}

	private void logFinalStatus() {
		appendBlack("---------------------------------------------------");
		String msg = "\n===================================================\nOverall Status: "
				+ getFinalStatus() + "\n===================================================\n";

		// The summary is green when no loop failed and yellow otherwise.
		if (currentErrors == 0) {
			appendSuccess(msg);
		} else {
			appendWarning(msg);
		}
	}

	/**
	 * The average divides total elapsed time, including the initial and between-run delays, by the
	 * loops run; 3 loops in 9000 ms give 3000 ms. Zero loops report 0 instead of dividing by zero.
	 */
	private String getFinalStatus() {
		long elapsedTime = System.currentTimeMillis() - startTime;
		return "Completed Loops " + currentTimes + " of " + maxTimes
				+ (currentErrors > 0 ? " (" + currentErrors + " errors)" : "") + " in "
				+ Utils.humanReadableFormat(Duration.of(elapsedTime, ChronoUnit.MILLIS)) + " with average execution time of "
				+ (currentTimes <= 0 ? 0 : elapsedTime / currentTimes) + " ms";
	}

	/**
	 * For example, "3 of 10 (1 errors)"; the parenthesis appears only when errors is above zero.
	 */
	private String getTimesMessage() {
		return currentTimes + " of " + maxTimes
				+ (currentErrors > 0 ? " (" + currentErrors + " errors)" : "");
	}

	/**
	 * These append helpers go through syncExec, so the job thread can write to the log widget.
	 */
	private void appendStatus(String line) {
		Utils.syncExec(() -> logViewer.appendDarkBlue(line));
	}

	private void appendSuccess(String line) {
		Utils.syncExec(() -> logViewer.appendDarkGreen(line));
	}

	private void appendWarning(String line) {
		Utils.syncExec(() -> logViewer.appendDarkYellow(line));
	}

	private void appendError(String line) {
		Utils.syncExec(() -> logViewer.appendDarkRed(line));
	}

	private void appendBlack(String line) {
		Utils.syncExec(() -> logViewer.appendBlack(line));
	}

	// Performs wait between loops.
	private void delayWait() {
		// Do delay
		waiting = true;
		// The next delay comes from the settings and the previous state, and the returned state is
		// kept for the following call.
		state = Dtils.getDelay(settings.getBetweenRunDelaySettings(), state);
		Utils.syncExec(() -> {
			updateExecutionStatus();
			appendStatus("\nWaiting for " + state.getDelay() + " ms...\n");
		});
		// Sleeps on the job thread; the status line is switched back to Executing only after the
		// sleep ends.
		Dtils.sleepMs(state.getDelay());
		waiting = false;
		Utils.syncExec(() -> updateExecutionStatus());
	}

	/**
	 * Each extracted variable is evaluated against the record's values, converted to text and
	 * written back into the script. For example, a variable evaluating to 42 becomes the text 42.
	 */
	private String processScript(String script, com.raldefen.common.core.model.Record record) {
		// Get the variables to be replaced /set
		List<String> vars = Dtils.extractVars(script);
		for (String var : vars) {
			String value = TypeUtils.toString(formulaService.evaluate(var, record.getValuesMap(), new Field(""), ""));
			script = Dtils.replaceVar(script, var, value);
		}

		return script;
	}

	private String getScriptForExecution() {
		return scriptViewer.getText();
	}

	/**
	 * Blocked while a loop runs. A cancelled dialog keeps the old settings, while confirmed ones
	 * are persisted and the summary label is refreshed.
	 */
	private void openSettingsDialog() {
		if (executing) {
			tb.setStatusError("Loop execution in progress. Please stop before changing the settings.");
			return;
		}

		ApexLooperSettingsDialog dialog = new ApexLooperSettingsDialog(Utils.getMainShell(), settings);

		if (!Utils.isOk(dialog.open())) {
			return;
		}

		this.settings = dialog.getSettings();

		Preferences.setJson(PREF_SETTINGS, settings);
		
		updateSettingsStatus();
	}

	@Override
	public void dispose() {
		// Cancels a run that is still active and tells the user before disposing. Any exception is
		// printed rather than propagated.
		try {
			if (monitor != null && !monitor.isCanceled()) {
				cancelCurrentJob();
				Utils.showInfo("Terminating Apex Looper Execution", "The in progress Apex Looper execution has been terminated.");
			}
			
			super.dispose();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
