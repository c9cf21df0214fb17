/*
 * Static helpers behind most UI work in the application. Code that touches widgets goes through
 * syncExec and syncCall, which run the code at once on the UI thread or hand it to the Display and
 * wait. Background work runs in Eclipse jobs through runInJob or under a modal dialog through
 * callInProgressDialog. Failures from jobs, listeners, actions and commands end in
 * handleException, which decides between a short business message and a detailed error dialog,
 * always with getMainShell as the parent. The only shared state is a cached workspace path, a
 * cached dark mode flag, the startup font flag and the mono font kept in the JFace font registry.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.CheckedSupplier;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ThrowableConsumer;
import com.raldefen.common.core.utils.ThrowableFunction;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.Activator;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.editor.ConnectionTab;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditor;
import com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor;
import com.raldefen.renrotix.ui.handler.RfeCommandParams;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers of the UI: threads, jobs, dialogs, widgets, the workbench, files and formatting.
 * Methods that touch widgets may be called from any thread; they switch to the UI thread
 * themselves where noted.
 */
public class Utils {

	private static final Logger logger = LoggerFactory.getLogger(Utils.class);

	/**
	 * Set at startup when the bundled mono font was first loaded in this session.
	 */
	public static boolean consolasInitializedInThisSession;

	/**
	 * The key of the mono font in the JFace font registry, so getMonoFont builds that font only
	 * once per session.
	 */
	private static final String MONO_FONT = "renrotix.monoFont";

	/**
	 * Matches whole words of 15 or 18 letters and digits. The optional group is greedy, so an 18
	 * character id is taken whole and not as its first 15 characters. Words of other lengths fail
	 * the word boundaries.
	 */
	private static final Pattern SFDC_ID_PATTERN = Pattern.compile("\\b[a-zA-Z0-9]{15}(?:[a-zA-Z0-9]{3})?\\b");

	/**
	 * Holds lower-case names only, because isSystemField lowercases its input before the lookup.
	 */
	private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("id", "isdeleted", "createddate",
			"createdbyid", "lastmodifieddate", "lastmodifiedbyid", "systemmodstamp", "lastactivitydate",
			"lastvieweddate", "lastreferenceddate"));

	/**
	 * Filled on the first call to getWorkspacePath with forward slashes and no trailing slash, and
	 * other methods build paths on that form.
	 */
	private static String workspacePath;
	/**
	 * Stays null until isDarkMode reads the active theme successfully.
	 */
	private static Boolean darkMode;

	private Utils() {
	}

	// ---------------------------------------------------------------- threads

	public static Display getDisplay() {
		// Without a running workbench, Display.getDefault supplies the display and creates one for
		// the calling thread if none exists yet.
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
	}

	/**
	 * Runs on the UI thread and waits; on the UI thread itself the runnable runs at once. A null
	 * runnable does nothing.
	 */
	public static void syncExec(Runnable runnable) {
		Display display = getDisplay();
		if (runnable == null) {
			return;
		}
		// When the caller is already on this display's thread, the runnable runs inline. When the
		// display is disposed, as at shutdown, the call silently does nothing and the runnable
		// never runs.
		if (Display.getCurrent() == display) {
			runnable.run();
		} else if (!display.isDisposed()) {
			display.syncExec(runnable);
		}
	}

	/**
	 * A null consumer is skipped; otherwise the value is handed to the consumer on the UI thread.
	 */
	public static <T> void syncExec(Consumer<T> consumer, T value) {
		if (consumer != null) {
			syncExec(() -> consumer.accept(value));
		}
	}

	/**
	 * Returns at once, and the runnable runs later on the UI thread; nothing is queued once the
	 * display is disposed.
	 */
	public static void execAsync(Runnable runnable) {
		Display display = getDisplay();
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	public static <T> T syncCall(Supplier<T> supplier) {
		// The result goes through an AtomicReference because a lambda cannot assign a local
		// variable. The method returns null when the supplier returns null or when the display is
		// disposed and nothing ran.
		AtomicReference<T> result = new AtomicReference<>();
		syncExec(() -> result.set(supplier.get()));
		return result.get();
	}

	public static void call(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * Turns null into a no-op, so callers can run the result without a null check.
	 */
	public static Runnable initRunnable(Runnable runnable) {
		return runnable != null ? runnable : () -> {
		};
	}

	public static void ensureNotUiThread() {
		// Display.getCurrent is non-null only on a thread that owns a display, which in this
		// application is the UI thread.
		if (Display.getCurrent() != null) {
			throw new SystemException("This operation must not run on the UI thread");
		}
	}

	// ---------------------------------------------------------------- jobs

	public static Job runInJob(String name, ThrowableConsumer<IProgressMonitor> task) {
		// A visible job scheduled at once.
		return runInJob(name, false, 0, task);
	}

	public static Job runInJob(String name, boolean system, ThrowableConsumer<IProgressMonitor> task) {
		return runInJob(name, system, 0, task);
	}

	public static Job runInJob(String name, long delayMs, ThrowableConsumer<IProgressMonitor> task) {
		return runInJob(name, false, delayMs, task);
	}

	/**
	 * Schedules the task as a job after delayMs. A system job, or one without a name, is hidden
	 * from the progress view. Failures are reported through handleException.
	 */
	public static Job runInJob(String name, boolean system, long delayMs, ThrowableConsumer<IProgressMonitor> task) {
		// A blank name is replaced with a fixed caption, because a job needs a name; setSystem
		// below still hides such jobs.
		Job job = new Job(Dtils.isBlank(name) ? "Background Job" : name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					task.accept(monitor);
				} catch (Throwable e) {
					// A cancellation ends the job with CANCEL_STATUS and shows nothing. Any other
					// failure is reported through handleException and the job still returns OK, so
					// the job framework never shows a dialog of its own.
					if (isCanceled(e)) {
						return Status.CANCEL_STATUS;
					}
					handleException(e);
				}
				return Status.OK_STATUS;
			}
		};
		// A blank name also hides the job, so an unnamed job never shows up with the placeholder
		// caption.
		job.setSystem(system || Dtils.isBlank(name));
		job.schedule(delayMs);
		return job;
	}

	public static Job runAsJob(Runnable runnable) {
		// Passes a null name, so the job is always a hidden system job.
		return runInJob(null, true, 0, monitor -> runnable.run());
	}

	public static void scheduleJob(Job job) {
		job.schedule();
	}

	/**
	 * Schedules through the part's progress service, so the part shows it is busy.
	 */
	public static void scheduleJob(IWorkbenchPart part, Job job) {
		// Falls back to a plain schedule when the part's site offers no progress service.
		IWorkbenchSiteProgressService service = part.getSite().getService(IWorkbenchSiteProgressService.class);
		if (service != null) {
			service.schedule(job);
		} else {
			job.schedule();
		}
	}

	public static void runInProgressDialog(String title, int totalWork, CheckedRunnable task) {
		// Adapts a CheckedRunnable that does not need the monitor.
		runInProgressDialog(title, totalWork, monitor -> task.run());
	}

	public static void runInProgressDialog(String title, int totalWork, ThrowableConsumer<IProgressMonitor> task) {
		callInProgressDialog(title, totalWork, monitor -> {
			task.accept(monitor);
			return null;
		});
	}

	/**
	 * Runs the task off the UI thread under a modal progress dialog and returns its result.
	 * Failures are rethrown unchecked; cancelling throws UserCanceledException.
	 */
	public static <T> T callInProgressDialog(String title, int totalWork, ThrowableFunction<IProgressMonitor, T> task) {
		// These two references carry the result and the failure out of the dialog's worker thread
		// to the caller.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		// The dialog must be built on the UI thread, and syncExec keeps the caller blocked until
		// the dialog closes.
		syncExec(() -> {
			try {
				// With fork set to true the task runs on a separate thread while the dialog stays
				// responsive. With cancelable set to true the dialog shows a Cancel button, which
				// the task sees through monitor.isCanceled.
				new ProgressMonitorDialog(getMainShell()).run(true, true, monitor -> {
					// A negative totalWork, such as -1, gives an indeterminate progress bar.
					monitor.beginTask(title, totalWork < 0 ? IProgressMonitor.UNKNOWN : totalWork);
					try {
						result.set(task.apply(monitor));
					} catch (Throwable e) {
						// IRunnableWithProgress may throw only InvocationTargetException or
						// InterruptedException, so every failure is wrapped here and unwrapped
						// again at the catch below.
						throw new InvocationTargetException(e);
					} finally {
						// Runs in finally, so the monitor is closed even when the task fails.
						monitor.done();
					}
				});
			} catch (InvocationTargetException e) {
				error.set(e.getCause());
			} catch (InterruptedException e) {
				// An InterruptedException from the run is turned into UserCanceledException.
				error.set(new UserCanceledException());
			}
		});
		// The failure is thrown on the caller's thread, only after the dialog has closed, as
		// whatever SysEx.handle returns for it.
		if (error.get() != null) {
			throw SysEx.handle(error.get());
		}
		// The runInProgressDialog variants always end here with null.
		return result.get();
	}

	/**
	 * Shows an ExecutingWidget in the parent while the task runs in a job, and removes it when the
	 * task ends. cancelCallback, if given, is run by the widget's cancel button.
	 */
	public static ExecutingWidget runInExecutingWidget(Composite parent, String status,
			ThrowableConsumer<IProgressMonitor> task) {
		return runInExecutingWidget(parent, status, task, null);
	}

	public static ExecutingWidget runInExecutingWidget(Composite parent, String status,
			ThrowableConsumer<IProgressMonitor> task, Runnable cancelCallback) {
		// The widget is built synchronously on the UI thread before the job is scheduled, so it
		// already exists when this method returns.
		ExecutingWidget widget = syncCall(() -> {
			ExecutingWidget w = new ExecutingWidget(parent, status, cancelCallback);
			// The parent is laid out again so that the new widget gets space among its siblings.
			parent.layout(true, true);
			return w;
		});
		// The job is named after the status text, so it appears in the progress view.
		runInJob(status, monitor -> {
			try {
				task.accept(monitor);
			} finally {
				// Runs in finally, so the widget is removed even when the task throws; the failure
				// then still reaches runInJob, which reports it.
				syncExec(() -> {
					// The widget may already be gone, for example when the parent was disposed
					// while the task ran.
					if (!widget.isDisposed()) {
						widget.dispose();
						if (!parent.isDisposed()) {
							parent.layout(true, true);
						}
					}
				});
			}
		});
		return widget;
	}

	// ---------------------------------------------------------------- errors

	private static boolean isCanceled(Throwable e) {
		// These three exception types count as a user cancelling and are never shown.
		return e instanceof UserCanceledException || e instanceof OperationCanceledException
				|| e instanceof InterruptedException;
	}

	private static Throwable unwrap(Throwable e) {
		// Peels off nested reflection wrappers. For example, an InvocationTargetException wrapping
		// another one that wraps X gives X. The loop stops at a wrapper without a cause.
		while (e instanceof InvocationTargetException && e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	/**
	 * Business errors are shown with their message only; other errors are reported and shown with
	 * their details. Cancellations are ignored.
	 */
	public static void handleException(Throwable e) {
		// Unwrapping first lets a BusinessException thrown through reflection still be shown with
		// its own message.
		e = unwrap(e);
		if (e == null || isCanceled(e)) {
			return;
		}
		if (e instanceof BusinessException) {
			// Business errors are logged at info level and are not tracked.
			logger.info("Business error: " + e.getMessage());
			showError("Error", e.getMessage());
		} else {
			// Other errors are tracked through LoggerService. The dialog gets no message of its
			// own, only the exception for its details.
			LoggerService.INSTANCE.trackError("Unexpected error: " + e, e);
			showError("Unexpected Error", null, e, null);
		}
	}

	public static void handleException(String message, Throwable e) {
		e = unwrap(e);
		if (e == null || isCanceled(e)) {
			return;
		}
		// Here the caller's message is the dialog text for both kinds. Only non-business errors
		// are tracked, but the exception is passed to the dialog either way.
		if (!(e instanceof BusinessException)) {
			LoggerService.INSTANCE.trackError(message, e);
		}
		showError("Error", message, e, null);
	}

	public static void handleException(IStatus status) {
		// OK and CANCEL statuses are ignored. Every other severity, warnings included, is tracked
		// and shown.
		if (status == null || status.isOK() || status.getSeverity() == IStatus.CANCEL) {
			return;
		}
		LoggerService.INSTANCE.trackError(status.getMessage(), status.getException());
		syncExec(() -> ErrorDialog.openError(getMainShell(), "Error", null, status));
	}

	/**
	 * Only logs, nothing is shown.
	 */
	public static void logException(Throwable e) {
		// String.valueOf keeps a null exception from failing the log call.
		logger.error(String.valueOf(e), e);
	}

	/**
	 * The message to show for an error, or null when the user cancelled. Unexpected errors are
	 * reported.
	 */
	public static ErrorInfo processException(String message, Throwable e) {
		e = unwrap(e);
		if (e == null || isCanceled(e)) {
			return null;
		}
		// Business errors keep their plain message. Other errors use toString, which starts with
		// the exception class name.
		String text = e instanceof BusinessException ? e.getMessage() : e.toString();
		if (!(e instanceof BusinessException)) {
			// The tracked text is the caller's message, or the error text when that message is
			// blank.
			LoggerService.INSTANCE.trackError(Dtils.firstNotBlank(message, text), e);
		}
		// For example, the message "Load failed" and a business error "Bad file" give "Load
		// failed: Bad file".
		return new ErrorInfo(Dtils.isBlank(message) ? text : message + ": " + text);
	}

	/**
	 * Used by the listener and action factories below, so a failure in a callback ends in a dialog
	 * and does not reach the SWT event loop.
	 */
	public static void runInErrorGuard(CheckedRunnable runnable) {
		try {
			runnable.run();
		} catch (Throwable e) {
			handleException(e);
		}
	}

	/**
	 * The default value is also returned after a cancellation, which handleException drops without
	 * any message.
	 */
	public static <T> T callInErrorGuard(CheckedSupplier<T> supplier, T defaultValue) {
		try {
			return supplier.get();
		} catch (Throwable e) {
			handleException(e);
			return defaultValue;
		}
	}

	// ---------------------------------------------------------------- dialogs

	public static boolean isOk(int result) {
		return result == Window.OK;
	}

	public static boolean isCancel(int result) {
		return result == Window.CANCEL;
	}

	/**
	 * Opens the dialog on the UI thread and blocks the caller until it closes, then returns its
	 * return code.
	 */
	public static int openDialog(Window dialog) {
		return syncCall(dialog::open);
	}

	public static boolean openQuestion(String title, String message) {
		// True when the user answers Yes.
		return syncCall(() -> MessageDialog.openQuestion(getMainShell(), title, message));
	}

	public static void openWarning(String title, String message) {
		syncExec(() -> MessageDialog.openWarning(getMainShell(), title, message));
	}

	private static void showMessage(RfeMessageType type, String title, String message, String details,
			List<RfeMessageAction> actions) {
		// The info, warning and plain error helpers all come here, so their dialogs are always
		// created on the UI thread with the main shell as parent.
		syncExec(() -> new RfeMessageDialog(getMainShell(), type, title, message, details, actions).open());
	}

	public static void showInfo(String title, String message) {
		showMessage(RfeMessageType.info, title, message, null, null);
	}

	public static void showInfo(String title, String message, List<RfeMessageAction> actions) {
		showMessage(RfeMessageType.info, title, message, null, actions);
	}

	public static void showWarning(String title, String message) {
		showMessage(RfeMessageType.warning, title, message, null, null);
	}

	public static void showError(String title, String message) {
		showMessage(RfeMessageType.error, title, message, null, null);
	}

	public static void showError(String title, String message, String details) {
		showMessage(RfeMessageType.error, title, message, details, null);
	}

	/**
	 * The exception's stack trace becomes the details; actions are the dialog's buttons.
	 */
	public static void showError(String title, String message, Throwable e, List<RfeMessageAction> actions) {
		// Uses the dialog constructor that takes the exception in place of a details string.
		syncExec(() -> new RfeMessageDialog(getMainShell(), RfeMessageType.error, title, message, e, actions).open());
	}

	public static void showLongText(String title, Object text) {
		// A null text is shown as an empty string; any other object is shown through toString.
		syncExec(() -> new LongTextDialog(getMainShell(), title, null, text == null ? "" : text.toString(), false).open());
	}

	/**
	 * The entered text, or null when cancelled.
	 */
	public static String openInput(String title, String message) {
		return openInput(title, message, null);
	}

	public static String openInput(String title, String message, String initialValue) {
		return syncCall(() -> {
			// No input validator is set, so any text, even empty, can be confirmed.
			InputDialog dialog = new InputDialog(getMainShell(), title, message, initialValue, null);
			return isOk(dialog.open()) ? dialog.getValue() : null;
		});
	}

	/**
	 * Shows the message as the dialog's error and focuses the control when its text is blank.
	 */
	public static boolean validateNotBlank(TitleAreaDialog dialog, Control control, String message) {
		// The cast makes dialog::setErrorMessage the error consumer of the other overload.
		return validateNotBlank((Consumer<String>) dialog::setErrorMessage, control, message);
	}

	public static boolean validateNotBlank(Consumer<String> errorConsumer, Control control, String message) {
		// getWidgetText reads the text through reflection, so any control with a getText method
		// works; for others it returns null.
		if (Dtils.isBlank(getWidgetText(control))) {
			errorConsumer.accept(message);
			// Focus moves to the offending control so the user can correct it at once.
			control.setFocus();
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- file dialogs

	private static String[] toFilterExtensions(Collection<String> extns) {
		// Turns plain extensions into patterns. For example, "csv" becomes "*.csv", while "*" and
		// "*.txt" stay as they are. A null list gives null, so no filter is set.
		return extns == null ? null
				: extns.stream().map(e -> e.startsWith("*") ? e : "*." + e).toArray(String[]::new);
	}

	private static FileDialog newFileDialog(int style, String fileName, Collection<String> extns, String defaultDirPref) {
		FileDialog dialog = new FileDialog(getMainShell(), style);
		// A lone "*" means any file, so it is not put into the name field.
		if (Dtils.isNotBlank(fileName) && !fileName.equals("*")) {
			dialog.setFileName(fileName);
		}
		String[] filters = toFilterExtensions(extns);
		if (filters != null) {
			dialog.setFilterExtensions(filters);
		}
		// The preference key chooses the starting folder; a blank preference leaves the platform
		// default.
		String dir = Preferences.getString(defaultDirPref);
		if (Dtils.isNotBlank(dir)) {
			dialog.setFilterPath(dir);
		}
		return dialog;
	}

	/**
	 * extns are plain extensions like "csv"; "*" allows any file. Returns null when cancelled.
	 */
	public static String openFileSaveDialog(String fileName, List<String> extns) {
		return syncCall(() -> {
			FileDialog dialog = newFileDialog(SWT.SAVE, fileName, extns, "general.defaultFileSaveDir");
			// With overwrite on, the dialog asks for confirmation when the chosen file exists. The
			// result is the chosen path.
			dialog.setOverwrite(true);
			return dialog.open();
		});
	}

	public static String openFileSaveDialog(String fileName, String extn) {
		return openFileSaveDialog(fileName, Dtils.listOf(extn));
	}

	public static String openFileOpenDialog(String fileName, List<String> extns) {
		// Same as the save dialog, but starts in the default open folder and has no overwrite
		// prompt.
		return syncCall(() -> newFileDialog(SWT.OPEN, fileName, extns, "general.defaultFileOpenDir").open());
	}

	public static String openFileOpenDialog(String fileName, String extn) {
		return openFileOpenDialog(fileName, Dtils.listOf(extn));
	}

	public static String openDirOpenDialog(String message, String filterPath) {
		return openDirDialog(message, filterPath, PathMode.open);
	}

	public static String openDirDialog(String message, String path, PathMode mode) {
		return syncCall(() -> {
			// The mode chooses both the SWT style and which preference supplies the starting
			// folder.
			DirectoryDialog dialog = new DirectoryDialog(getMainShell(), mode == PathMode.save ? SWT.SAVE : SWT.OPEN);
			if (message != null) {
				dialog.setMessage(message);
			}
			// An explicit path wins over the preference folder.
			dialog.setFilterPath(Dtils.isNotBlank(path) ? path
					: Preferences.getString(mode == PathMode.save ? "general.defaultFileSaveDir" : "general.defaultFileOpenDir"));
			return dialog.open();
		});
	}

	/**
	 * filterExtns are patterns like "*.csv", filterNames their captions.
	 */
	public static String openFileDialog(String path, List<String> filterNames, List<String> filterExtns, PathMode mode) {
		// Style 0 keeps this to a single selection; the chosen path or null is returned.
		return syncCall(() -> newPathDialog(path, filterNames, filterExtns, mode, 0).open());
	}

	public static List<String> openFilesDialog(String path, List<String> filterNames, List<String> filterExtns, PathMode mode) {
		return syncCall(() -> {
			FileDialog dialog = newPathDialog(path, filterNames, filterExtns, mode, SWT.MULTI);
			// A cancelled dialog gives an empty list, never null.
			if (dialog.open() == null) {
				return new ArrayList<String>();
			}
			// getFileNames returns bare names, so each is joined to the chosen folder; for
			// example, folder C:/data and name a.csv give C:/data/a.csv made absolute.
			return Arrays.stream(dialog.getFileNames()).map(name -> new File(dialog.getFilterPath(), name).getAbsolutePath())
					.collect(Collectors.toList());
		});
	}

	private static FileDialog newPathDialog(String path, List<String> filterNames, List<String> filterExtns, PathMode mode, int style) {
		boolean save = mode == PathMode.save;
		// No file name is passed here, because the name is taken from path below.
		FileDialog dialog = newFileDialog((save ? SWT.SAVE : SWT.OPEN) | style, null, filterExtns,
				save ? "general.defaultFileSaveDir" : "general.defaultFileOpenDir");
		if (filterNames != null && !filterNames.isEmpty()) {
			// Names pair with extension patterns by index, so both lists should have the same
			// order.
			dialog.setFilterNames(filterNames.toArray(new String[0]));
		}
		if (Dtils.isNotBlank(path)) {
			File file = new File(path);
			// A folder becomes the starting folder. A file pre-fills its name and starts in its
			// parent folder. Both override the preference folder set by newFileDialog.
			if (file.isDirectory()) {
				dialog.setFilterPath(file.getAbsolutePath());
			} else {
				dialog.setFileName(file.getName());
				if (file.getParentFile() != null) {
					dialog.setFilterPath(file.getParentFile().getAbsolutePath());
				}
			}
		}
		// The overwrite prompt is shown only in save mode.
		dialog.setOverwrite(save);
		return dialog;
	}

	// ---------------------------------------------------------------- status line

	private static IStatusLineManager getStatusLineManager() {
		// The active part's action bars come first, so the message appears in the status line of
		// the view or editor in use.
		IWorkbenchPage page = getWorkbenchPage();
		IWorkbenchPart part = page == null ? null : page.getActivePart();
		if (part != null && part.getSite() instanceof IViewSite) {
			return ((IViewSite) part.getSite()).getActionBars().getStatusLineManager();
		}
		if (part != null && part.getSite() instanceof IEditorSite) {
			return ((IEditorSite) part.getSite()).getActionBars().getStatusLineManager();
		}
		// Otherwise the window's own status line is used, which needs the workbench window
		// implementation class; any other window gives null and the message is dropped.
		IWorkbenchWindow window = getWorkbenchWindow();
		return window instanceof org.eclipse.ui.internal.WorkbenchWindow
				? ((org.eclipse.ui.internal.WorkbenchWindow) window).getStatusLineManager()
				: null;
	}

	private static void setStatus(String message, String imageId, boolean error) {
		// The message is logged before any checks, so it is recorded even without a workbench.
		logger.info("Status: " + message);
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		syncExec(() -> {
			IStatusLineManager mgr = getStatusLineManager();
			if (mgr == null) {
				return;
			}
			// Errors go to the error slot, which JFace shows in place of the normal message. A
			// normal message first clears any error so that it becomes visible.
			if (error) {
				mgr.setErrorMessage(UIResources.getImage(imageId), message);
			} else {
				mgr.setErrorMessage(null);
				mgr.setMessage(UIResources.getImage(imageId), message);
			}
		});
	}

	public static void setStatusInfo(String message) {
		setStatus(message, UIResources.StatusSuccess, false);
	}

	public static void setStatusWarn(String message) {
		setStatus(message, UIResources.StatusWarning, false);
	}

	public static void setStatusError(String message) {
		setStatus(message, UIResources.StatusError, true);
	}

	// ---------------------------------------------------------------- widgets

	public static GridData newGridDataFilling() {
		// Fills the cell and grabs extra space in both directions.
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	public static GridData newGridDataFillingHorizontal() {
		// Fills and grabs horizontally and is centred vertically without growing.
		return new GridData(SWT.FILL, SWT.CENTER, true, false);
	}

	public static GridData newGridDataLeftCenterNoFill() {
		return new GridData(SWT.LEFT, SWT.CENTER, false, false);
	}

	public static GridLayout newGridLayout() {
		// One column, without making columns the same width.
		return new GridLayout(1, false);
	}

	/**
	 * margin is used for width and height, spacing for both directions.
	 */
	public static GridLayout newGridLayout(int numColumns, int margin, int spacing) {
		// For example, newGridLayout(2, 5, 3) gives two columns of unequal width, 5 pixel margins
		// all round and 3 pixels between cells.
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = margin;
		layout.marginHeight = margin;
		layout.horizontalSpacing = spacing;
		layout.verticalSpacing = spacing;
		return layout;
	}

	public static boolean isDisposed(Object widget) {
		// Null counts as disposed, a viewer is judged by its control, and any other non-null
		// object counts as live.
		if (widget instanceof Widget) {
			return ((Widget) widget).isDisposed();
		}
		if (widget instanceof Viewer) {
			return isDisposed(((Viewer) widget).getControl());
		}
		return widget == null;
	}

	/** A widget is disposed on the UI thread, also when a job calls this. */
	public static void dispose(Object widget) {
		// The check is repeated on the UI thread because the widget may be disposed between the
		// first check and the moment the runnable runs.
		if (widget instanceof Widget && !((Widget) widget).isDisposed()) {
			syncExec(() -> {
				if (!((Widget) widget).isDisposed()) {
					((Widget) widget).dispose();
				}
			});
		} else if (widget instanceof Disposable) {
			((Disposable) widget).dispose();
		}
	}

	/**
	 * Runs on the calling thread, so it must be called on the UI thread, as SWT requires for
	 * widget access.
	 */
	public static void disposeChildren(Composite composite) {
		if (!isDisposed(composite)) {
			for (Control child : composite.getChildren()) {
				child.dispose();
			}
		}
	}

	public static boolean setFocus(Object control) {
		// False for non-controls, for disposed controls, and when the control refuses focus.
		return control instanceof Control && !((Control) control).isDisposed() && ((Control) control).setFocus();
	}

	public static void updateLayout(Composite composite) {
		if (!isDisposed(composite)) {
			// layout(true, true) drops cached sizes and lays out every descendant, not only direct
			// children.
			composite.layout(true, true);
		}
	}

	public static void enable(Control... controls) {
		// Null and disposed controls are skipped; disable below does the same.
		Arrays.stream(controls).filter(c -> !isDisposed(c)).forEach(c -> c.setEnabled(true));
	}

	public static void disable(Control... controls) {
		Arrays.stream(controls).filter(c -> !isDisposed(c)).forEach(c -> c.setEnabled(false));
	}

	public static void select(Button... buttons) {
		// Unlike enable, there is no null check, so every button must be non-null.
		Arrays.stream(buttons).forEach(b -> b.setSelection(true));
	}

	public static void unselect(Button... buttons) {
		Arrays.stream(buttons).forEach(b -> b.setSelection(false));
	}

	/** A text not created yet (null) is left as it is. */
	public static void clearText(Text text) {
		if (text != null) {
			text.setText("");
		}
	}

	public static void setText(Text text, String value) {
		// Unlike clearText, the Text itself must not be null; a null value is shown as empty.
		text.setText(value == null ? "" : value);
	}

	/**
	 * Keeps the button enabled only while the text is not empty (blank counts as empty when
	 * trim).
	 */
	public static void addTextNonEmptyEnabler(boolean trim, Button button, Text text) {
		// For example, with trim on, the text "  " disables the button; with trim off, it enables
		// it.
		Runnable update = () -> button.setEnabled(!(trim ? text.getText().trim() : text.getText()).isEmpty());
		text.addModifyListener(e -> update.run());
		// Runs once at once so the button starts in the right state before the first edit.
		update.run();
	}

	public static void beep() {
		getDisplay().beep();
	}

	public static boolean isEnterKey(KeyEvent e) {
		// Accepts both the main Enter key and the keypad Enter key.
		return e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR;
	}

	public static boolean isDownKey(KeyEvent e) {
		return e.keyCode == SWT.ARROW_DOWN;
	}

	public static SelectionAdapter newSelectionAdapter(Consumer<SelectionEvent> consumer) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Errors in the consumer go through runInErrorGuard, so the user sees a dialog and
				// the event loop keeps running.
				runInErrorGuard(() -> consumer.accept(e));
			}
		};
	}

	public static SelectionListener newSelectionListener(Consumer<SelectionEvent> consumer) {
		return newSelectionAdapter(consumer);
	}

	/**
	 * The consumer gets the widget's text.
	 */
	public static ModifyListener newModifyListener(Consumer<String> consumer) {
		// The consumer gets the text of the widget that fired the event, read through reflection.
		return e -> runInErrorGuard(() -> consumer.accept(getWidgetText(e.widget)));
	}

	private static String getWidgetText(Widget widget) {
		try {
			// Looks up a public getText method; for a widget without one, or when the call fails,
			// the result is null.
			Object text = widget.getClass().getMethod("getText").invoke(widget);
			return text == null ? null : text.toString();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public static KeyAdapter newKeyPressedAdapter(Consumer<KeyEvent> consumer) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Reports failures the same way as the selection adapter.
				runInErrorGuard(() -> consumer.accept(e));
			}
		};
	}

	public static MouseListener mouseDoubleClick(Consumer<MouseEvent> consumer) {
		return new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Only double clicks are handled; single clicks and button presses are ignored.
				runInErrorGuard(() -> consumer.accept(e));
			}
		};
	}

	public static MouseListener newMouseDoubleClickListener(Runnable runnable) {
		return mouseDoubleClick(e -> runnable.run());
	}

	public static MouseListener onMouseDoubleClick(Runnable runnable) {
		return mouseDoubleClick(e -> runnable.run());
	}

	public static LabelProvider newLabelProvider(Function<Object, String> textProvider) {
		return newLabelProvider(textProvider, null);
	}

	/**
	 * A null image provider gives elements no image.
	 */
	public static LabelProvider newLabelProvider(Function<Object, String> textProvider, Function<Object, Image> imageProvider) {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				return textProvider.apply(element);
			}

			@Override
			public Image getImage(Object element) {
				return imageProvider == null ? null : imageProvider.apply(element);
			}
		};
	}

	/**
	 * Replaces the parent's children with the created control.
	 */
	public static <T extends Control> T createControls(Composite parent, Function<Composite, T> creator) {
		// Old children are disposed before the new control is created, and the layout comes last
		// so the new control gets its size.
		disposeChildren(parent);
		T control = creator.apply(parent);
		parent.layout(true, true);
		return control;
	}

	public static Action newAction(String text, Runnable runnable) {
		// The null here selects the overload with a String image id, not the one with an int
		// style.
		return newAction(text, null, runnable);
	}

	/**
	 * style is one of the IAction.AS_* styles, e.g. AS_CHECK_BOX.
	 */
	public static Action newAction(String text, int style, Runnable runnable) {
		// This overload sets no image. Failures in the runnable are reported like any other action
		// failure.
		Action action = new Action(text, style) {
			@Override
			public void run() {
				runInErrorGuard(runnable::run);
			}
		};
		return action;
	}

	public static Action newAction(String text, String imageId, Runnable runnable) {
		Action action = new Action(text) {
			@Override
			public void run() {
				runInErrorGuard(runnable::run);
			}
		};
		if (imageId != null) {
			// The image id is turned into a descriptor through UIResources; a null id leaves the
			// action without an image.
			action.setImageDescriptor(UIResources.getImageDescriptor(imageId));
		}
		return action;
	}

	public static Button newButton(Composite parent, String text, Runnable runnable) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		// Clicks go through newSelectionAdapter, so failures in the runnable are shown and do not
		// reach the event loop.
		button.addSelectionListener(newSelectionAdapter(e -> runnable.run()));
		return button;
	}

	public static ToolItem newToolItemButton(ToolBar toolBar, String text, String imageId, Runnable runnable) {
		return newToolItemButton(toolBar, text, null, imageId, runnable);
	}

	public static ToolItem newToolItemButton(ToolBar toolBar, String text, String tooltip, String imageId, Runnable runnable) {
		return newToolItem(toolBar, SWT.PUSH, text, tooltip, imageId, runnable);
	}

	public static ToolItem newToolItemButtonToggle(ToolBar toolBar, String text, String tooltip, String imageId,
			boolean selected, Consumer<Boolean> listener) {
		// A one-element array lets the listener lambda read the item that this same call is
		// creating.
		ToolItem[] item = new ToolItem[1];
		item[0] = newToolItem(toolBar, SWT.CHECK, text, tooltip, imageId, () -> listener.accept(item[0].getSelection()));
		// The initial state is set after the listener is attached. Setting the selection from code
		// does not fire a selection event, so the listener is not called here.
		item[0].setSelection(selected);
		return item[0];
	}

	private static ToolItem newToolItem(ToolBar toolBar, int style, String text, String tooltip, String imageId, Runnable runnable) {
		ToolItem item = new ToolItem(toolBar, style);
		// Null text, tooltip or image are left unset.
		if (text != null) {
			item.setText(text);
		}
		if (tooltip != null) {
			item.setToolTipText(tooltip);
		}
		if (imageId != null) {
			item.setImage(UIResources.getImage(imageId));
		}
		// A null runnable adds no listener, which the drop-down item below relies on to add its
		// own.
		if (runnable != null) {
			item.addSelectionListener(newSelectionAdapter(e -> runnable.run()));
		}
		return item;
	}

	/**
	 * A drop down item whose menu is built by the consumer each time it opens.
	 */
	public static ToolItem newToolItemMenu(ToolBar toolBar, String text, String imageId, String tooltip, Consumer<Menu> menuBuilder) {
		ToolItem item = newToolItem(toolBar, SWT.DROP_DOWN, text, tooltip, imageId, null);
		// Holds the menu built last. Each click disposes it before building a new one, and
		// disposing the item disposes the last one.
		Menu[] current = new Menu[1];
		item.addDisposeListener(e -> dispose(current[0]));
		item.addSelectionListener(newSelectionAdapter(e -> {
			dispose(current[0]);
			Menu menu = new Menu(toolBar.getShell(), SWT.POP_UP);
			current[0] = menu;
			menuBuilder.accept(menu);
			// The menu opens right below the item: the item's bottom edge is converted from tool
			// bar coordinates to display coordinates.
			Rectangle bounds = item.getBounds();
			menu.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
			menu.setVisible(true);
		}));
		return item;
	}

	public static MenuItem newMenuItem(Menu menu, String text, Consumer<SelectionEvent> consumer) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addSelectionListener(newSelectionAdapter(consumer));
		return item;
	}

	public static MenuItem newMenuItemCheck(Menu menu, String text, boolean checked, Consumer<Boolean> consumer) {
		MenuItem item = new MenuItem(menu, SWT.CHECK);
		item.setText(text);
		item.setSelection(checked);
		item.addSelectionListener(newSelectionAdapter(e -> consumer.accept(item.getSelection())));
		return item;
	}

	public static CLabel newToolItemLabel(ToolBar toolBar, String text) {
		// A separator item that hosts a control, with a fixed width of 300 pixels.
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		CLabel label = new CLabel(toolBar, SWT.NONE);
		label.setText(text);
		item.setControl(label);
		item.setWidth(300);
		return label;
	}

	public static void newToolItemSpacer(ToolBar toolBar, int width) {
		// An empty separator used as a fixed gap of the given width.
		new ToolItem(toolBar, SWT.SEPARATOR).setWidth(width);
	}

	public static Text newToolItemTextSearch(ToolBar toolBar, String message, Consumer<String> onChange) {
		return newToolItemTextSearch(toolBar, message, null, onChange);
	}

	/**
	 * A search box in the tool bar; onChange gets the text on every change.
	 */
	public static Text newToolItemTextSearch(ToolBar toolBar, String message, String tooltip, Consumer<String> onChange) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		// A search field with its own search and cancel icons, hosted in a separator item 200
		// pixels wide.
		Text text = new Text(toolBar, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		text.setMessage(message);
		if (tooltip != null) {
			text.setToolTipText(tooltip);
		}
		text.addModifyListener(newModifyListener(onChange));
		item.setControl(text);
		item.setWidth(200);
		return text;
	}

	/**
	 * Adds a drop down button whose menu the consumer fills each time it opens. Clicking the button
	 * runs the action, or opens the menu when there is none.
	 */
	public static void addToolbarManagerMenu(IToolBarManager toolBar, String text, String imageId, String tooltip,
			Runnable runnable, Consumer<RfeMenuManager> menuBuilder) {
		IMenuCreator creator = new IMenuCreator() {
			// Each getMenu call disposes the previous manager and its menu before building a new
			// one.
			private MenuManager manager;

			@Override
			public Menu getMenu(Control parent) {
				dispose();
				manager = new MenuManager();
				// With removeAllWhenShown, the items are cleared on every show and menuBuilder
				// fills the menu again, so its content is always current.
				manager.setRemoveAllWhenShown(true);
				manager.addMenuListener(mgr -> menuBuilder.accept(new RfeMenuManager(mgr)));
				return manager.createContextMenu(parent);
			}

			@Override
			public Menu getMenu(Menu parent) {
				// Returns null, so the action cannot be shown as a cascading submenu.
				return null;
			}

			@Override
			public void dispose() {
				if (manager != null) {
					manager.dispose();
					manager = null;
				}
			}
		};
		Action action = new Action(text, IAction.AS_DROP_DOWN_MENU) {
			@Override
			public void runWithEvent(Event event) {
				// With a runnable, the main part of the button runs it and only the arrow opens
				// the menu. Without one, the main part opens the same menu below the item.
				if (runnable != null) {
					runInErrorGuard(runnable::run);
				} else if (event.widget instanceof ToolItem) {
					ToolItem item = (ToolItem) event.widget;
					Menu menu = creator.getMenu(item.getParent());
					Rectangle bounds = item.getBounds();
					menu.setLocation(item.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
					menu.setVisible(true);
				}
			}
		};
		action.setMenuCreator(creator);
		action.setToolTipText(tooltip);
		if (imageId != null) {
			action.setImageDescriptor(UIResources.getImageDescriptor(imageId));
		}
		toolBar.add(action);
	}

	public static TableViewerColumn createTableViewerColumn(TableViewer viewer, String title, int width,
			ColumnLabelProvider labelProvider) {
		return createTableViewerColumn(viewer, title, null, width, labelProvider);
	}

	/**
	 * A positive sortColumn marks this column as the one the table is sorted by.
	 */
	public static TableViewerColumn createTableViewerColumn(TableViewer viewer, String title, int width, int sortColumn,
			ColumnLabelProvider labelProvider) {
		TableViewerColumn column = createTableViewerColumn(viewer, title, null, width, labelProvider);
		// Any positive value marks the column. Only the header's ascending sort indicator is set;
		// the rows are not sorted here.
		if (sortColumn > 0) {
			viewer.getTable().setSortColumn(column.getColumn());
			viewer.getTable().setSortDirection(SWT.UP);
		}
		return column;
	}

	public static TableViewerColumn createTableViewerColumn(TableViewer viewer, String title, String imageId, int width,
			ColumnLabelProvider labelProvider) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tc = column.getColumn();
		tc.setText(title);
		tc.setWidth(width);
		// Table columns can be resized and dragged to a new place. Tree columns below can only be
		// resized.
		tc.setResizable(true);
		tc.setMoveable(true);
		if (imageId != null) {
			tc.setImage(UIResources.getImage(imageId));
		}
		column.setLabelProvider(labelProvider);
		return column;
	}

	public static TreeViewerColumn createViewerColumn(TreeViewer viewer, String title, int width, ColumnLabelProvider labelProvider) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn tc = column.getColumn();
		tc.setText(title);
		tc.setWidth(width);
		tc.setResizable(true);
		column.setLabelProvider(labelProvider);
		return column;
	}

	// ---------------------------------------------------------------- viewers

	public static Object getSelection(Viewer viewer) {
		// Returns only the first element; a selection that is not structured gives null.
		return viewer.getSelection() instanceof IStructuredSelection
				? ((IStructuredSelection) viewer.getSelection()).getFirstElement()
				: null;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getSelections(Viewer viewer) {
		// The list is a copy, so the caller may change it without touching the viewer.
		return viewer.getSelection() instanceof IStructuredSelection
				? new ArrayList<>(((IStructuredSelection) viewer.getSelection()).toList())
				: new ArrayList<>();
	}

	public static void setSelection(Viewer viewer, Object element) {
		// Null clears the selection, and the true flag scrolls the new selection into view.
		viewer.setSelection(element == null ? StructuredSelection.EMPTY : new StructuredSelection(element), true);
	}

	/**
	 * Both switch to the UI thread; a disposed viewer is left alone.
	 */
	public static void refreshViewer(StructuredViewer viewer, Object element) {
		// refresh reloads the element's children from the content provider, while updateViewer
		// below only redraws its labels.
		syncExec(() -> {
			if (!isDisposed(viewer)) {
				viewer.refresh(element);
			}
		});
	}

	public static void updateViewer(StructuredViewer viewer, Object element) {
		syncExec(() -> {
			if (!isDisposed(viewer)) {
				viewer.update(element, null);
			}
		});
	}

	public static int getRowsCount(ColumnViewer viewer) {
		Control control = viewer.getControl();
		// For a tree this counts top-level items only, not their descendants.
		if (control instanceof Table) {
			return ((Table) control).getItemCount();
		}
		return control instanceof Tree ? ((Tree) control).getItemCount() : 0;
	}

	public static List<String> getColumns(ColumnViewer viewer) {
		Control control = viewer.getControl();
		if (control instanceof Table) {
			// Column header texts in creation order; other controls give an empty list.
			return Arrays.stream(((Table) control).getColumns()).map(TableColumn::getText).collect(Collectors.toList());
		}
		if (control instanceof Tree) {
			return Arrays.stream(((Tree) control).getColumns()).map(TreeColumn::getText).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	public static void insertAndHighlightText(StyledText styledText, String text) {
		// When the text is already present, its first occurrence is highlighted and nothing is
		// added.
		int index = styledText.getText().indexOf(text);
		if (index < 0) {
			// Appended text is set off by a blank line. For example, with 3 characters present the
			// prefix is two newlines, so the text starts at offset 5.
			String prefix = styledText.getCharCount() > 0 ? "\n\n" : "";
			index = styledText.getCharCount() + prefix.length();
			styledText.append(prefix + text);
		}
		// The selection spans exactly the text, and showSelection scrolls it into view.
		styledText.setSelection(index, index + text.length());
		styledText.showSelection();
		styledText.setFocus();
	}

	// ---------------------------------------------------------------- fonts, colours

	public static boolean isDarkMode() {
		// The result is kept after the first successful read. A failure returns false without
		// storing it, so the next call tries again.
		if (darkMode == null) {
			try {
				IThemeEngine engine = PlatformUI.getWorkbench().getService(IThemeEngine.class);
				// Any active theme whose id contains "dark", in any case, counts as dark.
				darkMode = engine != null && engine.getActiveTheme() != null
						&& engine.getActiveTheme().getId().toLowerCase().contains("dark");
			} catch (Throwable e) {
				return false;
			}
		}
		return darkMode;
	}

	/**
	 * The bundled mono font when it is loaded, else the platform's text font.
	 */
	private static Font getMonoFont() {
		FontRegistry registry = JFaceResources.getFontRegistry();
		// The choice is made once, on the first call of the session. Later calls return the
		// registered font even if the font settings change.
		if (!registry.hasValueFor(MONO_FONT)) {
			// The bundled font is used when it was loaded at startup or a setting records that it
			// was installed earlier.
			boolean bundled = consolasInitializedInThisSession || SettingsService.INSTANCE.isConsolasFontInitialized();
			// The bundled font is set at size 10, normal style. Otherwise the font data of the
			// platform text font is copied.
			registry.put(MONO_FONT, bundled ? new FontData[] { new FontData("JetBrains Mono", 10, SWT.NORMAL) }
					: JFaceResources.getTextFont().getFontData());
		}
		return registry.get(MONO_FONT);
	}

	/**
	 * Editors and dialogs share the one registered mono font; the registry owns the font, so
	 * callers must not dispose it.
	 */
	public static Font getEditorTextFont() {
		return getMonoFont();
	}

	public static Font getDialogTextFont() {
		return getMonoFont();
	}

	public static Font getGridTextFont() {
		// Grids use the dialog font, not the mono font.
		return JFaceResources.getDialogFont();
	}

	public static String rgb2Hex(RGB rgb) {
		// For example, RGB(255, 128, 0) gives "#FF8000"; null gives null.
		return rgb == null ? null : String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
	}

	/**
	 * Null for a blank or invalid value. Accepts "#RRGGBB" and "RRGGBB".
	 */
	public static RGB hex2Rgb(String hex) {
		if (Dtils.isBlank(hex)) {
			return null;
		}
		// Surrounding spaces are trimmed and one leading "#" is removed.
		String value = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
		if (!value.matches("[0-9a-fA-F]{6}")) {
			return null;
		}
		// For example, "1A2B3C" is 0x1A2B3C, which splits into red 26, green 43 and blue 60.
		int rgb = Integer.parseInt(value, 16);
		return new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	// ---------------------------------------------------------------- workbench

	public static IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}

	public static IWorkbenchWindow getWorkbenchWindow() {
		IWorkbench workbench = getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// getActiveWorkbenchWindow returns null off the UI thread or with no window active, so the
		// first open window is used instead.
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		return window;
	}

	public static IWorkbenchPage getWorkbenchPage() {
		IWorkbenchWindow window = getWorkbenchWindow();
		// Null when there is no window.
		return window == null ? null : window.getActivePage();
	}

	public static ISelectionService getSelectionService() {
		IWorkbenchWindow window = getWorkbenchWindow();
		return window == null ? null : window.getSelectionService();
	}

	/**
	 * The main window's shell; before it exists the active shell.
	 */
	public static Shell getMainShell() {
		// The stored main shell can be read from any thread. Only the fallback needs the UI
		// thread.
		if (Application.mainShell != null && !Application.mainShell.isDisposed()) {
			return Application.mainShell;
		}
		return syncCall(() -> {
			IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? getWorkbenchWindow() : null;
			// Before any window exists this is the display's active shell, which may be null.
			return window != null ? window.getShell() : getDisplay().getActiveShell();
		});
	}

	public static void bringMainShellIntoFocus() {
		syncExec(() -> {
			Shell shell = getMainShell();
			if (shell != null) {
				// The window is restored from minimized before it is brought to the front.
				shell.setMinimized(false);
				shell.forceActive();
			}
		});
	}

	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getWorkbenchPage();
		return page == null ? null : page.getActiveEditor();
	}

	public static QueryEditor getActiveSoqlEditor() {
		IEditorPart editor = getActiveEditor();
		// Null when the active editor is of another kind; getActiveApexEditor below works the same
		// way.
		return editor instanceof QueryEditor ? (QueryEditor) editor : null;
	}

	public static ApexEditor getActiveApexEditor() {
		IEditorPart editor = getActiveEditor();
		return editor instanceof ApexEditor ? (ApexEditor) editor : null;
	}

	public static List<IEditorReference> getEditorReferences() {
		IWorkbenchPage page = getWorkbenchPage();
		// A fresh list on each call; empty without a page.
		return page == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(page.getEditorReferences()));
	}

	public static List<IEditorReference> getEditorReferences(String editorId) {
		// The editor id must not be null.
		return getEditorReferences().stream().filter(ref -> editorId.equals(ref.getId())).collect(Collectors.toList());
	}

	public static IEditorReference getEditorReference(IEditorInput input) {
		for (IEditorReference ref : getEditorReferences()) {
			try {
				// Reading an input can fail for an editor that cannot be restored; such editors
				// are skipped with a warning.
				if (Objects.equals(ref.getEditorInput(), input)) {
					return ref;
				}
			} catch (PartInitException e) {
				logger.warn("Could not read the input of editor " + ref.getId() + ": " + e);
			}
		}
		return null;
	}

	/**
	 * All open editors, restored if needed.
	 */
	public static List<IEditorPart> getEditors() {
		// getEditor(true) restores editors not created yet, which can be slow with many tabs.
		// Editors that fail to restore are dropped.
		return getEditorReferences().stream().map(ref -> ref.getEditor(true)).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public static List<IEditorPart> getEditors(String editorId, IEditorInput input) {
		IWorkbenchPage page = getWorkbenchPage();
		if (page == null) {
			return new ArrayList<>();
		}
		// An editor must match both the id and the input.
		return Arrays.stream(page.findEditors(input, editorId, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT))
				.map(ref -> ref.getEditor(true)).filter(Objects::nonNull).collect(Collectors.toList());
	}

	public static IEditorPart openEditor(String editorId, IEditorInput input) {
		return syncCall(() -> {
			try {
				// Needs an active page. A PartInitException is passed on as whatever SysEx.handle
				// returns for it.
				return getWorkbenchPage().openEditor(input, editorId);
			} catch (PartInitException e) {
				throw SysEx.handle(e);
			}
		});
	}

	/**
	 * Brings the last opened editor of the kind to the front.
	 */
	public static void activateLastEditor(String editorId) {
		IWorkbenchPage page = getWorkbenchPage();
		List<IEditorReference> refs = getEditorReferences(editorId);
		// The last reference in page order counts as the last opened editor, and it is restored if
		// needed before activation.
		IEditorPart editor = refs.isEmpty() ? null : refs.get(refs.size() - 1).getEditor(true);
		if (page != null && editor != null) {
			page.activate(editor);
		}
	}

	public static void closeEditors(String editorId) {
		IWorkbenchPage page = getWorkbenchPage();
		if (page != null) {
			// Passing false closes the editors without saving and without asking.
			page.closeEditors(getEditorReferences(editorId).toArray(new IEditorReference[0]), false);
		}
	}

	/**
	 * Closes the editors that work on the connection.
	 */
	public static void closeEditors(Connection conn) {
		IWorkbenchPage page = getWorkbenchPage();
		if (page == null) {
			return;
		}
		List<IEditorReference> refs = new ArrayList<>();
		for (IEditorReference ref : page.getEditorReferences()) {
			// getEditor(false) does not restore editors, so editors not created yet are matched by
			// their input instead. tryOf gives null when the input cannot be read.
			IEditorPart editor = ref.getEditor(false);
			Object input = Dtils.tryOf(ref::getEditorInput, null);
			if ((editor instanceof ConnectionProvider && conn.equals(((ConnectionProvider) editor).getConnection()))
					|| (input instanceof ConnectionProvider && conn.equals(((ConnectionProvider) input).getConnection()))) {
				refs.add(ref);
			}
		}
		page.closeEditors(refs.toArray(new IEditorReference[0]), false);
	}

	public static void closeAllEditors() {
		IWorkbenchPage page = getWorkbenchPage();
		if (page != null) {
			page.closeAllEditors(false);
		}
	}

	public static List<IViewReference> getViews(String viewId) {
		IWorkbenchPage page = getWorkbenchPage();
		if (page == null) {
			return new ArrayList<>();
		}
		// Returns every view instance with this id, including instances that have a secondary id.
		return Arrays.stream(page.getViewReferences()).filter(ref -> viewId.equals(ref.getId())).collect(Collectors.toList());
	}

	public static IViewPart showView(String viewId) {
		return syncCall(() -> {
			try {
				return getWorkbenchPage().showView(viewId);
			} catch (PartInitException e) {
				throw SysEx.handle(e);
			}
		});
	}

	public static void closeView(String viewId) {
		IWorkbenchPage page = getWorkbenchPage();
		if (page != null) {
			// Each matching view instance is hidden in turn.
			getViews(viewId).forEach(page::hideView);
		}
	}

	public static void resetPerspective() {
		IWorkbenchPage page = getWorkbenchPage();
		if (page != null) {
			page.resetPerspective();
		}
	}

	public static void openPreferencesPage(String pageId) {
		// The dialog opens with pageId selected, and the null filter shows all pages.
		syncExec(() -> org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(getMainShell(), pageId, null, null).open());
	}

	/**
	 * Opens the Objects tab of the connection editor, or its Favorites tab.
	 */
	public static void openObjectsEditor(Connection conn, boolean favorites) {
		// The parameters reach the handler as the event data, as executeCommand below explains.
		executeCommand("com.raldefen.renrotix.ui.command.OpenConnectionEditor",
				new RfeCommandParams("connection", conn).set("tab", favorites ? ConnectionTab.favorites : ConnectionTab.objects));
	}

	public static void executeCommand(String commandId) {
		executeCommand(commandId, null);
	}

	/**
	 * The data reaches the handler as the data of the triggering SWT event. A command that is not
	 * enabled, such as Save with nothing to save, is only logged.
	 */
	public static void executeCommand(String commandId, Object data) {
		// Handler failures are reported through runInErrorGuard; only a command that is not
		// enabled is swallowed.
		syncExec(() -> runInErrorGuard(() -> {
			Event event = new Event();
			event.data = data;
			try {
				getWorkbench().getService(IHandlerService.class).executeCommand(commandId, event);
			} catch (NotEnabledException e) {
				logger.info("Command not enabled: " + commandId);
			}
		}));
	}

	public static void executeCommand(String commandId, String paramName, Object value) {
		executeCommand(commandId, new RfeCommandParams(paramName, value));
	}

	public static void executeCommandAsync(String commandId) {
		execAsync(() -> executeCommand(commandId));
	}

	/**
	 * Runs a command declared with a parameter.
	 */
	public static void executeParamCommand(String commandId, String paramId, String value) {
		syncExec(() -> runInErrorGuard(() -> {
			Command command = getWorkbench().getService(ICommandService.class).getCommand(commandId);
			// Map.of rejects nulls, so paramId and value must both be non-null.
			ParameterizedCommand pc = ParameterizedCommand.generateCommand(command, Map.of(paramId, value));
			getWorkbench().getService(IHandlerService.class).executeCommand(pc, null);
		}));
	}

	public static String getEditorSelection() {
		return syncCall(() -> {
			IEditorPart editor = getActiveEditor();
			// Only a text editor with a text selection gives a result; otherwise the result is
			// null.
			if (editor instanceof ITextEditor
					&& ((ITextEditor) editor).getSelectionProvider().getSelection() instanceof ITextSelection) {
				return ((ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection()).getText();
			}
			return null;
		});
	}

	/**
	 * Replaces the selection of the active text editor with the text.
	 */
	public static void sendToTextEditor(String text) {
		syncExec(() -> runInErrorGuard(() -> {
			IEditorPart editor = getActiveEditor();
			if (!(editor instanceof ITextEditor)) {
				setStatusError("No text editor is active to send the text to");
				return;
			}
			ITextEditor textEditor = (ITextEditor) editor;
			// The document comes from the editor's document provider for its current input.
			IDocument doc = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
			ITextSelection sel = (ITextSelection) textEditor.getSelectionProvider().getSelection();
			// An empty selection has length 0, so the text is inserted at the caret.
			doc.replace(sel.getOffset(), sel.getLength(), text);
			textEditor.setFocus();
		}));
	}

	public static MessageConsole getConsole(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		// An existing message console with the same name is reused. Otherwise a new one is created
		// and registered, so repeated calls share one console.
		for (IConsole console : manager.getConsoles()) {
			if (name.equals(console.getName()) && console instanceof MessageConsole) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new com.raldefen.renrotix.internal.editor.queryeditor.RenrotixMessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}

	public static void showConsole() {
		// Needs an active page; failures are reported.
		syncExec(() -> runInErrorGuard(() -> getWorkbenchPage().showView(IConsoleConstants.ID_CONSOLE_VIEW)));
	}

	/**
	 * A custom marker attribute that stores the connection username.
	 */
	private static final String MARKER_CONNECTION = "renrotix.connection";

	/**
	 * Adds a problem marker for the component, shown in the Problems view.
	 */
	public static void createMarker(Component component, String type, int severity, String message) {
		runInErrorGuard(() -> {
			// Markers are attached to the workspace root, not to files, so the location attribute
			// carries the component's full name.
			IMarker marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.LOCATION, component.getFullName());
			marker.setAttribute(IMarker.SOURCE_ID, type);
			// The username and the source id are exactly what removeAllMarkers(username, type)
			// compares.
			marker.setAttribute(MARKER_CONNECTION, component.getConnection().getUsername());
		});
	}

	public static void removeAllMarkers() {
		// true includes problem subtypes, and infinite depth covers every resource under the root.
		runInErrorGuard(() -> ResourcesPlugin.getWorkspace().getRoot().deleteMarkers(IMarker.PROBLEM, true,
				IResource.DEPTH_INFINITE));
	}

	public static void removeAllMarkers(String username, String type) {
		runInErrorGuard(() -> {
			for (IMarker marker : ResourcesPlugin.getWorkspace().getRoot().findMarkers(IMarker.PROBLEM, true,
					IResource.DEPTH_INFINITE)) {
				// Both must match. A null argument matches only markers that lack that attribute.
				if (Objects.equals(username, marker.getAttribute(MARKER_CONNECTION))
						&& Objects.equals(type, marker.getAttribute(IMarker.SOURCE_ID))) {
					marker.delete();
				}
			}
		});
	}

	// ---------------------------------------------------------------- application

	/**
	 * The workspace (Eclipse instance location). Without a running platform it is the folder named
	 * by the renrotix.workspace system property, else ~/.renrotix.
	 */
	public static String getWorkspacePath() {
		if (workspacePath == null) {
			String path = null;
			try {
				// The instance location may be missing or may throw outside a running platform;
				// the failure is only logged at debug level.
				if (Platform.getInstanceLocation() != null && Platform.getInstanceLocation().getURL() != null) {
					path = new File(Platform.getInstanceLocation().getURL().getFile()).getAbsolutePath();
				}
			} catch (Throwable e) {
				logger.debug("No instance location: " + e);
			}
			if (path == null) {
				path = System.getProperty("renrotix.workspace", System.getProperty("user.home") + "/.renrotix");
			}
			// For example, "C:\\ws\\" becomes "C:/ws". getWorkspaceRelativeFileName relies on this
			// form when it adds "/".
			workspacePath = StringUtils.removeEnd(path.replace('\\', '/'), "/");
		}
		return workspacePath;
	}

	/**
	 * The bundle version as major.minor.micro; without a bundle the jar's implementation version,
	 * else 0.0.0.
	 */
	public static String getApplicationVersion() {
		if (Activator.getDefault() != null) {
			org.osgi.framework.Version v = Activator.getDefault().getBundle().getVersion();
			// The qualifier is dropped, so 1.4.2.qualifier gives 1.4.2.
			return v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
		}
		String version = Utils.class.getPackage().getImplementationVersion();
		// The implementation version is read from the jar manifest of this class's package.
		return version != null ? version : "0.0.0";
	}

	public static String getInstallDir() {
		try {
			// Falls back to the working directory when AppInfo cannot give the path.
			return AppInfo.INSTANCE.getAppPath();
		} catch (Exception e) {
			return System.getProperty("user.dir");
		}
	}

	public static boolean canWriteToAppPath() {
		// Reports whether the install directory is writable.
		return Files.isWritable(Path.of(getInstallDir()));
	}

	public static void restart() {
		syncExec(() -> getWorkbench().restart());
	}

	public static void exitApp() {
		if (PlatformUI.isWorkbenchRunning()) {
			// The workbench closes on the UI thread. Without a workbench the JVM exits directly
			// with status 0.
			syncExec(() -> getWorkbench().close());
		} else {
			System.exit(0);
		}
	}

	/**
	 * The main window as a base64 encoded PNG. Must run on the UI thread.
	 */
	public static String takeScreenshot() {
		Shell shell = getMainShell();
		Rectangle bounds = shell.getBounds();
		// The image has the shell's size, and both the image and the GC are disposed in finally.
		Image image = new Image(shell.getDisplay(), bounds.width, bounds.height);
		GC gc = new GC(shell.getDisplay());
		try {
			// Copies the screen pixels at the shell's position through a display GC, so whatever
			// covers the window on screen is captured too.
			gc.copyArea(image, bounds.x, bounds.y);
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			loader.save(out, SWT.IMAGE_PNG);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} finally {
			gc.dispose();
			image.dispose();
		}
	}

	/**
	 * One line per workspace file with its size, for support requests.
	 */
	public static String getWorkspaceFileTree() throws IOException {
		Path root = Path.of(getWorkspacePath());
		try (Stream<Path> paths = Files.walk(root)) {
			// Each line is the path relative to the workspace with forward slashes, followed by
			// the size; lines are sorted by this text. The walk stream is closed by the try.
			return paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/') + " ("
					+ p.toFile().length() + " bytes)").sorted().collect(Collectors.joining("\n"));
		}
	}

	public static String getResourceString(String name) {
		try (InputStream in = getResourceStream(name)) {
			// Read as UTF-8, and the stream is closed by the try.
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Exception while reading resource " + name, e);
		}
	}

	/**
	 * A resource from the classpath root; it must exist.
	 */
	public static InputStream getResourceStream(String name) {
		// Loaded through the class loader, so the name has no leading slash. The caller must close
		// the stream.
		InputStream in = Utils.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new SystemException("Resource " + name + " not found");
		}
		return in;
	}

	public static String resourceToString(String name) {
		return getResourceString(name);
	}

	// ---------------------------------------------------------------- clipboard, browser, files

	public static void copyToClipboard(String text) {
		syncExec(() -> {
			// A new clipboard is opened for each call and disposed in finally.
			Clipboard clipboard = new Clipboard(getDisplay());
			try {
				// Blank text clears the clipboard instead of copying.
				if (Dtils.isBlank(text)) {
					clipboard.clearContents();
				} else {
					clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
				}
			} finally {
				clipboard.dispose();
			}
		});
	}

	public static String getClipboardText() {
		return syncCall(() -> {
			Clipboard clipboard = new Clipboard(getDisplay());
			try {
				// Null when the clipboard holds no text.
				return (String) clipboard.getContents(TextTransfer.getInstance());
			} finally {
				clipboard.dispose();
			}
		});
	}

	/**
	 * Opens in the system browser: the desktop's default browser, else the workbench's external
	 * browser, which on Linux tries only firefox, mozilla and netscape and reports its failure in
	 * a dialog of its own rather than to the caller.
	 */
	public static void openUrl(String url) {
		runInErrorGuard(() -> {
			try {
				// Program.launch returns false when no program handles the URL, and only then is
				// the workbench's external browser tried.
				if (!Program.launch(url)) {
					getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
				}
			} catch (IllegalStateException e) {
				logger.info("No default browser and no workbench to open the page");
			}
		});
	}

	/**
	 * Opens in a browser editor inside the application.
	 */
	public static void openUrlInternally(String title, String url) {
		// The browser id comes from the title's hash, so pages with the same title share one
		// browser id.
		syncExec(() -> runInErrorGuard(() -> getWorkbench().getBrowserSupport()
				.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
						"renrotix-" + title.hashCode(), title, title)
				.openURL(new URL(url))));
	}

	public static void openFileInternally(String path) {
		openFileInternally(path, true);
	}

	public static void openFileInternally(File file) {
		openFileInternally(file.getAbsolutePath(), true);
	}

	/**
	 * Opens the file in an editor of the application; addToRecent also lists it in the recent
	 * files.
	 */
	public static void openFileInternally(String path, boolean addToRecent) {
		syncExec(() -> runInErrorGuard(() -> {
			File file = new File(path);
			// A missing file becomes a BusinessException, so the guard shows only its message.
			if (!file.exists()) {
				throw new BusinessException("File [" + path + "] doesn't exist");
			}
			// Opens through an EFS store, so files outside the workspace can be opened too.
			IDE.openEditorOnFileStore(getWorkbenchPage(), EFS.getLocalFileSystem().getStore(file.toURI()));
			if (addToRecent) {
				RecentFilesService.INSTANCE.addToRecentFiles(file);
			}
		}));
	}

	public static void openFilesInternally(List<String> paths) {
		// Each path is opened in turn and added to the recent files.
		paths.forEach(Utils::openFileInternally);
	}

	/**
	 * Opens with the program the system associates with the file.
	 */
	public static void openFileExternally(String path) {
		// A failed launch is shown in the status line, not in a dialog.
		if (!Program.launch(new File(path).getAbsolutePath())) {
			setStatusError("Could not open " + path);
		}
	}

	public static void openFileExternally(File file) {
		openFileExternally(file.getAbsolutePath());
	}

	/**
	 * Opens the folder, or for a file the folder containing it, in the system's file manager.
	 */
	public static void openFolder(String path) {
		openFolder(new File(path));
	}

	public static void openFolder(File file) {
		// A relative file name is made absolute first, so its parent is the real folder; a file
		// with no parent folder gives the status error.
		File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		if (dir == null || !Program.launch(dir.getAbsolutePath())) {
			setStatusError("Could not open folder of " + file);
		}
	}

	/**
	 * Elements are paths or files; each distinct folder opens once.
	 */
	public static void openFolders(Collection<?> files) {
		files.stream().map(f -> f instanceof File ? (File) f : new File(String.valueOf(f)))
				.map(f -> f.isDirectory() ? f : f.getAbsoluteFile().getParentFile()).filter(Objects::nonNull)
				.distinct().forEach(Utils::openFolder);
	}

	/**
	 * Writes the text to a temporary file named after name and opens it in an editor.
	 */
	public static void viewLongTextInEditor(String name, String text) {
		// A later call with the same name overwrites the file. The file is not added to the recent
		// files.
		File file = new File(WorkspaceManager.INSTANCE.getCommonTempDir(), name + ".txt");
		Dtils.writeFile(file, text == null ? "" : text);
		openFileInternally(file.getAbsolutePath(), false);
	}

	public static void deleteFile(File file) {
		// Failures, and a null file, are ignored without an exception.
		FileUtils.deleteQuietly(file);
	}

	public static boolean isFileEmpty(File file) {
		// A null, missing or zero-length file all count as empty.
		return file == null || !file.exists() || file.length() == 0;
	}

	public static File getFile(IURIEditorInput input) {
		// The input's URI must be a file URI for the File constructor to accept it.
		return new File(input.getURI());
	}

	public static File uriToFile(URI uri) {
		return new File(uri);
	}

	public static IFileStore uriToFileStore(URI uri) {
		return EFS.getLocalFileSystem().getStore(uri);
	}

	/**
	 * A new script file in the common files folder holding the content.
	 */
	public static IFileStore createScriptFileStore(String content) {
		return EFS.getLocalFileSystem()
				.getStore(new File(WorkspaceManager.INSTANCE.createNewFile("renrotix-script", null, "sql", content)).toURI());
	}

	/**
	 * The input's file path relative to the workspace, with "/" separators, or null when the file
	 * is not in the workspace.
	 */
	public static String getWorkspaceRelativeFileName(IEditorInput input) {
		if (!(input instanceof IURIEditorInput) || ((IURIEditorInput) input).getURI() == null) {
			return null;
		}
		String path = new File(((IURIEditorInput) input).getURI()).getAbsolutePath().replace('\\', '/');
		// For example, root /home/u/ws and file /home/u/ws/a/b.sql give a/b.sql. The added "/"
		// keeps /home/u/ws2/x from matching.
		String root = getWorkspacePath() + "/";
		return path.startsWith(root) ? path.substring(root.length()) : null;
	}

	// ---------------------------------------------------------------- lists

	public static <T> List<T> initList(List<T> list) {
		return list != null ? list : new ArrayList<>();
	}

	/**
	 * The items that are instances of the type.
	 */
	public static <T> List<T> filter(Collection<?> items, Class<T> type) {
		// A null collection gives an empty list; otherwise the items are copied before filtering.
		return initList(items == null ? null : new ArrayList<>(items)).stream().filter(type::isInstance).map(type::cast)
				.collect(Collectors.toList());
	}

	public static <T> List<List<T>> splitList(List<T> list, int size) {
		List<List<T>> batches = new ArrayList<>();
		// For example, 5 items with size 2 give batches of 2, 2 and 1. The size must be positive
		// for the loop to advance.
		for (int i = 0; i < list.size(); i += size) {
			batches.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
		}
		return batches;
	}

	public static String[] toArray(Collection<String> values) {
		// Null gives an empty array.
		return values == null ? new String[0] : values.toArray(new String[0]);
	}

	public static List<String> toLowerCase(List<String> values) {
		// Null elements stay null; a null list gives an empty list.
		return initList(values).stream().map(v -> v == null ? null : v.toLowerCase()).collect(Collectors.toList());
	}

	public static List<String> listOfNotBlanks(String... values) {
		// Blank values are dropped.
		return Arrays.stream(values).filter(Dtils::isNotBlank).collect(Collectors.toList());
	}

	/**
	 * Moves each selected item one place up by swapping it with the item above; the swapper is
	 * told of every swap. A selected item already at the top stays.
	 */
	public static <T> void moveUp(List<T> list, List<T> selections, BiConsumer<T, T> swapper) {
		// Top-down order lets a run of selected items move together. For example, [a, b, c] with b
		// and c selected: at i=1 b swaps with a, giving [b, a, c]; at i=2 c swaps with a, giving
		// [b, c, a].
		for (int i = 1; i < list.size(); i++) {
			if (selections.contains(list.get(i)) && !selections.contains(list.get(i - 1))) {
				swap(list, i, i - 1, swapper);
			}
		}
	}

	public static <T> void moveDown(List<T> list, List<T> selections, BiConsumer<T, T> swapper) {
		// Bottom-up mirror of moveUp. For example, [a, b, c] with a and b selected gives [c, a,
		// b], and a selected item already at the bottom stays.
		for (int i = list.size() - 2; i >= 0; i--) {
			if (selections.contains(list.get(i)) && !selections.contains(list.get(i + 1))) {
				swap(list, i, i + 1, swapper);
			}
		}
	}

	private static <T> void swap(List<T> list, int i, int j, BiConsumer<T, T> swapper) {
		T a = list.get(i);
		T b = list.get(j);
		// The swapper runs before the list changes, with the item at i first and the item at j
		// second.
		swapper.accept(a, b);
		list.set(i, b);
		list.set(j, a);
	}

	/**
	 * Adds a deep copy of each selected item to the list.
	 */
	public static <T> void clone(List<T> list, List<T> selections) {
		// The copies are collected first, so list may even be the selections list itself without a
		// concurrent change.
		selections.stream().map(JsonMapper.INSTANCE::deepClone).collect(Collectors.toList()).forEach(list::add);
	}

	/**
	 * The enum's constants as pairs of name and display label.
	 */
	public static <E extends Enum<E>> List<Pair<String, String>> enumToPairs(Class<E> type) {
		// Constants that provide a UI label keep it; others get a label derived from their name by
		// toLabel.
		return Arrays.stream(type.getEnumConstants()).map(e -> new Pair<>(e.name(),
				e instanceof UILabelProvider ? ((UILabelProvider) e).getUILabel() : toLabel(e.name())))
				.collect(Collectors.toList());
	}

	/**
	 * -1 when some term is in none of the values. Otherwise the index of the first value holding
	 * all terms, or the number of values when the terms are spread over them; lower is a better
	 * match. Case is ignored.
	 */
	public static int isTermsMatch(List<String> terms, List<String> values) {
		// Null values are dropped before the search, so the returned index counts only non-null
		// values.
		List<String> lower = toLowerCase(values).stream().filter(Objects::nonNull).collect(Collectors.toList());
		List<String> lowerTerms = toLowerCase(terms);
		for (int i = 0; i < lower.size(); i++) {
			String value = lower.get(i);
			// For example, terms [acc, name] and values [Account, Account Name]: account lacks
			// name, account name has both, so the result is 1.
			if (lowerTerms.stream().allMatch(value::contains)) {
				return i;
			}
		}
		// For example, terms [acc, type] and values [Account, Type]: no single value has both, but
		// each term is found, so the result is 2.
		boolean all = lowerTerms.stream().allMatch(t -> lower.stream().anyMatch(v -> v.contains(t)));
		return all ? lower.size() : -1;
	}

	/**
	 * The bean properties of the object by name, ignoring case.
	 */
	public static Map<String, PropertyDescriptor> getPdMap(Object object) {
		// The map is case-insensitive, so "Name" and "name" find the same property. The class
		// property that every object has is included.
		Map<String, PropertyDescriptor> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors()) {
				map.put(pd.getName(), pd);
			}
		} catch (Exception e) {
			// A failed introspection is wrapped in a SystemException naming the class.
			throw new SystemException("Exception while reading properties of " + object.getClass(), e);
		}
		return map;
	}

	/**
	 * Null when the property is unknown or unreadable.
	 */
	public static Object getObjectValue(Object object, Map<String, PropertyDescriptor> pdMap, String property) {
		PropertyDescriptor pd = property == null ? null : pdMap.get(property);
		// A null object, an unknown property or a write-only property gives null.
		if (object == null || pd == null || pd.getReadMethod() == null) {
			return null;
		}
		try {
			return pd.getReadMethod().invoke(object);
		} catch (Exception e) {
			// A failing getter also gives null instead of throwing.
			return null;
		}
	}

	// ---------------------------------------------------------------- strings and formatting

	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	public static String generateId() {
		return generateId("");
	}

	/**
	 * The prefix, the time in base 36 and 4 random characters: unique and sortable by creation.
	 */
	public static String generateId(String prefix) {
		// A null prefix counts as empty. The time in base 36 comes before the random part, so ids
		// created later sort after earlier ones.
		return Dtils.firstNotNull(prefix, "") + Long.toString(System.currentTimeMillis(), 36)
				+ RandomStringUtils.randomAlphanumeric(4).toLowerCase();
	}

	public static String format(String pattern, Object... args) {
		// MessageFormat rules apply, so "{0}" is replaced by the first argument and a single quote
		// starts a quoted section.
		return MessageFormat.format(pattern, args);
	}

	public static String formatNumber(Number number) {
		// Grouped, with up to two decimals, in the default locale; for example, 1234.567 gives
		// 1,234.57 in an English locale, and null gives an empty string.
		return number == null ? "" : new DecimalFormat("#,##0.##").format(number);
	}

	public static double calculatePercentage(Number value, Number total) {
		// A null value, a null total or a zero total gives 0. For example, 25 of 200 gives 12.5.
		if (value == null || total == null || total.doubleValue() == 0) {
			return 0.0;
		}
		return value.doubleValue() * 100.0 / total.doubleValue();
	}

	public static String getStatusString(String name, int all, int shown) {
		// For example, ("rows", 10, 4) gives "4 of 10 rows", and ("rows", 10, 10) gives "10 rows".
		return all == shown ? all + " " + name : shown + " of " + all + " " + name;
	}

	/**
	 * Up to three values; more are summed up, e.g. "A, B, C and 4 more objects".
	 */
	public static String abbreviateListValues(List<String> values, String noun) {
		List<String> list = initList(values);
		if (list.size() <= 3) {
			return String.join(", ", list);
		}
		return String.join(", ", list.subList(0, 3)) + " and " + (list.size() - 3) + " more " + noun;
	}

	/**
	 * "ViewAllData" and "view_all_data" both give "View All Data".
	 */
	public static String toLabel(String name) {
		if (name == null) {
			return null;
		}
		// Underscores become spaces and a space goes before each capital that follows a lower-case
		// letter or digit. Each word is then capitalized: ViewAllData becomes View All Data.
		String spaced = name.replace('_', ' ').replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").trim();
		return Arrays.stream(spaced.split("\\s+")).map(StringUtils::capitalize).collect(Collectors.joining(" "));
	}

	public static String getDisplayLabel(Object value) {
		// A null value gives the text "null" here, while toDisplayString below gives an empty
		// string.
		return value instanceof UILabelProvider ? ((UILabelProvider) value).getUILabel() : String.valueOf(value);
	}

	public static String toDisplayString(Object value) {
		return value == null ? "" : value.toString();
	}

	public static String decodeBoolean(boolean value) {
		return value ? "Yes" : "No";
	}

	/**
	 * A value as SOQL literal: null, numbers and booleans as they are, dates in ISO format, all
	 * else quoted.
	 */
	public static String toSoqlString(Object value) {
		if (value == null) {
			// The unquoted null literal.
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof ZonedDateTime) {
			return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((ZonedDateTime) value);
		}
		if (value instanceof LocalDate) {
			return value.toString();
		}
		// Backslashes are escaped before quotes, so the backslash added for each quote is not
		// doubled: O'Brien becomes 'O\'Brien'.
		return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * e.g. ('a','b'); an empty list gives ('').
	 */
	public static String getInClauseString(Collection<?> values) {
		if (values == null || values.isEmpty()) {
			// An empty list gives ('') so the IN clause stays valid.
			return "('')";
		}
		// Each value is turned into a string first, so numbers are quoted too, and a null element
		// becomes the literal null. For example, [1, O'Brien] gives ('1','O\'Brien').
		return values.stream().map(v -> toSoqlString(v == null ? null : v.toString()))
				.collect(Collectors.joining(",", "(", ")"));
	}

	public static boolean isUrl(String value) {
		// Only http and https URLs pass the prefix test.
		if (value == null || !(value.startsWith("http://") || value.startsWith("https://"))) {
			return false;
		}
		try {
			// toURI is stricter than new URL, so a value with, for example, an unescaped space is
			// rejected.
			new URL(value).toURI();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isSystemField(String fieldName) {
		// The comparison ignores case; null is never a system field.
		return fieldName != null && SYSTEM_FIELDS.contains(fieldName.toLowerCase());
	}

	public static boolean isSystemParentField(ParentField field) {
		return isSystemField(field.getFieldName());
	}

	/**
	 * Children that the platform keeps for every object: history, sharing, feeds, change events
	 * and activity records.
	 */
	public static boolean isSystemChildField(ChildField field) {
		String child = Dtils.firstNotNull(field.getChildSObject(), "");
		// A null child object name counts as empty and matches nothing.
		return child.endsWith("History") || child.endsWith("Share") || child.endsWith("Feed")
				|| child.endsWith("ChangeEvent") || Arrays.asList("ProcessInstance", "ProcessInstanceHistory",
						"AttachedContentDocument", "CombinedAttachment", "ContentDocumentLink", "EntitySubscription",
						"TopicAssignment", "ActivityHistory", "OpenActivity").contains(child);
	}

	/**
	 * True when the org has no namespace and the item none, or both are the same.
	 */
	public static boolean isNamespaceMatches(String orgNamespace, String namespace) {
		// Blank values count as null and two nulls compare equal, so an org with no namespace
		// matches an item with none. The comparison ignores case.
		return StringUtils.equalsIgnoreCase(StringUtils.defaultIfBlank(orgNamespace, null),
				StringUtils.defaultIfBlank(namespace, null));
	}

	/**
	 * An API version like "58.0"; "Latest" or blank gives 65.0, as ConnectionConfig does.
	 */
	public static double getEffectiveVersion(String version) {
		if (Dtils.isBlank(version) || "Latest".equalsIgnoreCase(version)) {
			// Unparsable text also gives 65.0.
			return 65.0;
		}
		try {
			return Double.parseDouble(version.trim());
		} catch (NumberFormatException e) {
			return 65.0;
		}
	}

	public static String langCodeToName(String code) {
		if (Dtils.isBlank(code)) {
			return code;
		}
		// Underscores become hyphens for the language tag parser; for example, pt_BR gives
		// Portuguese (Brazil).
		return Locale.forLanguageTag(code.replace('_', '-')).getDisplayName(Locale.ENGLISH);
	}

	/**
	 * Image id of the country flag of a language code, e.g. "en_US" gives flags/us.png.
	 */
	public static String langCodeToFlag(String code) {
		if (Dtils.isBlank(code)) {
			return null;
		}
		Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
		// Without a country, the language code is used; for example, "de" gives flags/de.png.
		String country = Dtils.isNotBlank(locale.getCountry()) ? locale.getCountry() : locale.getLanguage();
		return "flags/" + country.toLowerCase() + ".png";
	}

	// ---------------------------------------------------------------- salesforce ids

	/**
	 * 15 or 18 letters and digits with at least one digit; an 18 character id must carry the
	 * right checksum.
	 */
	public static boolean isSalesforceId(String id) {
		// Requiring a digit keeps ordinary 15 or 18 letter words from counting as ids.
		if (id == null || !id.matches("[a-zA-Z0-9]{15}|[a-zA-Z0-9]{18}") || !id.matches(".*[0-9].*")) {
			return false;
		}
		// The checksum of an 18 character id is recomputed from its first 15 characters and
		// compared with the whole id.
		return id.length() == 15 || convertTo18CharId(id.substring(0, 15)).equals(id);
	}

	/**
	 * Appends the case checksum to a 15 character id; other values are returned unchanged.
	 */
	public static String convertTo18CharId(String id) {
		if (id == null || !id.matches("[a-zA-Z0-9]{15}")) {
			return id;
		}
		// 32 characters, one for each 5-bit value.
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";
		StringBuilder suffix = new StringBuilder();
		// Three blocks of five characters, where bit i is set when character i of the block is an
		// upper-case letter.
		for (int block = 0; block < 3; block++) {
			int flags = 0;
			for (int i = 0; i < 5; i++) {
				char c = id.charAt(block * 5 + i);
				if (c >= 'A' && c <= 'Z') {
					flags |= 1 << i;
				}
			}
			// For example, the block AbCde has upper-case letters at positions 0 and 2, so flags
			// is 5 and the character appended is F.
			suffix.append(chars.charAt(flags));
		}
		return id + suffix;
	}

	public static String convertTo15Id(String id) {
		// Any 18 character string is cut to 15 without checking its checksum; other values are
		// returned unchanged.
		return id != null && id.length() == 18 ? id.substring(0, 15) : id;
	}

	public static String get15Id(String id) {
		return convertTo15Id(id);
	}

	/**
	 * The distinct Salesforce ids found in the text, in order.
	 */
	public static List<String> extractIds(String text) {
		Set<String> ids = new LinkedHashSet<>();
		if (text != null) {
			// Each match is also checked with isSalesforceId, so runs without a digit or with a
			// wrong checksum are skipped.
			Matcher matcher = SFDC_ID_PATTERN.matcher(text);
			while (matcher.find()) {
				if (isSalesforceId(matcher.group())) {
					// The LinkedHashSet drops repeats and keeps the order in which ids were first
					// seen.
					ids.add(matcher.group());
				}
			}
		}
		return new ArrayList<>(ids);
	}

	// ---------------------------------------------------------------- date and time

	private static ZonedDateTime toZonedDateTime(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof ZonedDateTime) {
			return (ZonedDateTime) value;
		}
		if (value instanceof Calendar) {
			// Types without a zone are placed in the system default zone, and a LocalDate starts
			// at midnight.
			return ((Calendar) value).toInstant().atZone(ZoneId.systemDefault());
		}
		if (value instanceof Date) {
			return ((Date) value).toInstant().atZone(ZoneId.systemDefault());
		}
		if (value instanceof Instant) {
			return ((Instant) value).atZone(ZoneId.systemDefault());
		}
		if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).atZone(ZoneId.systemDefault());
		}
		if (value instanceof LocalDate) {
			return ((LocalDate) value).atStartOfDay(ZoneId.systemDefault());
		}
		// Anything else is parsed from its toString by TypeUtils.
		return TypeUtils.toDateTime(value.toString());
	}

	public static String formatDatetime(ZonedDateTime dateTime, String pattern, String timezoneId) {
		if (dateTime == null) {
			return "";
		}
		// Converts to the same instant in the target zone and formats it with English month and
		// day names; null gives an empty string.
		return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(dateTime.withZoneSameInstant(ZoneId.of(timezoneId)));
	}

	/**
	 * In the date-time format and timezone of the preferences; empty for null.
	 */
	public static String formatDateTimeForDisplay(Object value) {
		ZonedDateTime dt = toZonedDateTime(value);
		return dt == null ? "" : formatDatetime(dt, Preferences.getDatetimeFormat(), Preferences.getTimezoneId());
	}

	public static String formatDateForDisplay(Object value) {
		if (value instanceof LocalDate) {
			// A LocalDate is formatted directly, skipping the zone conversion that could move it
			// to a different day.
			return DateTimeFormatter.ofPattern(Preferences.getDateFormat(), Locale.ENGLISH).format((TemporalAccessor) value);
		}
		ZonedDateTime dt = toZonedDateTime(value);
		// Other values are converted to the preferences timezone before only the date is shown.
		return dt == null ? "" : formatDatetime(dt, Preferences.getDateFormat(), Preferences.getTimezoneId());
	}

	public static String formatDateTimeForMetadataFile(ZonedDateTime dateTime) {
		return formatDateTimeForDisplay(dateTime);
	}

	public static String formatDateTimeForFileName(ZonedDateTime dateTime) {
		// Uses the zone of the value itself; no conversion to the preferences timezone is done.
		return DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(dateTime);
	}

	/**
	 * Parses text in the display format of the preferences.
	 */
	public static ZonedDateTime parseDisplayDateTime(String text) {
		// withZone supplies a zone when the pattern has none. Text that does not fit the pattern
		// throws DateTimeParseException.
		return ZonedDateTime.parse(text.trim(),
				DateTimeFormatter.ofPattern(Preferences.getDatetimeFormat(), Locale.ENGLISH).withZone(Preferences.getZoneId()));
	}

	/**
	 * An ISO date-time such as 2024-01-31T10:00:00.000+0000; null for blank text.
	 */
	public static Date parseIsoDate(String text) {
		// Parsing is done by TypeUtils; a null result gives null.
		ZonedDateTime dt = Dtils.isBlank(text) ? null : TypeUtils.toDateTime(text);
		return dt == null ? null : Date.from(dt.toInstant());
	}

	/**
	 * Whole days from the date until now; 0 for null.
	 */
	public static long diffInDays(ZonedDateTime dateTime) {
		// Counts whole days and truncates, so 47 hours gives 1; a future date gives a negative
		// count.
		return dateTime == null ? 0 : ChronoUnit.DAYS.between(dateTime, ZonedDateTime.now());
	}

	public static boolean isExpired(ZonedDateTime expiry) {
		// A null expiry never counts as expired.
		return expiry != null && expiry.isBefore(ZonedDateTime.now());
	}

	public static double nanoToMillis(long nanos) {
		// For example, 1,500,000 nanoseconds give 1.5 milliseconds.
		return nanos / 1_000_000.0;
	}

	public static int minsToSecs(int mins) {
		return mins * 60;
	}

	public static int hoursToSecs(int hours) {
		return hours * 3600;
	}

	public static int mbToBytes(int mb) {
		return mb * 1024 * 1024;
	}

	/**
	 * e.g. "1h 2m 3s", "2m 5s", "850ms".
	 */
	public static String humanReadableFormat(Duration duration) {
		if (duration == null) {
			return "";
		}
		// Durations under one second are shown in milliseconds, for example 850ms.
		if (duration.toMillis() < 1000) {
			return duration.toMillis() + "ms";
		}
		long secs = duration.getSeconds();
		// Hours and minutes appear only when reached. For example, 3723 seconds give 1h 2m 3s and
		// 125 seconds give 2m 5s.
		return (secs >= 3600 ? secs / 3600 + "h " : "") + (secs >= 60 ? (secs % 3600) / 60 + "m " : "") + secs % 60 + "s";
	}

	public static String toHumanElapsedTime(long millis) {
		return humanReadableFormat(Duration.ofMillis(millis));
	}

	/**
	 * Sizes like "12 bytes", "1.5 KB" or "3 MB" in bytes; 0 when unreadable.
	 */
	public static long parseFileSize(String text) {
		// Finds the first number with an optional unit, ignoring case. Commas are removed later,
		// so "1,024 KB" gives 1024 × 1024 bytes.
		Matcher m = Pattern.compile("([0-9.,]+)\\s*([KMGT]?B|bytes?)?", Pattern.CASE_INSENSITIVE)
				.matcher(Dtils.firstNotNull(text, "").trim());
		if (!m.find()) {
			return 0;
		}
		double value = Double.parseDouble(m.group(1).replace(",", ""));
		String unit = m.group(2) == null ? "" : m.group(2).toUpperCase();
		// Each unit step multiplies by 1024, and no unit or bytes means bytes. For example, "1.5
		// KB" gives 1536.
		int power = "KB".equals(unit) ? 1 : "MB".equals(unit) ? 2 : "GB".equals(unit) ? 3 : "TB".equals(unit) ? 4 : 0;
		return (long) (value * Math.pow(1024, power));
	}
}
