/*
 * Carries out user actions for the plugin's menus, tree views and editors through one shared
 * instance. It opens editors, views, dialogs and Salesforce pages for a Connection, runs saved or
 * clipboard scripts, and refreshes, fetches, opens and compares metadata files and object details.
 * Most selection-driven methods filter a mixed selection list by type and group entries by their
 * Connection in a MultiMap. They then do the slow per-connection work inside conn.runInJob or
 * Utils.runInJob, returning to the UI thread through Utils.syncExec or Utils.syncCall before
 * opening editors or dialogs. The metadata methods share one flow: check whether a file is already
 * in the connection's MetadataWorkspaceHandler directory, read the missing ones from the server
 * with readMetadataFiles, then open or compare them.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.asyncsoql.AsyncSoqlDialog;
import com.raldefen.renrotix.internal.asyncsoql.AsyncSoqlService;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.renrotix.internal.clonefields.CloneFieldsDialog;
import com.raldefen.renrotix.internal.clonefields.DeleteFieldsDialog;
import com.raldefen.renrotix.internal.codecoveragesummary.CodeCoverageSummaryWidgetInput;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;
import com.raldefen.renrotix.internal.comparedata.CompareDataInput;
import com.raldefen.renrotix.internal.comparefields.CompareFieldsEditorInput;
import com.raldefen.renrotix.internal.comparepagelayouts.ComparePageLayoutsEditorInput;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityInput;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityTab;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.RefreshRecordCountsJob;
import com.raldefen.renrotix.internal.connection.RenameConnectionDialog;
import com.raldefen.renrotix.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.raldefen.renrotix.internal.connection.model.SobjectBase;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.debuglogs.DebugLogService;
import com.raldefen.renrotix.internal.debuglogs.OpenDebugLogsDialog;
import com.raldefen.renrotix.internal.deployments.DeployAdhocDialog;
import com.raldefen.renrotix.internal.deployments.DeploymentDetailsViewerInput;
import com.raldefen.renrotix.internal.deployments.RetrieveAdhocDialog;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.viewdeployments.SfdcDeploymentsViewerInput;
import com.raldefen.renrotix.internal.editor.objecteditor.FieldsEditDialog;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectsEditDialog;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.favorite.ManageFavoritesDialog;
import com.raldefen.renrotix.internal.globalsearch.GlobalSearchInput;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.manageconnections.ManageConnectionsWidgetInput;
import com.raldefen.renrotix.internal.manageprosets.ViewResourceAccessDialog;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.renrotix.internal.metadata.search.MetadataSearchService;
import com.raldefen.renrotix.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.renrotix.internal.metadatacomponents.MetadataComponentsCompareInput;
import com.raldefen.renrotix.internal.metadatacomponents.MetadataComponentsInput;
import com.raldefen.renrotix.internal.metadatacomponents.SupportedMetadataTypesDialog;
import com.raldefen.renrotix.internal.metadatadependency.MetadataDependencyDialog;
import com.raldefen.renrotix.internal.metadatadependency.MetadataDependencyInput;
import com.raldefen.renrotix.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.renrotix.internal.openresource.OpenResourceDialog;
import com.raldefen.renrotix.internal.parentchildbrowser.ParentChildBrowserWidgetInput;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.recordpreview.ManagePreviewFieldsDialog;
import com.raldefen.renrotix.internal.recordpreview.RecordPreviewService;
import com.raldefen.renrotix.internal.reportsmgmt.ReportMgmtEditorInput;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.scheduledjobs.ScheduledJobDialog;
import com.raldefen.renrotix.internal.scheduledjobs.ScheduledJobService;
import com.raldefen.renrotix.internal.schemadescribe.SchemaDescribeEditorInput;
import com.raldefen.renrotix.internal.schemareport2.SchemaReportEditorInput;
import com.raldefen.renrotix.internal.sourceconnection.NewSourceConnectionDialog;
import com.raldefen.renrotix.internal.urls.ManageUrlsDialog;
import com.raldefen.renrotix.internal.urls.model.UrlEntry;
import com.raldefen.renrotix.internal.variables.VariablesService;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.renrotix.internal.view.explorer.ExplorerService;
import com.raldefen.renrotix.internal.view.explorer.MetadataWorkspaceHandler;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerChildFields;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerFields;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataType;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentFields;
import com.raldefen.renrotix.internal.view.recentmetadata.RecentMetadataService;
import com.raldefen.renrotix.internal.workspace.ProjectService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.DialogMode;
import com.raldefen.renrotix.ui.compare.RfeResourceCompareInput;
import com.raldefen.renrotix.ui.editor.ConnectionTab;
import com.raldefen.renrotix.ui.editor.consolesearch.ConsoleSearchEditorInput;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.renrotix.ui.editor.debuglogeditor.OpenDebugLogsOptions;
import com.raldefen.renrotix.ui.editor.objecteditor.ObjectEditor;
import com.raldefen.renrotix.ui.editor.objecteditor.ObjectEditorInput;
import com.raldefen.renrotix.ui.editor.objecteditor.ObjectEditorTab;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;
import com.raldefen.renrotix.ui.handler.NewApexEditorHandler;
import com.raldefen.renrotix.ui.handler.NewCsvFileHandler;
import com.raldefen.renrotix.ui.handler.NewQueryEditorHandler;
import com.raldefen.renrotix.ui.handler.NewRestExplorerHandler;
import com.raldefen.renrotix.ui.handler.OpenDebugLogFromClipboard;
import com.raldefen.renrotix.ui.handler.OpenDebugLogsHandler;
import com.raldefen.renrotix.ui.handler.OpenDebugLogsWithOptionsHandler;
import com.raldefen.renrotix.ui.handler.RfeCommandParams;
import com.raldefen.renrotix.ui.handler.RfeExecutionEvent;
import com.raldefen.renrotix.ui.handler.ShowApexEditorHandler;
import com.raldefen.renrotix.ui.handler.ShowQueryEditorHandler;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.recordsviewer.RecordsViewerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state: besides the logger and the event service reference, its only lasting
 * side effects are on services, connections and files, so any UI code may call the shared
 * instance.
 */
public class ActionsManager {

	/**
	 * Created once when the class loads; the private constructor makes this field the only way to
	 * reach the actions.
	 */
	public static final ActionsManager instance = new ActionsManager();

	/**
	 * Used only by the delayed job in disableReadonlyForMins to record failures while switching a
	 * connection back to read-only.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ActionsManager.class);

	/**
	 * Initialised from EventService.instance and never reassigned here; openMetadata publishes
	 * through this field, while other methods call EventService.instance directly, which reaches
	 * the same object.
	 */
	private EventService eventService = EventService.instance;

	private ActionsManager() {
	}

	/**
	 * Copies the selected tree items as text at indentation level zero, one item per line; trim
	 * removes the final newline, so selecting "Account" and "Contact" puts "Account\nContact" on
	 * the clipboard.
	 */
	public void copy(TreeViewer viewer) {
		Tree tree = viewer.getTree();
		StringBuilder sb = copyItems(new StringBuilder(), 0, tree.getSelection());
		Utils.copyToClipboard(sb.toString().trim());
	}

	/**
	 * A null or empty list returns before the clipboard is touched, so an earlier clipboard value
	 * stays in place; otherwise the values are joined by Dtils.join with the given start,
	 * separator and end strings.
	 */
	public void copy(List<String> values, String start, String between, String end) {
		if (values == null || values.isEmpty()) {
			return;
		}

		Utils.copyToClipboard(Dtils.join(values, start, between, end));
	}

	/**
	 * Appends each item's text prefixed with level * 4 spaces (level 1 gives four spaces) and ends
	 * it with a newline; a null array leaves the builder unchanged. The same builder is returned
	 * so callers can chain or read it.
	 */
	private StringBuilder copyItems(StringBuilder sb, int level, TreeItem[] selection) {
		if (selection == null) {
			return sb;
		}

		for (TreeItem item : selection) {
			String text = new StringBuilder().append(StringUtils.repeat(" ", level * 4)).append(item.getText())
					.toString();
			// Blank lines are skipped so empty tree rows do not leave empty lines in the copied
			// text.
			if (Dtils.isNotBlank(text)) {
				sb.append(text).append("\n");
			}
		}

		return sb;
	}

	public void mergeEditorFiles() {
		// Nothing is closed or merged unless the user confirms, because the step below deletes the
		// separate editor files.
		boolean yes = Utils.openQuestion("Merge Editor Files?",
				"This action will take following steps.\n\n" + "* Close open editors\n"
						+ "* Merge multiple editor files into one file.\n\n"
						+ "Are you sure you want to continue?");
		if (!yes) {
			return;
		}

		// Query, Apex and SQL editor files are merged one kind at a time; each pass closes its own
		// editor type, merges files with its suffix and writes that kind's target file.
		cleanFiles("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor", ".sfsql", "renrotix-query1.sfsql");
		cleanFiles("com.raldefen.ui.editor.apexeditor.ApexEditor", ".apex", "renrotix-apex1.apex");
		cleanFiles("com.raldefen.renrotix.ui.editor.sqleditor.SqlEditor", ".sql", "renrotix-metadata1.sql");

		// Published after all three merges so listeners reload the editor files list once and see
		// the merged files.
		EventService.instance.publish(Events.EditorFiles_Updated);
	}

	/**
	 * Merges every file with suffix extn under the common files directory, subdirectories
	 * included, into finalFile and deletes the originals. Editors of the given id are closed first
	 * so the merge reads what is on disk. An existing finalFile also matches the suffix, so its
	 * old contents are merged in, deleted, and rewritten.
	 */
	private void cleanFiles(String id, String extn, String finalFile) {
		Utils.closeEditors(id);
		StringBuilder sb = new StringBuilder();
		// TrueFileFilter makes the listing descend into every subdirectory; the merge order
		// follows the order in which FileUtils returns the files.
		FileUtils.listFiles(new File(WorkspaceManager.INSTANCE.getCommonFilesDir()), new SuffixFileFilter(extn),
				TrueFileFilter.INSTANCE)
				.forEach(file -> {
					String contents = Dtils.readFile(file);
					// Blank files add nothing, so files "x", "" and "y" produce "x\n\ny" after the
					// final trim; with no matching files at all the target file is written with
					// empty text.
					if (Dtils.isNotBlank(contents)) {
						sb.append("\n\n").append(contents);
					}
					// Every matched file is deleted, blank ones included, so after the merge only
					// finalFile remains for this suffix.
					file.delete();
				});

		Dtils.writeFile(new File(WorkspaceManager.INSTANCE.getCommonFilesDir(), finalFile), sb.toString().trim());
	}

	/**
	 * Runs each saved script on the same connection, titled with its name plus " (Saved script)",
	 * so "Cleanup" becomes "Cleanup (Saved script)". Apex types are passed through as they are and
	 * any other type runs as non_apex. The options come from preferences with the Tooling API
	 * turned off.
	 */
	public void executeSavedScripts(Connection conn, List<SavedScript> items) {
		for (SavedScript item : items) {
			ScriptExecutor.instance.executeScript(new StringBuilder().append(item.getName()).append(" (Saved script)").toString(),
					conn, item.getText(),
					item.getType().isApex() ? item.getType() : ScriptType.non_apex,
					Preferences.getScriptExecutionOptions().setUseToolingApi(false));
		}
	}

	/**
	 * A non-null conn takes precedence over the connection stored in each item; only when conn is
	 * null does the item's connection name decide, through ConnectionService. The name lookup is
	 * still evaluated for every item, because it is an argument to firstNotNull.
	 */
	public void executeExecutionHistoryItems(Connection conn, List<ExecutionHistoryItem> items) {
		for (ExecutionHistoryItem item : items) {
			Connection itemConn = Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getConnectionByName(item.getConnection()));
			// An item whose connection cannot be resolved gets a status-bar error and is skipped,
			// and the remaining items still run.
			if (itemConn == null) {
				Utils.setStatusError(new StringBuilder().append("Could not get connection for '").append(item.getConnection()).append("'").toString());
				continue;
			}
			// A null script type is passed here, unlike executeSavedScripts, so the executor
			// receives no explicit type for history items.
			ScriptExecutor.instance.executeScript("Execution History", itemConn, item.getText(), null,
					Preferences.getScriptExecutionOptions().setUseToolingApi(false));
		}
	}

	/**
	 * Passing null makes every item run on the connection it was originally executed against.
	 */
	public void executeExecutionHistoryItems(List<ExecutionHistoryItem> items) {
		executeExecutionHistoryItems(null, items);
	}

	/**
	 * An empty path opens the org's root; the helpers below pass fixed setup, developer console
	 * and object manager paths to the same openSalesforcePath.
	 */
	public void openSfdcHomePage(Connection conn) {
		conn.openSalesforcePath("");
	}

	public void openSfdcSetupPage(Connection conn) {
		conn.openSalesforcePath("/lightning/setup/SetupOneHome/home");
	}

	public void openSfdcDevConsole(Connection conn) {
		conn.openSalesforcePath("/_ui/common/apex/debug/ApexCSIPage");
	}

	public void openSfdcCustomObjectsPage(Connection conn) {
		conn.openSalesforcePath("/lightning/setup/ObjectManager/home");
	}

	/**
	 * Both paths are built by appending the relative log paths straight onto the workspace path,
	 * with no separator added between them.
	 */
	public void cleanupLogs() {
		FileUtils.deleteQuietly(
				new File(new StringBuilder().append(Utils.getWorkspacePath()).append(WorkspaceManager.INSTANCE.getEclipseLogPath()).toString()));
		// deleteDirectory throws IOException, so it is wrapped in runQuietly, just as
		// deleteQuietly already ignores failures for the single log file.
		Dtils.runQuietly(() -> FileUtils
				.deleteDirectory(new File(new StringBuilder().append(Utils.getWorkspacePath()).append(WorkspaceManager.INSTANCE.getRenrotixLogsDir()).toString())));
	}

	/**
	 * After the details cache is cleared, the object list obtained through getSobjects(false) is
	 * published with SobjectList_Refreshed so listeners redraw their object lists.
	 */
	public void clearObjectsDetailsCache(Connection connection) {
		connection.clearSobjectsDetailsCache();
		EventService.instance.publish(Events.SobjectList_Refreshed, connection.getSobjects(false));
	}

	/**
	 * The dialog may change the file list, so the files are read back from it; cancelling opens
	 * nothing.
	 */
	public void openDebugLogsWithOptions(List<File> files) {
		OpenDebugLogsDialog dialog = new OpenDebugLogsDialog(Utils.getMainShell(), files);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		OpenDebugLogsOptions options = dialog.getOptions();
		// Without the "open as one log" option each file gets its own debug log editor; with it,
		// all files go into one editor input.
		if (!options.isOpenAsOneLog()) {
			for (String file : dialog.getFiles()) {
				DebugLogService.instance.openDebugLog(new DebugLogEditorInput(new File(file), dialog.getOptions()));
			}
		} else {
			DebugLogService.instance.openDebugLog(
					new DebugLogEditorInput(Dtils.toFiles(dialog.getFiles()), dialog.getOptions()));
		}
	}

	/**
	 * Ids are grouped by the object they belong to, and one full-record query runs for each object
	 * key in the grouping.
	 */
	public void viewFullRecords(Connection conn, List<String> ids) {
		MultiMap<String, String> idsBySobj = conn.groupRecordIdsByObject(ids, false);
		for (String sobj : idsBySobj.keySet()) {
			viewFullRecords(conn, sobj, idsBySobj.get(sobj));
		}

		// Ids the connection could not match to an object sit under the "Unknown" key; they are
		// listed one per line in an error dialog.
		List<String> unknownIds = idsBySobj.get("Unknown");
		if (Dtils.isNotBlank(unknownIds)) {
			Utils.showError("Unknown Ids", new StringBuilder().append(
					"Following Ids could not opened as we could not identify Object they corresponds to.\n\n")
					.append(Dtils.join(unknownIds, "\n")).toString());
		}
	}

	/**
	 * The SOQL is built from the object's details by getViewFullRecordsSoql and run with default
	 * execution options.
	 */
	public void viewFullRecords(Connection conn, String sobject, List<String> ids) {
		ExecutionUtils.executeSoql(null, conn, ExecutionUtils.getViewFullRecordsSoql(conn.getSobjectInProgress(sobject), ids),
				new ScriptExecutionOptions(), null);
	}

	/**
	 * Copies the same root URL that openSfdcHomePage opens, because both pass an empty path.
	 */
	public void copyLoginUrl(Connection conn) {
		Utils.copyToClipboard(conn.getSalesforcePath(""));
	}

	public void openParentChildBrowser(Connection conn, List<String> ids) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ParentChildBrowserWidgetInput(conn, ids));
	}

	/**
	 * A null id list opens the parent-child browser with no starting records.
	 */
	public void openParentChildBrowser(Connection conn) {
		openParentChildBrowser(conn, null);
	}

	public void addNewScheduledJob() {
		// A null job makes the dialog start empty; the job is added only when the dialog closes
		// with OK.
		ScheduledJobDialog dialog = new ScheduledJobDialog(Utils.getMainShell(), null);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		ScheduledJobService.instance.addJob(dialog.getJob());
	}

	public void openReportsMgmt(Connection conn) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ReportMgmtEditorInput(conn));
	}

	public void openSfdcUIObjectHomePage(Connection conn, List<String> sobjNames) {
		conn.openObjectHomePage(sobjNames);
	}

	public void openSfdcUIObjectSetupPage(Connection conn, List<String> sobjNames) {
		conn.openObjectSetupPage(sobjNames);
	}

	/**
	 * Opens one setup page per field, choosing by name: names ending in "__c" go to a path built
	 * from the field Id, and any other name goes to the standard field attributes page.
	 */
	public void openSfdcUIFieldSetupPage(Connection conn, List<SobjectField> fields) {
		fields.forEach(fld -> {
			if (fld.getName().endsWith("__c")) {
				// custom fields are opened by their Id
				if (Dtils.isNotBlank(fld.getId())) {
					// A custom field with a blank Id is skipped without any message.
					conn.openSalesforcePath(new StringBuilder().append("/").append(fld.getId()).toString());
				}
			} else {
				// For example, the standard field Industry on Account opens
				// "/_ui/common/config/field/StandardFieldAttributes/d?id=Industry&type=Account".
				conn.openSalesforcePath(new StringBuilder().append("/_ui/common/config/field/StandardFieldAttributes/d?id=").append(fld.getName()).append("&type=")
						.append(fld.getSobject())
						.toString());
			}
		});

	}

	/**
	 * Opens one object editor input per field, for the field's object, with setField marking that
	 * field in the editor.
	 */
	public void openFields(Connection conn, List<SobjectField> fields) {
		fields.forEach(fld -> Utils.openEditor("com.raldefen.ui.editor.objecteditor.ObjectEditor",
				new ObjectEditorInput(conn.getSobjectInProgress(fld.getSobject())).setField(fld)));
	}

	public void openOpenResourceDialog() {
		new OpenResourceDialog(Utils.getMainShell()).open();
	}

	public void manageConnections() {
		openWidget(new ManageConnectionsWidgetInput());
	}

	/**
	 * Disconnects each connection in list order.
	 */
	public void disconnect(List<Connection> conns) {
		conns.forEach(conn -> conn.disconnect());
	}

	/**
	 * The overloads narrow down to openSobject(conn, name, tab, subValue), filling the missing tab
	 * and sub-value with null.
	 */
	public void openSobject(Connection conn, String name) {
		openSobject(conn, name, null);
	}

	public void openSobject(SobjectDetails sobject) {
		openSobject(sobject, null, null);
	}

	/**
	 * Each object name is opened in turn, so an unknown name only produces a status error and the
	 * rest still open.
	 */
	public void openSobjects(Connection conn, List<String> sobjNames) {
		sobjNames.forEach(sobj -> openSobject(conn, sobj));
	}

	public void openSobject(Connection conn, String name, ObjectEditorTab tab) {
		openSobject(conn, name, tab, null);
	}

	/**
	 * Looks the object up in the connection's summaries first; an unknown name shows a status-bar
	 * error naming the object and connection, and returns.
	 */
	public void openSobject(Connection conn, String name, ObjectEditorTab tab, Object subValue) {
		SobjectSummary sum = conn.getSobjectSummary(name);
		if (sum == null) {
			Utils.setStatusError(new StringBuilder().append("Object [").append(name).append("] not found in Connection [")
					.append(conn.getName()).append("]!").toString());
			return;
		}

		// When details are not yet held, they are fetched in a background job, and the editor is
		// opened afterwards on the UI thread through syncExec, because SWT editors must be created
		// on that thread.
		if (!conn.isSobjectDetailsAvailable(name)) {
			conn.runInJob("Fetching Object Details...", monitor -> {
				SobjectDetails sobject = conn.getSobject(name, monitor);
				Utils.syncExec(() -> openSobject(sobject, tab, subValue));
			});
		} else {
			// When details are already available, the editor opens at once on the calling thread.
			openSobject(conn.getSobjectInProgress(name), tab, subValue);
		}
	}

	/**
	 * Reuses an editor already open for an equal input: it switches that editor to the requested
	 * tab and sub-value and activates it. Otherwise it opens a new object editor.
	 */
	public void openSobject(SobjectDetails sobject, ObjectEditorTab tab, Object subValue) {
		ObjectEditorInput input = new ObjectEditorInput(sobject);
		input.setSubValue(subValue);
		input.setTab(tab);

		IEditorReference ref = Utils.getEditorReference(input);
		// getEditor(true) may restore an editor that was not yet created, so the instanceof check
		// covers restored editors too.
		if (ref != null && ref.getEditor(true) instanceof ObjectEditor) {
			ObjectEditor editor = ((ObjectEditor) ref.getEditor(true));
			editor.setTab(tab, subValue);
			ref.getPage().activate(editor);
		} else {
			Utils.openEditor("com.raldefen.ui.editor.objecteditor.ObjectEditor", input);
		}
	}

	public void openConnection(Connection conn, ConnectionTab tab) {
		openConnections(Dtils.listOf(conn), tab);
	}

	/**
	 * Each connection is made to connect first; the open-editor command runs in the callback
	 * passed to ensureConnected, with the connection and tab as command parameters.
	 */
	public void openConnections(List<Connection> conns, ConnectionTab tab) {
		conns.forEach(conn -> conn.ensureConnected(
				() -> Utils.executeCommand("com.raldefen.renrotix.ui.command.OpenConnectionEditor",
						new RfeCommandParams("connection", conn).set("tab", tab))));
	}

	/**
	 * The license check runs before the prompt, then the user must confirm because accurate
	 * counting uses about one API call per object; the job is created with true for accurate
	 * counts.
	 */
	public void refreshRecordCountAccurage(Connection connection) {
		LicenseLimits.instance.ensureMassRecordsCountEnabled();
		boolean yes = Utils.openQuestion("Are you sure?",
				"Calculating accurate record counts of all Objects can take a while and would use same number of api calls as number of Objects.\n\n"
						+ "If you are looking for accurate count of few objects, you can select those objects and refresh accurate record count.\n\n"
						+ "Are you sure you want to continue?");
		if (!yes) {
			return;
		}

		Utils.scheduleJob(new RefreshRecordCountsJob(connection, true));
	}

	/**
	 * Approximate counts are scheduled at once, with no license check or prompt.
	 */
	public void refreshRecordCountApproximate(Connection connection) {
		Utils.scheduleJob(new RefreshRecordCountsJob(connection, false));
	}

	public void refreshSobjectsList(ExplorerObjects objects) {
		refreshSobjectsList(objects.getConnection());
	}

	/**
	 * Runs getSobjects(true) in a connection job so the object list is reloaded in the background.
	 */
	public void refreshSobjectsList(Connection conn) {
		conn.runInJob("Refreshing Objects List...", monitor -> conn.getSobjects(true));
	}

	/**
	 * With forceRefresh every child is refreshed; otherwise only objects whose details are not
	 * cached. For example, 10 children with 7 cached give 3, and the prompt reads "Refresh 3
	 * Objects details?". Every child is cast to ExplorerObject, so the node's children must all be
	 * objects.
	 */
	public void refreshObjectsDetails(ExplorerObjects objects, boolean forceRefresh) {
		Connection conn = objects.getConnection();
		List<? extends ExplorerBase> objectsList = forceRefresh ? objects.getChildren()
				: objects.getChildren().stream()
						.filter(obj -> !conn.isSobjectDetailsAvailable(((ExplorerObject) obj).getSobject().getName()))
						.collect(Collectors.toList());

		// When nothing needs fetching the user is told so and no prompt or job follows.
		if (objectsList.isEmpty()) {
			Utils.showInfo("No details needs to be retrieved", "All objects details are available!");
			return;
		}

		boolean yes = Utils.openQuestion(new StringBuilder().append("Refresh ").append(objectsList.size()).append(" Objects details?").toString(),
				new StringBuilder().append("Are you sure you want to refresh Objects details?\n\nThis would make around [").append(objectsList.size())
						.append("] api calls to get Object details. If you are looking to refresh specific object like Account or Contact, ")
				.append("then you may want to select that object and refresh its details.")
				.toString());
		if (!yes) {
			return;
		}

		conn.runInJob("Refreshing Object Details...", monitor -> {
			// The task total equals the list size, and each object reports one unit of work,
			// including objects skipped inside the loop, so the progress bar reaches its end.
			monitor.beginTask("", objectsList.size());
			for (ExplorerBase obj : objectsList) {
				// Cancelling stops before the next object; details already fetched are kept.
				if (monitor.isCanceled()) {
					break;
				}
				ExplorerObject sobj = (ExplorerObject) obj;
				// Availability is checked again inside the job, so an object that was loaded after
				// the list was built is not fetched twice unless forceRefresh is set.
				if (forceRefresh || !conn.isSobjectDetailsAvailable(sobj.getSobject().getName())) {
					conn.getSobject(sobj.getSobject().getName(), true, monitor);
				}
				monitor.worked(1);
			}
		});
	}

	/**
	 * A PartInitException is printed and the method returns normally, so the caller gets no error.
	 */
	public void openFieldAnalysis(SobjectBase object) {
		try {
			Utils.getWorkbenchPage()
					.showView("com.raldefen.renrotix.ui.view.fielddataanalysis.FieldDataAnalysisView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the permission-set security editor for this object's connection, starting on the
	 * fields tab with the object name preselected.
	 */
	public void openFieldSecurity(SobjectBase object) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ProsetSecurityInput(object.getConnection(), null)
				.setSobjectName(object.getName()).setStartingTab(ProsetSecurityTab.fields));
	}

	public void openSchemaReport(Connection conn) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new SchemaReportEditorInput(conn));
	}

	public void openSchemaDescribe(Connection conn) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new SchemaDescribeEditorInput(conn));
	}

	public void openPageLayoutsUsage(SobjectBase object) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor",
				new ComparePageLayoutsEditorInput(object.getConnection(), object.getName()));
	}

	public void openWidget(WidgetedEditorInput input) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", input);
	}

	/**
	 * Returns true only when the dialog ends with OK and the new settings are stored; a cancel
	 * leaves the settings unchanged and returns false.
	 */
	public boolean manageRecordPreviewFields() {
		ManagePreviewFieldsDialog dialog = new ManagePreviewFieldsDialog(Utils.getMainShell(), "Manage Preview Fields",
				null, RecordPreviewService.instance.getSettings());
		if (!Utils.isOk(dialog.open())) {
			return false;
		}

		RecordPreviewService.instance.setSettings(dialog.getSettings());
		return true;
	}


	/**
	 * Keeps only ExplorerMetadataBase entries from a mixed selection and groups them by
	 * connection; anything else is dropped.
	 */
	private MultiMap<Connection, ExplorerMetadataBase> getMetadataConnMap(List<Object> sels) {
		MultiMap<Connection, ExplorerMetadataBase> map = new MultiMap<>();
		Utils.filter(sels, ExplorerMetadataBase.class).forEach(entry -> map.put(entry.getConnection(), entry));
		return map;
	}

	/**
	 * Each entry's file name is turned into that connection's workspace path, and all paths of one
	 * connection are opened as folders in a single call.
	 */
	public void openMetadataFolders(List<Object> elems) {
		MultiMap<Connection, ExplorerMetadataBase> connMap = getMetadataConnMap(elems);
		for (Connection conn : connMap.keySet()) {
			Utils.openFolders(connMap.get(conn).stream()
					.map(ele -> conn.getMetadataWorkspaceHandler().getWorkspaceFile(ele.getFileName()))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Runs one job per connection. Root metadata nodes and foldered types refresh themselves with
	 * the force flag. Every other entry adds its list requests to one batch, which goes to the
	 * server in a single refreshMetadataList call.
	 */
	public void refreshMetadataList(List<Object> sels, boolean force) {
		MultiMap<Connection, ExplorerMetadataBase> map = groupMetadataBaseByConnection(Utils.filter(sels, ExplorerMetadataBase.class));

		for (Connection conn : map.keySet()) {
			conn.runInJob("Refreshing Metadata List...", monitor -> {
				boolean rootRefreshed = false;
				List<MetadataListReq> reqs = new ArrayList<>();
				for (ExplorerMetadataBase base : map.get(conn)) {
					if (base instanceof ExplorerMetadata) {
						// Records that the root node was in the selection; the batched list
						// requests are then dropped for this connection.
						rootRefreshed = true;
						base.setForceRefresh(force);
						base.refreshDetails(monitor);
					} else if (base instanceof ExplorerMetadataType && ((ExplorerMetadataType) base).getType().isFolderedType()) {
						base.setForceRefresh(force);
						base.refreshDetails(monitor);
					} else {
						List<MetadataListReq> baseReqs = base.getMetadataListReqs();
						// An entry that returns null requests adds nothing to the batch.
						if (baseReqs != null) {
							reqs.addAll(baseReqs);
						}
					}
				}

				if (!reqs.isEmpty() && !rootRefreshed) {
					conn.getMetadataWorkspaceHandler().refreshMetadataList(reqs, monitor);
				}

			});
		}
	}


	/**
	 * An empty selection returns without starting any job; otherwise each connection gets its own
	 * job that expands the selected containers into file names and fetches them.
	 */
	public void refreshMetadataFiles(List<Object> sels, boolean force) {
		if (sels.isEmpty()) {
			return;
		}

		MultiMap<Connection, ExplorerMetadataBase> connsMap = groupMetadataBaseByConnection(Utils.filter(sels, ExplorerMetadataBase.class));

		for (Connection conn : connsMap.keySet()) {
			conn.runInJob("Refreshing Metadata Files...", monitor -> {
				fetchMetadataFiles(conn, gatherMetadataFileNames(connsMap.get(conn)), force, monitor);
			});

		}
	}


	/**
	 * Flattens the selection into one file-name list, in selection order, by walking each entry.
	 */
	private List<String> gatherMetadataFileNames(List<ExplorerMetadataBase> sels) {
		List<String> fileNames = new ArrayList<>();
		for (ExplorerMetadataBase base : sels) {
			gatherMetadataFileNames(fileNames, base);
		}

		return fileNames;
	}

	/**
	 * Containers are walked to any depth: nested containers recurse, file children add their
	 * names, and other child kinds are ignored. A non-container entry adds its own file name. The
	 * same list is filled and returned.
	 */
	private List<String> gatherMetadataFileNames(List<String> files, ExplorerMetadataBase base) {
		if (base instanceof ExplorerMetadataContainer) {
			for (ExplorerBase child : base.getChildren()) {
				if (child instanceof ExplorerMetadataContainer) {
					gatherMetadataFileNames(files, (ExplorerMetadataBase) child);
				} else if (child instanceof ExplorerMetadataFile) {
					files.add(((ExplorerMetadataFile) child).getFileName());
				}
			}
		} else {
			files.add(base.getFileName());
		}

		return files;
	}

	public void fetchMissingMetadataFiles(List<ExplorerMetadataBase> sels) {
		if (sels.isEmpty()) {
			return;
		}

		// One job covers every connection, so the summary at the end counts the files fetched
		// across all of them.
		Utils.runInJob("Fetching Missing Metadata Files...", monitor -> {
			// An AtomicInteger is used because the counter is mutated while it is also captured by
			// the syncExec lambdas below, which need an effectively final reference.
			AtomicInteger filesFetched = new AtomicInteger();
			MultiMap<Connection, ExplorerMetadataBase> connsMap = groupMetadataBaseByConnection(sels);
			for (Connection conn : connsMap.keySet()) {
				ReadMetadataFilesResult result = conn.getMetadataWorkspaceHandler()
						.fetchMissingMetadataFiles(gatherMetadataFileNames(connsMap.get(conn)), monitor);
				filesFetched.addAndGet(result.getFiles().size());

				// Errors are reported per connection, with all error messages of that connection
				// joined one per line in a single dialog.
				if (!result.getErrors().isEmpty()) {
					Utils.showError("Errors Refreshing Content",
							new StringBuilder().append("There were some errors while Fetching Missing Files from Connection [")
									.append(conn.getName())
									.append("].\n\n").append(
											result.getErrors().stream().map(e -> e.getMessage()).collect(Collectors.joining("\n")))
									.toString());
				}
			}

			// Zero fetched files means everything was already local; otherwise the count is shown,
			// so 2 files from one connection and 3 from another report "5 missing files fetched".
			if (filesFetched.get() == 0) {
				Utils.syncExec(() -> Utils.showInfo("No File Details Missing",
						"Metadata details of selected components are already downloaded"));
			} else {
				Utils.syncExec(
						() -> Utils.showInfo(new StringBuilder().append(filesFetched.get()).append(" missing files fetched").toString(),
								new StringBuilder().append(filesFetched.get()).append(" files have been fetched")
										.toString()));
			}

		});
	}

	public void compareMetadataFoldersEachOther(List<ExplorerMetadataContainer> sels) {
		throw new UnsupportedOperationException("Not implemented yet!");
	}

	/**
	 * Inside one job it first fetches any selected file not yet local, without forcing, so every
	 * file exists in the workspace before it is turned into a compare resource. It then builds a
	 * compare input from those resources and opens the compare editor on the workbench page.
	 */
	public void compareMetadataFilesEachOther(List<ExplorerMetadataFile> sels) {
		Utils.runInJob(new StringBuilder().append("Comparing Metadata files ").append(sels).toString(), monitor -> {
			MultiMap<Connection, ExplorerMetadataFile> filesConn = groupMetadataFilesByConnection(sels);
			for (Connection conn : filesConn.keySet()) {
				fetchMetadataFiles(conn, Dtils.mapValues(filesConn.get(conn), v -> v.getFileName()), false, monitor);
			}

			CompareConfiguration cc = new CompareConfiguration();
			// The compare configuration gets its internal confirm-save property set to false
			// before the input is built from it.
			cc.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", Boolean.FALSE);
			RfeResourceCompareInput input = new RfeResourceCompareInput(cc);
			List<IResource> resources = sels.stream()
					.map(sel -> ProjectService.instance.getMetadataIResource(sel.getConnection(), sel.getFileName()))
					.collect(Collectors.toList());

			ISelection seln = new StructuredSelection(resources);

			// A selection the compare input cannot handle raises a BusinessException from the job,
			// so no editor opens.
			if (!input.isEnabled(seln)) {
				throw new BusinessException(
						new StringBuilder().append("Cannot compare Metadata files ").append(resources).toString());
			}

			// setSelection touches UI, so it runs on the UI thread through syncCall, and its
			// boolean result decides whether the compare continues.
			boolean result = Utils.syncCall(() -> input.setSelection(seln, Utils.getMainShell(), true));
			if (!result) {
				throw new BusinessException(
						new StringBuilder().append("Cannot compare Metadata files ").append(resources).toString());
			}

			// The configuration is initialised only after the selection is accepted, and the
			// editor is then opened on the UI thread.
			input.initializeCompareConfiguration();
			Utils.syncExec(() -> CompareUI.openCompareEditorOnPage(input, Utils.getWorkbenchPage()));
		});
	}

	/**
	 * Pairs each selected file with the entry of the same file name in conn and compares each pair
	 * in its own compare job. A name not found in conn produces a status warning and is left out
	 * of the comparisons. The entity found is cast to ExplorerMetadataFile, so that name must
	 * resolve to a file there.
	 */
	public void compareMetadataFilesInConnection(List<ExplorerMetadataFile> sels, Connection conn) {
		conn.ensureConnected();
		List<Pair<ExplorerMetadataFile, ExplorerMetadataFile>> comparePairs = new ArrayList<>();

		for (ExplorerMetadataFile file : sels) {
			ExplorerMetadataFile otherFile = (ExplorerMetadataFile) ExplorerService.instance.getEntity(conn,
					file.getFileName());
			if (otherFile != null) {
				comparePairs.add(new Pair<>(file, otherFile));
			} else {
				Utils.setStatusWarn(new StringBuilder().append("Metadata file [").append(file.getFileName())
						.append("] not found in [").append(conn.getName()).append("]").toString());
			}
		}

		for (Pair<ExplorerMetadataFile, ExplorerMetadataFile> pair : comparePairs) {
			compareMetadataFilesEachOther(
					Dtils.listOf(pair.getLeft(), pair.getRight()));
		}
	}

	/**
	 * Folder entries are expanded in the explorer by publishing Explorer_Expand, and all other
	 * entries are collected per connection and opened together.
	 */
	public void openMetadata(List<Object> selsIn) {
		List<ExplorerMetadataBase> sels = Utils.filter(selsIn, ExplorerMetadataBase.class);
		MultiMap<Connection, ExplorerMetadataBase> map = groupMetadataBaseByConnection(sels);
		for (Connection conn : map.getMap().keySet()) {
			List<String> files = new ArrayList<>();
			for (ExplorerMetadataBase entry : map.get(conn)) {
				if (entry.isFolder()) {
					eventService.publish(Events.Explorer_Expand, entry);
				} else {
					files.add(entry.getFileName());
				}
			}

			// Called even when a connection had only folders; with an empty list,
			// openMetadataFiles only ensures the connection and opens nothing.
			openMetadataFiles(conn, files, false, false);
		}
	}

	private MultiMap<Connection, ExplorerMetadataBase> groupMetadataBaseByConnection(List<ExplorerMetadataBase> sels) {
		MultiMap<Connection, ExplorerMetadataBase> map = new MultiMap<>();
		sels.forEach(entry -> map.put(entry.getConnection(), entry));
		return map;
	}

	private MultiMap<Connection, ExplorerMetadataFile> groupMetadataFilesByConnection(List<ExplorerMetadataFile> sels) {
		MultiMap<Connection, ExplorerMetadataFile> map = new MultiMap<>();
		sels.forEach(entry -> map.put(entry.getConnection(), entry));
		return map;
	}

	/**
	 * Opens inside the workbench and reads from the server only files that are not yet local.
	 */
	public void openMetadataFiles(Connection conn, List<String> files) {
		openMetadataFiles(conn, files, false, false);
	}

	/**
	 * Files already in the workspace open at once: directories as folders, others externally when
	 * openExternally is set, else in an internal editor. Missing files are read from the server in
	 * one connection job and opened when it ends. Every requested file is added to recent
	 * metadata, whether or not it later opens.
	 */
	public void openMetadataFiles(Connection conn, List<String> files, boolean force, boolean openExternally) {
		conn.ensureConnected();
		List<String> filesToBeFetched = new ArrayList<>();
		MetadataWorkspaceHandler workspace = conn.getMetadataWorkspaceHandler();

		for (String file : files) {
			RecentMetadataService.instance.add(conn.getId(), file);
			// The local path is the metadata directory, a slash and the relative file name, for
			// example "<metadataDir>/classes/A.cls".
			String filePath = new StringBuilder().append(workspace.getMetadataDir()).append("/").append(file).toString();
			if (workspace.isMetadataFileExists(file)) {
				if (Dtils.isValidDir(filePath)) {
					Utils.openFolder(filePath);
				} else if (openExternally) {
					Utils.openFileExternally(filePath);
				} else {
					Utils.openFileInternally(filePath, false);
				}
			} else {
				filesToBeFetched.add(file);
			}
		}

		if (!filesToBeFetched.isEmpty()) {
			conn.runInJob(new StringBuilder().append("Fetching ").append(filesToBeFetched.size()).append(" Files from Server...").toString(),
					(monitor) -> {
						ReadMetadataFilesResult result = workspace
								.readMetadataFiles(filesToBeFetched, force, monitor);
						// Only paths the server read returned and that now exist on disk are
						// opened; others are skipped silently.
						for (String path : result.getFiles()) {
							File fileObj = new File(new StringBuilder().append(workspace.getMetadataDir()).append("/").append(path).toString());
							if (!fileObj.exists()) {
								continue;
							}
							// In this branch PDFs always open externally and the external check
							// comes before the directory check, unlike the branch for files that
							// were already local.
							if (openExternally || fileObj.getName().toLowerCase().endsWith(".pdf")) {
								Utils.openFileExternally(fileObj);
							} else if (Dtils.isValidDir(fileObj.getPath())) {
								Utils.openFolder(fileObj);
							} else {
								Utils.openFileInternally(fileObj.getPath(), false);
							}
						}
					});
		}
	}

	/**
	 * Runs in the caller's thread on the given monitor, which must not be null. With force every
	 * listed file is read again; without it only files missing locally are read, and nothing is
	 * read when none are missing.
	 */
	public void fetchMetadataFiles(Connection conn, List<String> files, boolean force, IProgressMonitor monitor) {
		conn.ensureConnected();
		List<String> filesToBeFetched = new ArrayList<>();
		MetadataWorkspaceHandler workspace = conn.getMetadataWorkspaceHandler();

		for (String file : files) {
			if (force || !workspace.isMetadataFileExists(file)) {
				filesToBeFetched.add(file);
			}
		}

		if (!filesToBeFetched.isEmpty()) {
			// -1 is IProgressMonitor.UNKNOWN, so the task shows as indeterminate while the files
			// are read.
			monitor.beginTask(
					new StringBuilder().append("Fetching ").append(filesToBeFetched.size()).append(" Files from Server...")
							.toString(), -1);
			workspace.readMetadataFiles(filesToBeFetched, force, monitor);
		}
	}

	/**
	 * Only metadata entries count; entries with a null file name are dropped and the rest are
	 * joined one per line.
	 */
	public void copyMetadataFilesNames(List<Object> sels) {
		Utils.copyToClipboard(sels.stream()
				.filter(ExplorerMetadataBase.class::isInstance).map(ExplorerMetadataBase.class::cast)
				.map(obj -> obj.getFileName()).filter(Objects::nonNull).collect(Collectors.joining("\n")));
	}

	/**
	 * Copies each metadata entry's workspace file path, one per line, instead of its file name.
	 */
	public void copyMetadataWorkspaceFilesNames(List<Object> sels) {
		Utils.copyToClipboard(sels.stream()
				.filter(ExplorerMetadataBase.class::isInstance).map(ExplorerMetadataBase.class::cast)
				.map(obj -> obj.getWorkspaceFile()).collect(Collectors.joining("\n")));
	}

	/**
	 * Routes each selected element to the open action for its type; elements of other types are
	 * ignored. Metadata entries are gathered and opened in one openMetadata call at the end, so
	 * they are grouped by connection across the whole selection.
	 */
	public void open(List<Object> sels) {
		List<Object> metadata = new ArrayList<>();

		for (Object element : sels) {
			if (element instanceof Connection) {
				openConnection((Connection) element, ConnectionTab.objects);
			} else if (element instanceof ExplorerConnection) {
				openConnection(((ExplorerConnection) element).getConnection(), ConnectionTab.objects);
			} else if (element instanceof ExplorerFavorites) {
				openConnection(((ExplorerBase) element).getConnection(), ConnectionTab.favorites);
			} else if (element instanceof ExplorerObjects) {
				openConnection(((ExplorerBase) element).getConnection(), ConnectionTab.objects);
			} else if (element instanceof ExplorerObject) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerObject) element).getSobject().getName());
			} else if (element instanceof ExplorerFields) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerFields) element).getObject().getSobjectName(), ObjectEditorTab.fields);
			} else if (element instanceof ExplorerField) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerField) element).getField().getSobject(), ObjectEditorTab.fields,
						((ExplorerField) element).getField());
			} else if (element instanceof ExplorerParentFields) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerParentFields) element).getObject().getSobjectName(),
						ObjectEditorTab.parent_fields);
			} else if (element instanceof ExplorerChildFields) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerChildFields) element).getObject().getSobjectName(), ObjectEditorTab.child_fields);
			} else if (element instanceof ExplorerParentField) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerParentField) element).getParentField().getObjectName());
			} else if (element instanceof ExplorerChildField) {
				openSobject(((ExplorerBase) element).getConnection(),
						((ExplorerChildField) element).getChildField().getChildSObject());
			} else if (element instanceof SobjectSummary) {
				SobjectSummary sum = (SobjectSummary) element;
				openSobject(sum.getConnection(), sum.getName());
			} else if (element instanceof ExplorerMetadata) {
				viewMetadata(((ExplorerMetadata) element).getConnection());
			} else if (element instanceof ExplorerMetadataBase) {
				metadata.add(element);
			}
		}

		if (!metadata.isEmpty()) {
			openMetadata(metadata);
		}
	}

	/**
	 * Collects object names from explorer object nodes and object models, groups them by
	 * connection and starts one refresh job per connection.
	 */
	public void refreshSobjects(List<Object> selections) {
		MultiMap<Connection, String> connsMap = new MultiMap<>();

		for (Object sel : selections) {
			if (sel instanceof ExplorerObject) {
				ExplorerObject obj = (ExplorerObject) sel;
				connsMap.put(obj.getConnection(), obj.getSobject().getName());
			} else if (sel instanceof SobjectBase) {
				SobjectBase sobjBase = (SobjectBase) sel;
				connsMap.put(sobjBase.getConnection(), sobjBase.getName());
			}
		}

		for (Connection conn : connsMap.keySet()) {
			refreshSobjects(conn, connsMap.get(conn));
		}
	}

	public void refreshSobjects(Connection conn, List<String> sobjNames) {
		// A null connection or an empty name list starts no job.
		if (conn == null || sobjNames.isEmpty()) {
			return;
		}

		conn.runInJob(new StringBuilder().append("Refrshing ").append(sobjNames.size()).append(" Objects...").toString(),
				monitor -> {
					monitor.beginTask("Processing", sobjNames.size());
					for (String sobjName : sobjNames) {
						monitor.subTask(sobjName);
						// Cancelling between objects ends the job; objects already refreshed keep
						// their new details.
						if (monitor.isCanceled()) {
							return;
						}
						conn.getSobject(sobjName, true, false);
						monitor.worked(1);
					}
				});
	}

	public void openPreferences(String id) {
		// With a blank id, the main Renrotix preference page opens.
		PreferencesUtil.createPreferenceDialogOn(Utils.getMainShell(),
				Dtils.firstNotBlank(id, "com.raldefen.ui.preferences.Renrotix"), null, null).open();
	}

	/**
	 * These handlers are executed directly with a null event instead of going through the command
	 * framework.
	 */
	public void openDebugLogs() {
		new OpenDebugLogsHandler().execute((RfeExecutionEvent) null);
	}

	public void openDebugLogsWithOptions() {
		new OpenDebugLogsWithOptionsHandler().execute((RfeExecutionEvent) null);
	}

	public void openDebugLogFromClipboard() {
		new OpenDebugLogFromClipboard().execute((RfeExecutionEvent) null);
	}

	public void newQueryEditor(Connection conn) {
		// Editor-creating handlers run inside Utils.runInErrorGuard, unlike the show handlers
		// below, which are executed directly.
		Utils.runInErrorGuard(() -> new NewQueryEditorHandler(conn, true).execute((RfeExecutionEvent) null));
	}

	public void newApexEditor(Connection conn) {
		Utils.runInErrorGuard(() -> new NewApexEditorHandler(conn, true).execute((RfeExecutionEvent) null));
	}

	public void newRestEditor(Connection conn) {
		Utils.runInErrorGuard(() -> new NewRestExplorerHandler(conn).execute((RfeExecutionEvent) null));
	}

	public void newCsvFile() {
		Utils.runInErrorGuard(() -> new NewCsvFileHandler().execute(null));
	}

	public void openQueryEditor() {
		new ShowQueryEditorHandler().execute((RfeExecutionEvent) null);
	}

	public void openApexEditor() {
		new ShowApexEditorHandler().execute((RfeExecutionEvent) null);
	}

	public void openRestApiEditor() {
		new NewRestExplorerHandler().execute((RfeExecutionEvent) null);
	}

	/**
	 * A null selection leaves any search request set earlier untouched and opens the search dialog
	 * without new context.
	 */
	public void openSearchMetadata() {
		openSearchMetadata(null);
	}

	/**
	 * Searches a single connection by name, with the file names de-duplicated ignoring case, and
	 * runs synchronously on the caller's monitor.
	 */
	public void searchMetadata(Connection conn, List<String> files, String searchText, IProgressMonitor monitor) {
		MetadataSearchRequest req = new MetadataSearchRequest();
		req.setConnections(Dtils.listOf(conn.getName()));
		req.setFileNames(Dtils.dedupeIgnoreCase(files));
		req.setSearchText(searchText);
		MetadataSearchService.instance.search(req, monitor);
	}

	/**
	 * Prefills the metadata search from the selection before the dialog opens. Connections come
	 * from connection objects and explorer nodes; containers add their folder; files add their
	 * parent folder and their own name, so "classes/A.cls" gives folder "classes" and file name
	 * "A.cls". Connections and folders are de-duplicated and sorted ignoring case, while file
	 * names are only de-duplicated.
	 */
	public void openSearchMetadata(List<Object> sels) {
		if (Dtils.isNotBlank(sels)) {
			// Put in context
			List<String> conns = new ArrayList<>();
			List<String> folders = new ArrayList<>();
			List<String> fileNames = new ArrayList<>();

			for (Object obj : sels) {
				if (obj instanceof Connection) {
					conns.add(((Connection) obj).getName());
				}
				if (obj instanceof ExplorerBase) {
					conns.add(((ExplorerBase) obj).getConnection().getName());
				}
				// Entries with a blank file name add only their connection, not a folder or file
				// name.
				if (obj instanceof ExplorerMetadataBase && !Dtils.isBlank(((ExplorerMetadataBase) obj).getFileName())) {
					if (obj instanceof ExplorerMetadataContainer) {
						folders.add(((ExplorerMetadataContainer) obj).getFileName());
					} else if (obj instanceof ExplorerMetadataFile) {
						File fileObj = new File(((ExplorerMetadataBase) obj).getFileName());
						folders.add(fileObj.getParent());
						fileNames.add(fileObj.getName());
					}
				}
			}

			MetadataSearchRequest req = new MetadataSearchRequest();
			req.setConnections(Dtils.dedupeAndSortIgnoreCase(conns));
			req.setFolders(Dtils.dedupeAndSortIgnoreCase(folders));
			req.setFileNames(Dtils.dedupeIgnoreCase(fileNames));
			MetadataSearchService.instance.setSearchRequest(req);
		}

		NewSearchUI.openSearchDialog(Utils.getWorkbenchWindow(), "com.raldefen.renrotix.ui.search.MetadataSearch");
	}

	/**
	 * Builds package.xml text from the selection and copies it. Files are taken as they are, and
	 * containers add all their descendants. Blank and duplicate file names are dropped, each name
	 * is mapped to a metadata type and full name, and names where either is null are left out. A
	 * selection with no metadata entries returns without touching the clipboard.
	 */
	public void copyMetadataAsPackageXml(List<Object> selections) {
		List<ExplorerMetadataBase> bases = Utils.filter(selections, ExplorerMetadataBase.class);
		if (bases.isEmpty()) {
			return;
		}

		List<ExplorerMetadataBase> allBases = new ArrayList<>();
		for (ExplorerMetadataBase base : bases) {
			if (base instanceof ExplorerMetadataFile) {
				allBases.add(base);
			} else if (base instanceof ExplorerMetadataContainer) {
				allBases.addAll(
						Dtils.mapValues(((ExplorerMetadataContainer) base).getChildrenDeep(), v -> (ExplorerMetadataBase) v));
			}
		}

		MultiMap<MetadataType, String> fullNamesByType = new MultiMap<>();
		allBases.stream().filter(b -> Dtils.isNotBlank(b.getFileName())).map(b -> b.getFileName()).distinct()
				.forEach(fileName -> {
					MetadataType type = MetadataUtils.getMetadataTypeFromFile(fileName);
					String fullName = MetadataUtils.getFullNameFromFile(fileName);
					if (type != null && fullName != null) {
						fullNamesByType.put(type, fullName);
					}
				});

		MetadataPackage pkg = new MetadataPackage();
		pkg.add(fullNamesByType.getMap());

		Utils.copyToClipboard(pkg.createPackageXml());
	}

	/**
	 * Runs the show-in-system-explorer command once for each path, passing the path as the command
	 * parameter.
	 */
	public void openInSystemExplorer(List<String> files) {
		for (String file : files) {
			Utils.executeParamCommand("com.raldefen.renrotix.core.showInSystemExplorer",
					"org.eclipse.ui.ide.showInSystemExplorer.path", file);
		}
	}

	public void openInExternalEditor(List<String> files) {
		for (String file : files) {
			Utils.openFileExternally(file);
		}
	}

	/**
	 * Paths are de-duplicated, so several entries that share a workspace file open it only once;
	 * the same holds for the external editor variant below.
	 */
	public void openMetadataFilesInSystemExplorer(List<ExplorerMetadataFile> sels) {
		openInSystemExplorer(
				sels.stream().map(sel -> sel.getWorkspaceFile()).distinct().collect(Collectors.toList()));
	}

	public void openMetadataFilesInExternalEditor(List<ExplorerMetadataFile> sels) {
		openInExternalEditor(
				sels.stream().map(sel -> sel.getWorkspaceFile()).distinct().collect(Collectors.toList()));
	}

	/**
	 * Opens the same file names in the given connection's workspace, fetching from that connection
	 * any that are not local.
	 */
	public void openMetadataFilesInConnection(List<ExplorerMetadataFile> sels, Connection conn) {
		openMetadataFiles(conn, sels.stream().map(sel -> sel.getFileName()).collect(Collectors.toList()));
	}

	public void reconnect(List<Connection> conns) {
		conns.forEach(connObj -> connObj.relogin());
	}

	/**
	 * Read-only mode is switched through ConnectionService for each connection rather than on the
	 * connection itself.
	 */
	public void enableReadonly(List<Connection> conns) {
		conns.forEach(connObj -> ConnectionService.INSTANCE.setReadonly(connObj));
	}

	public void disableReadonly(List<Connection> conns) {
		conns.forEach(connObj -> ConnectionService.INSTANCE.clearReadonly(connObj));
	}

	public void viewMetadata(Connection conn) {
		openWidget(new MetadataComponentsInput(conn));
	}

	public void newPackageXml() {
		Utils.executeCommand("com.raldefen.renrotix.ui.command.NewPackageXml");
	}

	public void copySessionId(Connection connection) {
		Utils.copyToClipboard(connection.getSession().getSessionId());
	}

	public void openSearchData(Connection conn) {
		openWidget(new GlobalSearchInput(conn));
	}

	/**
	 * A new secondary id is used for every call, so each call opens another records viewer instead
	 * of reusing one; a PartInitException is rethrown as an unchecked exception.
	 */
	public void viewRecords(Connection conn, String text) {
		try {
			RecordsViewerView view = (RecordsViewerView) Utils.getWorkbenchPage().showView(
					"com.raldefen.renrotix.ui.view.recordpreview.RecordsViewerView",
					RecordsViewerView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
			view.setInput(conn, text);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}
	}

	public void viewRecordsInClipboard(Connection conn) {
		String text = Utils.getClipboardText();
		// Blank clipboard text only sets a status-bar error, and no view opens.
		if (Dtils.isBlank(text)) {
			Utils.setStatusError("Clipboard is empty!");
		} else {
			viewRecords(conn, text);
		}
	}

	public void renameConnection(Connection conn) {
		new RenameConnectionDialog(Utils.getMainShell(), conn, false).open();
	}

	public void openPackageXmls() {
		Utils.executeCommand("com.raldefen.renrotix.ui.command.OpenPackageXmls");
	}

	public void openMetadataDb() {
		Utils.executeCommand("com.raldefen.renrotix.ui.command.ShowMetadataDbEditor");
	}

	public void openMiscUtilities() {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor",
				new MiscUtilitiesEditorInput(ConnectionService.INSTANCE.getCurrentConnection(), null));
	}

	public void openFormulaPlayground() {
		Utils.executeCommand("com.raldefen.renrotix.ui.command.OpenFormulaPlayground");
	}

	public void openUploadManifestGenerator() {
		Utils.executeCommand("com.raldefen.renrotix.ui.command.GenerateFileUploadManifestFile");
	}

	public void openRetrieveAdhoc(File packageXmlFile) {
		new RetrieveAdhocDialog(Utils.getMainShell(), null, packageXmlFile).open();
	}

	public void openDeployAdhoc(File packageXmlFile) {
		new DeployAdhocDialog(Utils.getMainShell(), null, packageXmlFile).open();
	}

	public void showView(String id) {
		Utils.showView(id);
	}

	public void openViewSfdcDeploymentDetails(Connection conn, DeploymentRun run) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor",
				new DeploymentDetailsViewerInput(conn, run));

	}

	public void openViewSfdcDeployments(Connection conn) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor",
				new SfdcDeploymentsViewerInput(conn));
	}

	/**
	 * Either connection may be null; only non-null ones are made to connect before the compare
	 * editor opens.
	 */
	public void compareMetadataComponents(Connection connSource, Connection connTarget) {
		if (connSource != null) {
			connSource.ensureConnected();
		}
		if (connTarget != null) {
			connTarget.ensureConnected();
		}

		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor",
				new MetadataComponentsCompareInput(connSource, connTarget));
	}

	/**
	 * Keeps asking for a folder until the user cancels (a blank path ends the loop) or picks a
	 * valid directory. An invalid choice shows an error and asks again. A valid folder opens the
	 * metadata components view on a file-based connection for that folder.
	 */
	public void viewMetadataOfSourceFolder() {
		String path = null;

		while (true) {
			path = Utils.openDirOpenDialog("Select source folder (You need to select folder where metadata foldres are)",
					null);
			if (Dtils.isBlank(path)) {
				break;
			}

			if (!Dtils.isValidDir(path)) {
				Utils.showError("Not a valid directory", "Selected path is either not valid directory or not accessible");
				continue;
			}

			openWidget(new MetadataComponentsInput(new SfdcFileConn(null, new File(path))));
			break;
		}
	}

	public void openSfdcUserDetailsPage(Connection conn) {
		conn.openSalesforcePath("/lightning/settings/personal/AdvancedUserDetails/home");
	}

	public void newSourceFolderConnection() {
		NewSourceConnectionDialog dialog = new NewSourceConnectionDialog(Utils.getMainShell());
		dialog.open();
	}

	public void copyInstanceUrl(Connection connection) {
		Utils.copyToClipboard(connection.getSession().getServerUrl());
	}

	public void newObjects(Connection conn) {
		new ObjectsEditDialog(Utils.getMainShell(), conn, null, DialogMode.add).open();
	}

	public void newFields(Connection conn, String sobjName) {
		new FieldsEditDialog(Utils.getMainShell(), conn, sobjName, DialogMode.add).open();
	}

	public void cloneObject(Connection conn) {
	}

	public void cloneFields(Connection conn, String sobjName, List<SobjectField> fields) {
		CloneFieldsDialog dialog = new CloneFieldsDialog(Utils.getMainShell(), conn, sobjName, fields);
		dialog.open();
	}

	public void deleteFields(Connection conn, String sobjName, List<SobjectField> fields) {
		new DeleteFieldsDialog(Utils.getMainShell(), conn, sobjName, fields).open();
	}

	public void openCompareData(Connection connSource, Connection connTarget) {
		openWidget(new CompareDataInput(null, connSource, connTarget, null));
	}

	public void openCompareDataOld(Connection connSource, Connection connTarget) {
		// Fully qualified because the simple name CompareDataInput is already imported from a
		// different package.
		openWidget(new com.raldefen.renrotix.internal.comparedatabkp.CompareDataInput(null, connSource, connTarget, null));
	}

	/**
	 * Compares custom label records between the two connections with one query, filtered by the
	 * source org's namespace. A blank namespace selects labels with no namespace prefix, while
	 * namespace "abc" adds "where Namespaceprefix = 'abc'".
	 */
	public void compareCustomLabels(Connection connSource, Connection connTarget) {
		String soql = "select Name, MasterLabel, Value, Category, Language, ManageableState, NamespacePrefix, Id, "
				+ "IsProtected, LastModifiedBy.Name, LastModifiedDate from ExternalString";

		if (Dtils.isBlank(connSource.getOrgNamespace())) {
			soql += " where NamespacePrefix = null";
		} else {
			soql += " where Namespaceprefix = '" + connSource.getOrgNamespace() + "'";
		}


		openWidget(new CompareDataInput("Compare Custom Labels", connSource, connTarget, soql));
	}


	/**
	 * Uses the same namespace filter as compareCustomLabels, adds ordering by Name, and runs the
	 * query on the one connection. The last argument is the connection id followed by
	 * "-customlabels".
	 */
	public void manageCustomLabels(Connection conn) {
		String soql = "select MasterLabel, Name, Value, Category, Language, ManageableState, NamespacePrefix, Id, "
				+ "IsProtected, LastModifiedBy.Name, LastModifiedDate from ExternalString";

		if (Dtils.isBlank(conn.getOrgNamespace())) {
			soql += " where NamespacePrefix = null";
		} else {
			soql += " where Namespaceprefix = '" + conn.getOrgNamespace() + "'";
		}

		soql += " order by Name";

		ExecutionUtils.executeSoql("Custom Labels", conn, soql, new ScriptExecutionOptions(),
				new StringBuilder().append(conn.getId()).append("-customlabels").toString());
	}

	/**
	 * Turns read-only off at once, then schedules one job per connection that turns it back on
	 * after mins minutes. Any pending job from an earlier call is cancelled first, so only the
	 * latest timer applies. The delay is in milliseconds, so 15 minutes gives 900000.
	 */
	public void disableReadonlyForMins(List<Connection> conns, int mins) {
		disableReadonly(conns);

		for (Connection conn : conns) {
			if (conn.getEnableReadonlyJob() != null) {
				conn.getEnableReadonlyJob().cancel();
			}

			Job job = new Job(new StringBuilder().append("[").append(conn.getName()).append("] Enable Readonly Job").toString()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// A job cancelled while it is starting returns without switching read-only
						// back on.
						if (monitor.isCanceled()) {
							return Status.OK_STATUS;
						}

						ConnectionService.INSTANCE.setReadonly(conn);
						// The job clears its own reference after it succeeds, so a later call has
						// no finished job to cancel.
						conn.setEnableReadonlyJob(null);
					} catch (Exception e) {
						// Failures are logged and the job still returns OK, so no error dialog
						// appears for a failed switch.
						logger.error(
								new StringBuilder().append("Exception while enabling readonly for ")
										.append(conn.getName()).append(" ").append(e.getMessage()).toString(),
								e);
					}

					return Status.OK_STATUS;
				}
			};

			// The job is stored on the connection before scheduling, so a later call or another
			// action can find and cancel it.
			conn.setEnableReadonlyJob(job);
			job.schedule(mins * 60 * 1000);
		}
	}

	public void searchConsole(IConsole console) {
		Utils.openEditor("com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor", new ConsoleSearchEditorInput(console));
	}

	public void deleteAllDebugLogs(Connection conn) {
		// Deletes nothing unless the user confirms; the deletion runs in a connection job.
		boolean yes = Utils.openQuestion("Delete ALL Debug Logs?",
				new StringBuilder().append("Are you sure you want to delete ALL debug logs from [").append(conn.getName())
						.append("]?").toString());
		if (!yes) {
			return;
		}

		conn.runInJob("Deleting ALL debug logs",
				monitor -> DebugLogService.instance.deleteAllDebugLogs(conn, monitor));
	}

	public void deleteOldDebugLogs(Connection conn) {
		// Input that is blank, not a number, zero or negative parses to a value of 0 or less and
		// returns without asking; "30" asks about logs older than 30 days.
		int days = Dtils.parseInt(Utils.openInput("Enter Days", "Enter Days old Debug logs to delete"), 0);
		if (days <= 0) {
			return;
		}

		boolean yes = Utils.openQuestion("Delete ALL Debug Logs?",
				new StringBuilder().append("Are you sure you want to delete ALL debug logs from [").append(conn.getName())
						.append("] which are older than ").append(days).append(" days old?").toString());
		if (!yes) {
			return;
		}

		conn.runInJob(new StringBuilder().append("Deleting debug logs older than ").append(days).append(" old").toString(),
				monitor -> DebugLogService.instance.deleteOldDebugLogs(conn, days, monitor));
	}

	/**
	 * Shows the variables view, then restores the first matching view reference and gives its part
	 * focus.
	 */
	public void toggleVariablesView() {
		Utils.showView("com.raldefen.renrotix.ui.view.variables.VariablesView");

		List<IViewReference> view = Utils.getViews("com.raldefen.renrotix.ui.view.variables.VariablesView");
		if (!view.isEmpty()) {
			view.get(0).getView(true);
			view.get(0).getPart(true).setFocus();
		}
	}

	public void openMetadataDependency(Connection conn, MetadataType type, String search) {
		openWidget(new MetadataDependencyInput(conn, type, search));
	}

	public void openMetadataDependencyDialog(Connection conn, MetadataType type, String search) {
		new MetadataDependencyDialog(Utils.getMainShell(), conn, type, search).open();
	}

	public void manageFavorites() {
		new ManageFavoritesDialog(Utils.getMainShell()).open();
	}

	/**
	 * Shows an info dialog with Close, Open Folder and Copy Folder Path actions. Only Close's
	 * handler returns true; the other handlers open or copy and return false.
	 */
	public void showFolderGeneratedDialog(File file, String title, String message) {
		RfeMessageAction actionClose = new RfeMessageAction("Close", val -> true, true);
		RfeMessageAction actionCopyFile = new RfeMessageAction("Copy Folder Path", val -> {
			Utils.copyToClipboard(file.getAbsolutePath());
			return false;
		});
		RfeMessageAction actionOpenFolder = new RfeMessageAction("Open Folder", val -> {
			Utils.openFolder(file);
			return false;
		});

		Utils.showInfo(title, message, Dtils.listOf(actionClose, actionOpenFolder, actionCopyFile));
	}

	public void showFileGeneratedDialog(File file, String title, String message) {
		// The file is added to recent files before the dialog appears, whichever action the user
		// then picks.
		RecentFilesService.INSTANCE.addToRecentFiles(file);

		RfeMessageAction actionOpenFile = new RfeMessageAction("Open File", val -> {
			String extn = FilenameUtils.getExtension(file.getAbsolutePath());
			// The extension is compared ignoring case, so "report.CSV" and "notes.txt" open in an
			// internal editor, while "out.xlsx", or a file with no extension, opens externally.
			if (extn.equalsIgnoreCase("csv") || extn.equalsIgnoreCase("txt")) {
				Utils.openFileInternally(file);
			} else {
				Utils.openFileExternally(file);
			}
			return false;
		});

		RfeMessageAction actionClose = new RfeMessageAction("Close", val -> true, true);
		RfeMessageAction actionCopyFile = new RfeMessageAction("Copy Filename", val -> {
			Utils.copyToClipboard(file.getAbsolutePath());
			return false;
		});
		RfeMessageAction actionOpenFolder = new RfeMessageAction("Open Folder", val -> {
			Utils.openFolder(file);
			return false;
		});

		Utils.showInfo(title, message, Dtils.listOf(actionClose, actionOpenFile, actionOpenFolder, actionCopyFile));
	}

	/**
	 * Same dialog pattern as the file variant, with actions to open the URL or copy it.
	 */
	public void showUrlGeneratedDialog(String url, String title, String message) {
		RfeMessageAction actionOpenFile = new RfeMessageAction("Open Url", val -> {
			Utils.openUrl(url);
			return false;
		});

		RfeMessageAction actionClose = new RfeMessageAction("Close", val -> true, true);
		RfeMessageAction actionCopyFile = new RfeMessageAction("Copy Url", val -> {
			Utils.copyToClipboard(url);
			return false;
		});

		Utils.showInfo(title, message, Dtils.listOf(actionClose, actionOpenFile, actionCopyFile));
	}

	/**
	 * A null connection leaves the entry's connection name null; the dialog opens in add mode with
	 * the given query.
	 */
	public void newAsyncSoql(Connection conn, String query) {
		openAsyncSoqlDialog(new AsyncSoqlEntry().setConnName(conn == null ? null : conn.getName())
				.setQuery(query), DialogMode.add);
	}

	public void editAsyncSoql(AsyncSoqlEntry entry) {
		openAsyncSoqlDialog(entry, DialogMode.edit);
	}

	/**
	 * Nothing happens on cancel. The mode decides whether the entry is added or updated, and
	 * unless the user chose save-only, the saved entry is executed right away.
	 */
	public void openAsyncSoqlDialog(AsyncSoqlEntry entry, DialogMode mode) {
		AsyncSoqlDialog dialog = new AsyncSoqlDialog(Utils.getMainShell(), entry, mode);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		AsyncSoqlEntry soql = dialog.getAsyncSoql();
		boolean saveOnly = dialog.isSaveOnly();

		if (mode.isAdd()) {
			AsyncSoqlService.instance.addNew(soql);
		} else {
			AsyncSoqlService.instance.update(soql);
		}

		if (!saveOnly) {
			executeAsyncSoql(soql);
		}
	}

	public void executeAsyncSoql(AsyncSoqlEntry soql) {
		Utils.runInJob("Executing Async Soql...", monitor -> {
			// The connection is resolved by name inside the job, and an unknown name fails the job
			// with a BusinessException before any query is sent.
			Connection conn = ConnectionService.INSTANCE.getConnectionByName(soql.getConnName());
			if (conn == null) {
				throw new BusinessException(new StringBuilder().append("Could not get connection for '")
						.append(soql.getConnName()).append("'").toString());
			}
			AsyncSoql resp = conn.executeAsyncSoql(soql.getAsyncSoql(), monitor);
			// The returned result is stored as a run of the entry through addRun.
			AsyncSoqlService.instance.addRun(soql, resp);
		});
	}

	/**
	 * Clears the object cache of every known connection, but only when the cache period preference
	 * is exactly "per_session".
	 */
	public void clearPerSessionConnectionCache(IProgressMonitor monitor) {
		if (Preferences.getObjectCachePeriod().equals("per_session")) {
			ConnectionService.INSTANCE.getConnections().forEach(conn -> WorkspaceManager.INSTANCE.clearObjectsCache(conn));
		}
	}

	public void executeSoqlInClipboard(Connection conn) {
		String text = Utils.getClipboardText();
		// A blank clipboard shows an error dialog and runs nothing; otherwise the text runs as a
		// non-Apex script with default options.
		if (Dtils.isBlank(text)) {
			Utils.showError("Clipboard is Empty",
					"Clipboard is Empty. Please copy the Soql to be executed and try again.");
			return;
		}

		ScriptExecutor.instance.executeScript("Clipboard Soql", conn, text, ScriptType.non_apex,
				new ScriptExecutionOptions());
	}

	public void openManageUrls() {
		new ManageUrlsDialog(Utils.getMainShell()).open();
	}

	/**
	 * Standard variables are read once, then the "id" entry is replaced for each record before the
	 * URL template is filled. The first element of the returned pair is the URL. A result starting
	 * with "http" (which also covers "https") opens directly; anything else is treated as a path
	 * on the org.
	 */
	public void viewRecordUrl(Connection conn, List<SfdcRecord> recs, UrlEntry url) {
		Map<String, String> vars = VariablesService.instance.getStandardVars(conn);

		for (SfdcRecord rec : recs) {
			vars.put("id", rec.getId());
			String finalUrl = VariablesService.instance.replaceVars(vars, url.getUrl()).fst();
			if (finalUrl.startsWith("http")) {
				Utils.openUrl(finalUrl);
			} else {
				conn.openSalesforcePath(finalUrl);
			}
		}
	}

	public void openConnUrl(Connection conn, UrlEntry urlEntry) {
		// The template is filled from the connection's own variables and routed the same way as
		// record URLs.
		String url = Dtils.replaceVars(urlEntry.getUrl(), conn.getVars());

		if (url.startsWith("http")) {
			Utils.openUrl(url);
		} else {
			conn.openSalesforcePath(url);
		}
	}

	public void openRecordUrl(Connection conn, String sobjName, String recordId, UrlEntry urlEntry) {
		// Adds "sobject" and "id" entries to the connection's variables before filling the
		// template, then routes the URL the same way.
		Map<String, Object> vars = conn.getVars();
		vars.put("sobject", sobjName);
		vars.put("id", recordId);

		String url = Dtils.replaceVars(urlEntry.getUrl(), vars);

		if (url.startsWith("http")) {
			Utils.openUrl(url);
		} else {
			conn.openSalesforcePath(url);
		}
	}

	/**
	 * Queries the given fields of one object, adding Id at the front when no field named Id
	 * exists, compared ignoring case; fields Name and Industry on Account become Id, Name and
	 * Industry.
	 */
	public void executeAsSoql(Connection conn, String sobjName, List<SobjectField> fields) {
		List<String> soqlFields = fields.stream().map(fld -> fld.getName()).collect(Collectors.toList());
		if (!Dtils.containsIgnoreCase(soqlFields, "Id")) {
			soqlFields.add(0, "Id");
		}
		String soql = new StringBuilder().append("select ").append(Dtils.toCsv(soqlFields)).append(" from ").append(sobjName)
				.toString();
		ExecutionUtils.executeSoql(conn, soql);
	}

	public void viewChildRecords(Connection conn, String sobjName, ChildField cfld, List<String> selectedRecordIds) {
		// Fetching the child object's describe may hit the server, so it runs in a connection job.
		conn.runInJob("Viewing Child Records", monitor -> {
			SobjectDetails childSobj = conn.getSobject(cfld.getChildSObject(), monitor);
			// Every field of the child object is queried, sorted by name, and the rows are
			// filtered where the child's relationship field is in the selected record ids.
			List<String> soqlFields = childSobj.getFields().stream().map(fld -> fld.getName()).sorted().collect(Collectors.toList());
			String soql = new StringBuilder().append("select ").append(Dtils.toCsv(soqlFields)).append(" from ")
					.append(cfld.getChildSObject()).append(" where ").append(cfld.getField()).append(" in ")
					.append(Dtils.joinAsInClause(selectedRecordIds)).toString();

			// The query is run on the UI thread. With exactly one selected id the title becomes
			// "Child Records - " followed by that id; otherwise it is just "Child Records".
			Utils.syncExec(() -> ExecutionUtils.executeSoql(
					new StringBuilder().append("Child Records").append(selectedRecordIds.size() == 1 ? " - " + selectedRecordIds.get(0) : "").toString(),
					conn, soql, soql, null, null));
		});
	}

	public void openCodeCoverageSummary(Connection conn) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new CodeCoverageSummaryWidgetInput(conn));
	}

	public void comparePicklists(Connection conn1, Connection conn2) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new CompareFieldsEditorInput(conn1));
	}

	public void viewSupportedMetadataTypes(Connection conn) {
		SupportedMetadataTypesDialog dialog = new SupportedMetadataTypesDialog(Utils.getMainShell(), conn);
		dialog.open();
	}

	/**
	 * Each field is passed as "Object.Field", for example "Account.Industry", with the Field
	 * resource type.
	 */
	public void viewFieldAccess(Connection conn, String sobject, List<SobjectField> fields) {
		new ViewResourceAccessDialog(Utils.getMainShell(), conn, ProsetResourceType.Field,
				fields.stream().map(fld -> new StringBuilder().append(sobject).append(".").append(fld.getName())
						.toString()).collect(Collectors.toList())).open();
	}

	/**
	 * Object names are passed as given, with the Object resource type.
	 */
	public void viewObjectAccess(Connection conn, List<String> objects) {
		new ViewResourceAccessDialog(Utils.getMainShell(), conn, ProsetResourceType.Object, objects).open();
	}

}
