/*
 * Builds the right-click menus for the explorer tree and the drop-down menus of the toolbar
 * buttons, filling an RfeMenuManager with labelled items whose callbacks run only when the user
 * picks them. addMenuItems unwraps explorer wrapper nodes to their source objects and sends the
 * primary selection to one type-specific builder, which then filters the full selection list for
 * the elements it can act on. Which items appear depends on how many elements are selected and on
 * the LicenseLimits tier checks, plus the addPaid, addProPlus and addEnterprise variants of the
 * menu manager. The toolbar builders read the current lists of favorites, recent items, editor
 * files and saved scripts each time they are called. Every click is delegated to the shared
 * ActionsManager instance or to a service singleton.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.actionstoggler.ActionsTogglerInput;
import com.raldefen.renrotix.internal.apexlooper.ApexLooperInput;
import com.raldefen.renrotix.internal.bulkassigner.BulkAssignerInput;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.comparepagelayouts.ComparePageLayoutsEditorInput;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityInput;
import com.raldefen.renrotix.internal.compareusers.CompareUsersInput;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.ConnectionUtils;
import com.raldefen.renrotix.internal.connection.ViewRecordCountJob;
import com.raldefen.renrotix.internal.connection.model.SobjectBase;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.debuglogs.DebugLogService;
import com.raldefen.renrotix.internal.debuglogs.DebugLogsInput;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editorfiles.EditorFilesService;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.fieldgroup.FieldGroupService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.listviewmgmt.ListViewsMgmtEditorInput;
import com.raldefen.renrotix.internal.manageprosets.ProsetsWidgetInput;
import com.raldefen.renrotix.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.renrotix.internal.model.ChildRelationship;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.pagelayoutdetails.PageLayoutDetailsEditorInput;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.reports.emaillog.EmailLogEditorInput;
import com.raldefen.renrotix.internal.reports.loginhistory.LoginHistoryEditorInput;
import com.raldefen.renrotix.internal.reports.objectlimits.ObjectLimistReportEditorInput;
import com.raldefen.renrotix.internal.reports.orglimits.OrgLimistReportEditorInput;
import com.raldefen.renrotix.internal.reports.setupaudithistory.SetupAuditHistoryEditorInput;
import com.raldefen.renrotix.internal.rolesmgmt.RolesMgmtInput;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.urls.UrlsService;
import com.raldefen.renrotix.internal.usersmgmt.UsersMgmtInput;
import com.raldefen.renrotix.internal.view.explorer.ExplorerDataProvider;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.renrotix.internal.view.recentmetadata.RecentMetadataService;
import com.raldefen.renrotix.internal.view.recentobjects.RecentObjectsService;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridToolbar;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.action.QueryFieldsAction;
import com.raldefen.renrotix.ui.editor.objecteditor.ObjectEditorTab;
import com.raldefen.renrotix.ui.handler.RenrotixOpenLocalFileHandler;
import com.raldefen.renrotix.ui.handler.RfeExecutionEvent;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * All members are static and no menu state is kept between calls, so each menu is rebuilt from the
 * current selection every time it is shown.
 */
public class MenuProvider {

	/**
	 * Read once when the class loads and then captured by most of the item callbacks, which call
	 * it only when an item is chosen.
	 */
	private static ActionsManager actions = ActionsManager.instance;
	/**
	 * One provider instance serves every menu built through addMenuItems.
	 */
	private static CopyOtherProvider copyOtherMenuProvider = new CopyOtherProvider();

	/**
	 * Builds a context menu with no extra hook for the copy submenu.
	 */
	public static void addMenuItems(TreeViewer viewer, RfeMenuManager mgr, Object selection, List<Object> selections) {
		addMenuItems(viewer, mgr, selection, selections, null);
	}

	/**
	 * The selections list must never be null, because it is streamed even when a primary selection
	 * is given. The method returns without adding anything only when there is no primary selection
	 * and the list is empty.
	 */
	public static void addMenuItems(TreeViewer viewer, RfeMenuManager mgr, Object selection, List<Object> selections, Consumer<RfeMenuManager> copyOtherMenuManager) {
		if (selection == null && selections.isEmpty()) {
			return;
		}
		
		// An explorer node is replaced by the object it wraps, so a node that wraps a Connection
		// is handled as that Connection. When getSource returns null, firstNotNull keeps the node
		// itself.
		Object sourceSelection = selection;
		if (selection instanceof ExplorerBase) {
			sourceSelection = Dtils.firstNotNull(((ExplorerBase)selection).getSource(), selection);
		}
		
		// Each element is unwrapped the same way, and elements that are not explorer nodes pass
		// through unchanged. The order of the list is kept.
		List<Object> sourceSelections = selections.stream()
				.map(obj -> obj instanceof ExplorerBase ? Dtils.firstNotNull(((ExplorerBase)obj).getSource(), obj) : obj)
				.collect(Collectors.toList());
		
		// The named "additions" group goes in first, so it sits at the top of every context menu.
		addDefaultMenuActions(mgr);
		
		// The branches are tested in order and only the first match adds items. The connection
		// branch gets only the Connection elements of the selection.
		if (sourceSelection instanceof Connection) {
			addConnectionMenuItems(mgr, (Connection) sourceSelection, Utils.filter(sourceSelections, Connection.class));
		} else if (sourceSelection instanceof Dataload) {
			addDataloadMenuItems(mgr, (Dataload) sourceSelection, sourceSelections);
		} else if (sourceSelection instanceof DataloadRun) {
			addDataloadRunMenuItems(mgr, (DataloadRun) sourceSelection, sourceSelections);
		} else if (sourceSelection instanceof ExplorerFavorites) {
			addFavoritesGroupMenuItems(mgr, (ExplorerFavorites) sourceSelection);
		} else if (sourceSelection instanceof ExplorerObjects) {
			addObjectsMenuItems(mgr, (ExplorerObjects) sourceSelection);
		} else if (selection instanceof ExplorerMetadataContainer) {
			addMetadataFolderMenuItems(mgr, selection, selections);
		} else if (selection instanceof ExplorerMetadataFile) {
			addMetadataFileMenuItems(mgr, selection, selections, true);
		} else if (sourceSelection instanceof SobjectBase) {
			addObjectMenuItems(mgr, (SobjectBase)sourceSelection, sourceSelections, false);
		} else if (selection instanceof ExplorerField) {
			addFieldMenuItems(mgr, (ExplorerField) selection, sourceSelections);
		} else if (sourceSelection instanceof ParentField) {
		} else if (sourceSelection instanceof ChildRelationship) {
		} else {
		}
		
		// The copy items are added only when a tree viewer is given, and this happens after the
		// type-specific items so they appear at the end of the menu.
		if (viewer != null) {
			copyOtherMenuProvider.addMenuItems(mgr, viewer, selection, selections, copyOtherMenuManager);
		}
	}

	/**
	 * The dependency search name is built as the object name, a dot and the field name, for
	 * example "Account" and "Region__c" give "Account.Region__c". It is looked up under the
	 * CustomField type when the item is clicked.
	 */
	private static void addFieldMenuItems(RfeMenuManager mgr, ExplorerField sourceSelection, List<Object> sourceSelections) {
		mgr.add("View Metadata Dependency", () -> actions.openMetadataDependency(sourceSelection.getConnection(), MetadataType.CustomField, sourceSelection.getField().getSobject() + "." + sourceSelection.getField().getName()));
	}

	/**
	 * Items for the node that groups a connection's objects. Every action below uses the
	 * connection that this node reports at click time.
	 */
	private static void addObjectsMenuItems(RfeMenuManager mgr, ExplorerObjects objects) {
		mgr.add("Open", () -> actions.open(Dtils.listOf(objects)));
		
		RfeMenuManager sfdcUi = mgr.addMenu("Open Salesforce UI");
		// Both entries open fixed relative paths on the connection's org.
		sfdcUi.add("Custom Objects Page", () -> objects.getConnection().openSalesforcePath("/p/setup/custent/CustomObjectsPage"));
		sfdcUi.add("New Object Page", () -> objects.getConnection().openSalesforcePath("/01I/e"));
		mgr.separator();
		mgr.addProPlus("New Objects", () -> actions.newObjects(objects.getConnection()));
		mgr.separator();
		mgr.add("Refresh Objects List", () -> actions.refreshSobjectsList(objects));
		// The same call as the next item, but with true instead of false. The labels describe true
		// as a full refresh and false as a download of only the missing details.
		mgr.add("Refresh Objects Details", () -> actions.refreshObjectsDetails(objects, true));
		mgr.add("Download Missing Objects Details", () -> actions.refreshObjectsDetails(objects, false));
		mgr.add("Clear Objects Details Cache", () -> actions.clearObjectsDetailsCache(objects.getConnection()));
		mgr.separator();
		// Two record-count refreshes, told apart by method rather than by a flag.
		mgr.add("Refresh Record Counts (accurate)", () -> actions.refreshRecordCountAccurage(objects.getConnection()));
		mgr.add("Refresh Record Counts (estimate)", () -> actions.refreshRecordCountApproximate(objects.getConnection()));
	}

	/**
	 * Returns without adding anything unless the selection list holds at least one
	 * ExplorerMetadataFile. When explorerItems is false, only the Open In and Compare With parts
	 * are added, which lets other views reuse this menu. Some actions get the whole raw list
	 * (selsIn) and others get only the filtered files (sels).
	 */
	public static void addMetadataFileMenuItems(RfeMenuManager mgr, Object selection, List<Object> selsIn, boolean explorerItems) {
		List<ExplorerMetadataFile> sels = Utils.filter(selsIn, ExplorerMetadataFile.class);
		if (sels.isEmpty()) {
			return;
		}
		
		if (explorerItems) {
			mgr.add("Open", () -> actions.openMetadata(selsIn));
		}

		RfeMenuManager otherMgr = mgr.addMenu("Open In");
		otherMgr.add("System Explorer", () -> actions.openMetadataFilesInSystemExplorer(sels));
		otherMgr.add("External Editor", () -> actions.openMetadataFilesInExternalEditor(sels));
		otherMgr.separator();
		// One entry per configured connection is listed when the menu is built, and each callback
		// captures its own connection from this loop.
		for (Connection conn : ConnectionService.INSTANCE.getConnections()) {
			otherMgr.add(conn.getName(), () -> actions.openMetadataFilesInConnection(sels, conn));
		}

		if (explorerItems) {
			mgr.separator();
			mgr.add("Search Metadata", () -> actions.openSearchMetadata(selsIn));
			
			mgr.separator();
			mgr.add("Refresh", () -> actions.refreshMetadataFiles(selsIn, true));
			
			// The "Refresh Other" variants pass false to the same refresh call, and Download
			// Missing Files passes only the ExplorerMetadataBase elements of the selection.
			RfeMenuManager refOther = mgr.addMenu("Refresh Other");
			refOther.add("Refresh Local", () -> actions.refreshMetadataFiles(selsIn, false));
			refOther.add("Download Missing Files", () -> actions.fetchMissingMetadataFiles(Utils.filter(selsIn, ExplorerMetadataBase.class)));
		}
		
		mgr.separator();
		RfeMenuManager compareMgr = mgr.addMenu("Compare With");
		
		// "Each Other" is offered only when exactly two or three files are selected. For example,
		// four selected files give only the per-connection compare entries.
		if (sels.size() == 2 || sels.size() == 3) {
			compareMgr.add("Each Other", () -> actions.compareMetadataFilesEachOther(sels));
		}
		
		compareMgr.separator();
		for (Connection conn : ConnectionService.INSTANCE.getConnections()) {
			compareMgr.add(conn.getName(), () -> actions.compareMetadataFilesInConnection(sels, conn));
		}

		// A dependency lookup needs exactly one component, so this item appears only for a single
		// selected file.
		if (sels.size() == 1) {
			mgr.add("View Metadata Dependency", () -> viewReferences(sels.get(0)));
		}
	}

	/**
	 * Derives the metadata type and full name from the file name through MetadataUtils, then
	 * reduces them to the name that the dependency view is opened with for that type.
	 */
	private static void viewReferences(ExplorerMetadataFile file) {
		MetadataType type = MetadataUtils.getMetadataTypeFromFile(file.getFileName());
		String fullName = MetadataUtils.getFullNameFromFile(file.getFileName());
		String name = MetadataUtils.getName(type, fullName);
		
		ActionsManager.instance.openMetadataDependency(file.getConnection(), type, name);
	}

	/**
	 * Folder counterpart of the file menu. It returns without adding anything unless the selection
	 * holds an ExplorerMetadataContainer, and the actions receive the whole raw selection list.
	 */
	public static void addMetadataFolderMenuItems(RfeMenuManager mgr, Object sel, List<Object> selsIn) {
		List<ExplorerMetadataContainer> sels = Utils.filter(selsIn, ExplorerMetadataContainer.class);
		if (sels.isEmpty()) {
			return;
		}

		mgr.add("Open Folder", () -> actions.openMetadataFolders(selsIn));
		
		mgr.separator();
		mgr.add("Search Metadata", () -> actions.openSearchMetadata(selsIn));
		
		mgr.separator();
		mgr.add("Refresh", () -> actions.refreshMetadataList(selsIn, true));
		RfeMenuManager refreshMgr = mgr.addMenu("Refresh Other");
		refreshMgr.add("Refresh Local", () -> actions.refreshMetadataList(selsIn, false));
		// Calls the file refresh on the folder selection, alongside the list refresh above.
		refreshMgr.add("Refresh Files", () -> actions.refreshMetadataFiles(selsIn, true));
		refreshMgr.add("Download Missing Files", () -> actions.fetchMissingMetadataFiles(Utils.filter(selsIn, ExplorerMetadataBase.class)));

		mgr.separator();
		RfeMenuManager compareMgr = mgr.addMenu("Compare With");
		
		// Folder comparison takes exactly two folders. With any other count the Compare With
		// submenu stays empty.
		if (sels.size() == 2) {
			compareMgr.add("Each Other", () -> actions.compareMetadataFoldersEachOther(sels));
		}
	}
	
	/**
	 * The connection id is read once while the menu is built and captured by every favorites
	 * action below.
	 */
	private static void addFavoritesGroupMenuItems(RfeMenuManager mgr, ExplorerFavorites selection) {
		String connId = selection.getConnection().getId();
		mgr.add("Manage Favorites", () -> actions.manageFavorites());
		mgr.separator();
		mgr.add("View all Object Details", () -> FavoriteService.instance.viewDetailsConnectionId(connId));
		mgr.add("Refresh all Object Details", () -> FavoriteService.instance.refreshByConnectionId(connId));
		mgr.separator();
		// The boolean matches the label: true for accurate counts and false for estimates.
		mgr.add("Refresh Record Counts (accurate)", () -> FavoriteService.instance.refreshRecordCounts(connId, true));
		mgr.add("Refresh Record Counts (estimate)", () -> FavoriteService.instance.refreshRecordCounts(connId, false));
	}

	/**
	 * Clone, Edit, Run and the file entries act on the primary dataload only, while Delete acts on
	 * every Dataload in the selection.
	 */
	private static void addDataloadMenuItems(RfeMenuManager mgr, Dataload dataload, List<Object> selections) {
		DataloadService dataloadService = DataloadService.INSTANCE;
		List<Dataload> dataloads = Utils.filter(selections, Dataload.class);
		
		// Creation goes through the named command rather than through the service.
		mgr.add("New", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewDataload"));
		mgr.add("Clone", () -> dataloadService.duplicate(dataload));
		mgr.add("Edit", () -> dataloadService.editDataload(dataload));
		mgr.add("Delete", () -> dataloadService.deleteDataloads(dataloads));
		
		mgr.separator();
		// The Run entry is built as a full action so that it can carry icon paths.
		mgr.add(Utils.newAction("Run", "icons2/Execute.png;icons2/Execute_dark.png", () -> dataloadService.startDataload(dataload)));
		
		mgr.separator();
		mgr.add("Refresh", () -> dataloadService.refreshDataloads());
		
		mgr.separator();
		// The Open and Copy submenus are built standalone and only attached after they are filled.
		RfeMenuManager openMenu = new RfeMenuManager(new MenuManager("Open"));
		RfeMenuManager copyMenu = new RfeMenuManager(new MenuManager("Copy"));
		
		// The input-file and attachment checks run while the menu is built, so a dataload with no
		// input files shows no Input Files entries in either submenu.
		if (!dataloadService.getInputFiles(dataload).isEmpty()) {
			openMenu.add("Input Files", () -> dataloadService.openInputFiles(dataload));
			copyMenu.add("Input Files", () -> dataloadService.copyInputFiles(dataload));
			openMenu.separator();
		}
		
		if (!dataloadService.getAttachmentLocations(dataload).isEmpty()) {
			openMenu.add("Attachment Folders", () -> dataloadService.openAttachmentFolders(dataload));
			copyMenu.add("Attachment Folders", () -> dataloadService.copyAttachmentFolders(dataload));
			openMenu.separator();
		}
		
		openMenu.add("Dataload File", () -> dataloadService.openDataloadConfigFile(dataload));
		openMenu.add("Dataload Folder", () -> dataloadService.openDataloadFolder(dataload));
		
		openMenu.separator();
		copyMenu.separator();
		
		copyMenu.add("Dataload File", () -> dataloadService.copyDataloadConfigFile(dataload));
		copyMenu.add("Dataload Folder", () -> dataloadService.copyDataloadFolder(dataload));
		
		mgr.add(openMenu);
		mgr.add(copyMenu);
		
		mgr.separator();
		RfeMenuManager otherMenu = new RfeMenuManager(new MenuManager("Other Actions"));
		// Both entries call startDataload with three flags and a null. Dry run sets the first flag
		// and debug sets the second, as the labels say.
		otherMenu.add("Run Dry (Doesn't make any changes to sfdc)", () -> dataloadService.startDataload(dataload, true, false, false, null));
		otherMenu.add("Run Debug (Logs more info)", () -> dataloadService.startDataload(dataload, false, true, false, null));
		
		mgr.add(otherMenu);
	}
	
	/**
	 * Per-run entries such as Cancel, Refresh and the file entries use the primary run, while
	 * Delete applies to every DataloadRun in the selection.
	 */
	public static void addDataloadRunMenuItems(RfeMenuManager mgr, DataloadRun dataloadRun, List<Object> selections) {
		DataloadService dataloadService = DataloadService.INSTANCE;
		List<DataloadRun> runs = Utils.filter(selections, DataloadRun.class);
		
		// Error viewing is offered only when the run has a non-blank message, and the dialog shows
		// that message together with the run's stack trace text.
		if (Dtils.isNotBlank(dataloadRun.getMessage())) {
			mgr.add("View Error", () -> Utils.showError("Error Message", dataloadRun.getMessage(), dataloadRun.getStacktraceString()));
		}
		// This test can never fail the menu build, because anyDataCopySteps returns false on any
		// exception.
		if (anyDataCopySteps(dataloadRun)) {
			mgr.add("View Data Copy Status", () -> dataloadService.viewDataCopyStatus(dataloadRun));
		}
		
		mgr.separator();
		// Cancel is offered only while the run is in the created or processing state. Finished
		// runs show only Delete.
		if (dataloadRun.getStatus() == RunStatus.created || dataloadRun.getStatus() == RunStatus.processing) {
			mgr.add("Cancel", () -> dataloadService.cancelDataloadRun(dataloadRun, true));
		}
		mgr.add("Delete", () -> dataloadService.deleteDataloadRuns(runs));
		
		mgr.separator();
		mgr.add("Refresh", () -> dataloadService.refreshDataloadRun(dataloadRun));
		
		mgr.separator();
		
		RfeMenuManager openMenu = new RfeMenuManager(new MenuManager("Open"));
		RfeMenuManager copyMenu = new RfeMenuManager(new MenuManager("Copy"));
		
		// When input files exist, both the file and folder entries are added to both submenus.
		if (!dataloadService.getInputFiles(dataloadRun).isEmpty()) {
			openMenu.add("Input Files", () -> dataloadService.openInputFiles(dataloadRun));
			openMenu.add("Input Folders", () -> dataloadService.openInputDirs(dataloadRun));
			
			copyMenu.add("Input Files", () -> dataloadService.copyInputFiles(dataloadRun));
			copyMenu.add("Input Folders", () -> dataloadService.copyInputDir(dataloadRun));
		}
		
		// Attachment locations come from the run's parent dataload, not from the run itself.
		if (!dataloadService.getAttachmentLocations(dataloadRun.getDataload()).isEmpty()) {
			openMenu.add("Attachment Folders", () -> dataloadService.openAttachmentFolders(dataloadRun.getDataload()));
			copyMenu.add("Attachment Folders", () -> dataloadService.copyAttachmentFolders(dataloadRun.getDataload()));
		}
		
		openMenu.separator();
		copyMenu.separator();
		
		// Output and status entries follow the same rule: they are added only when the service
		// reports at least one file of that kind for this run.
		if (!dataloadService.getOutputFiles(dataloadRun).isEmpty()) {
			openMenu.add("Output Files", () -> dataloadService.openOutputFiles(dataloadRun));
			openMenu.add("Output Folders", () -> dataloadService.openOutputDirs(dataloadRun));
			copyMenu.add("Output Files", () -> dataloadService.copyOutputFiles(dataloadRun));
			copyMenu.add("Output Folders", () -> dataloadService.copyOutputDirs(dataloadRun));
		}
		
		openMenu.separator();
		copyMenu.separator();
		
		if (!dataloadService.getStatusFiles(dataloadRun).isEmpty()) {
			openMenu.add("Status Files", () -> dataloadService.openStatusFiles(dataloadRun));
			openMenu.add("Status Folders", () -> dataloadService.openStatusDirs(dataloadRun));
			copyMenu.add("Status Files", () -> dataloadService.copyStatusFiles(dataloadRun));
			copyMenu.add("Status Folders", () -> dataloadService.copyStatusDirs(dataloadRun));
		}
		openMenu.separator();
		copyMenu.separator();
		
		// The run file and folder entries are added always, whatever files exist.
		openMenu.add("Run File", () -> dataloadService.openRunFile(dataloadRun));
		openMenu.add("Run Folder", () -> dataloadService.openRunDir(dataloadRun));

		openMenu.separator();
		copyMenu.separator();
		copyMenu.add("Run File", () -> dataloadService.copyRunConfigFile(dataloadRun));
		copyMenu.add("Run Folder", () -> dataloadService.copyRunDir(dataloadRun));
		
		openMenu.separator();
		// The Salesforce bulk job link is added only when the run has recorded bulk job ids.
		if (!dataloadService.getBulkJobIds(dataloadRun).isEmpty()) {
			openMenu.add("Bulk Job in Salesforce", () -> dataloadService.openBulkJobIdPages(dataloadRun));
		}
		mgr.separator();
		mgr.add(openMenu);
		mgr.add(copyMenu);
	}

	/**
	 * Reports true when the run's dataload has at least one step whose type is a data copy. Any
	 * exception, including a NullPointerException from a missing dataload, step list or step type,
	 * makes it return false so that the menu still builds.
	 */
	private static boolean anyDataCopySteps(DataloadRun dataloadRun) {
		try {
			return dataloadRun.getDataload().getSteps().stream().filter(step -> step.getType().isDataCopy()).findAny().isPresent();
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * The primary object supplies the connection and single-object actions, while names from every
	 * SobjectBase in the selection feed the multi-object actions. hideOpen drops the Open entry
	 * for callers that already show the object.
	 */
	public static void addObjectMenuItems(RfeMenuManager mgr, SobjectBase object, List<Object> selections, boolean hideOpen) {
		List<SobjectBase> sobjs = Utils.filter(selections, SobjectBase.class);
		// The names are sorted, for example Contact and Account become [Account, Contact].
		// "single" counts only SobjectBase elements, so other selected types do not affect it.
		List<String> sobjNames = Utils.filter(selections, SobjectBase.class).stream().map(obj -> obj.getName()).sorted().collect(Collectors.toList());
		boolean single = sobjNames.size() == 1;
		
		Connection conn = object.getConnection();
		// Without a connection the method returns before adding anything, not even the leading
		// separator.
		if (conn == null) {
			return;
		}

		mgr.separator();
		
		if (!hideOpen) {
			mgr.add("Open", () -> actions.open(selections));
		}
		
		// Paid tiers also get Open In for every connection and New Record. Both branches add the
		// Salesforce UI submenu when the object has a name.
		if (LicenseLimits.instance.isPaid()) {
			RfeMenuManager otherMenu = mgr.addMenu("Open In");
			for (Connection connOther : ConnectionService.INSTANCE.getConnections()) {
				otherMenu.add(connOther.getName(), () -> actions.openSobjects(connOther, sobjNames));
			}
			
			if (object.getName() != null) {
				RfeMenuManager openInSf = new RfeMenuManager(new MenuManager("Open Salesforce UI"));
				addObjectSfdcUiMenuItems(conn, sobjs, sobjNames, openInSf);
				mgr.add(openInSf);
			}
			
			if (single) {
				mgr.add("New Record", () -> ExecutionUtils.newRecord(object.getConnection(), object.getName()));
			}
		} else {
			if (object.getName() != null) {
				RfeMenuManager openInSf = new RfeMenuManager(new MenuManager("Open Salesforce UI"));
				addObjectSfdcUiMenuItems(conn, sobjs, sobjNames, openInSf);
				mgr.add(openInSf);
			}
		}

		// Offered through the Pro Plus variant, so its availability follows that tier.
		if (single) {
			mgr.addProPlus("New Fields", () -> actions.newFields(conn, object.getName()));
		}
		mgr.separator();
		mgr.add("Refresh Objects Details", () -> actions.refreshSobjects(selections));

		mgr.separator();
		if (LicenseLimits.instance.isPaid()) {
			// With one selected element, the current favorite state decides whether Set or Unset
			// is shown. With several, both are offered and act only on the SobjectSummary elements
			// of the selection.
			if (Dtils.isNotBlank(selections) && selections.size() == 1) {
				// The favorite lookup uses the connection's config id.
				String connId = object.getConnection().getConnConfig().getId();
				boolean favorite = FavoriteService.instance.isFavoriteObject(connId, object.getName());
				if (favorite) {
					mgr.add("Unset as Favorite", () -> FavoriteService.instance.removeFavoriteObject(conn, object.getName()));
				} else {
					mgr.add("Set as Favorite", () -> FavoriteService.instance.setFavoriteObject(object.getName()));
				}
			} else if (Dtils.isNotBlank(selections)) {
				List<SobjectSummary> objectSelections = Utils.filter(selections, SobjectSummary.class);
				mgr.add("Set as Favorite", () -> objectSelections.forEach(obj -> FavoriteService.instance.setFavoriteObject(obj.getName())));
				mgr.add("Unset as Favorite", () -> objectSelections.forEach(obj -> FavoriteService.instance.removeFavoriteObject(conn, obj.getName())));
			}
		}

		mgr.separator();
		if (single) {
			mgr.add("View Data", () -> actions.openSobject(conn, object.getName(), ObjectEditorTab.view_data));
			if (LicenseLimits.instance.isPaid()) {
				mgr.add("Search Data", () -> actions.openSobject(conn, object.getName(), ObjectEditorTab.search_data));
				mgr.add("View Metadata Dependency", () -> actions.openMetadataDependency(conn, MetadataType.CustomObject, object.getName()));
				// The search string is built when the item is clicked: one "Object.Field" line per
				// custom field, joined by newlines. For example, Account with custom fields
				// Tier__c and Score__c gives "Account.Tier__c\nAccount.Score__c". When the object
				// has no custom fields the string is blank, and an error dialog is shown instead
				// of opening the view.
				mgr.add("View Metadata Dependency of All Fields", () -> {
					String searchString = conn.getSobjectInProgress(object.getName()).getFields(f -> f.isCustom()).stream()
						.map(f -> object.getName() + "." + f.getName())
						.collect(Collectors.joining("\n"));
					if (Dtils.isBlank(searchString)) {
						Utils.showError("No Custom Fields", "Selected Object doesn't have any custom fields to View Metadata Dependency");
					} else {
						actions.openMetadataDependency(conn, MetadataType.CustomField, searchString);
					}
				});
			}
		}
		
		// Access is shown for all the selected object names at once.
		mgr.add("View Access", () -> ActionsManager.instance.viewObjectAccess(conn, sobjNames));
		
		// The record-count submenu is filled through a callback. The last argument of
		// ViewRecordCountJob is false for the approximate refresh and true for the accurate one.
		mgr.addMenu("Record Count", null, recordCountMgr -> {
			recordCountMgr.add("Refresh Record Count (approximate)", () -> Utils.scheduleJob(new ViewRecordCountJob(object.getConnection(), sobjNames, false)));
			recordCountMgr.add("Refresh Record Count (accurate)", () -> Utils.scheduleJob(new ViewRecordCountJob(object.getConnection(), sobjNames, true)));
			recordCountMgr.add("View Cached Record Count", () -> object.getConnection().showCachedRecordCount(sobjNames));
		});

		if (single) {
			// The submenu gets the id "queryObject" besides its label. It lists the four built-in
			// field groups, then the groups defined for this object on this connection, then Build
			// Soql, which passes no group.
			RfeMenuManager subMenuManager = new RfeMenuManager(new MenuManager("Query Object", "queryObject"));
			subMenuManager.add(new QueryFieldsAction("All Fields", object, FieldGroupService.fg_all_fields));
			subMenuManager.add(new QueryFieldsAction("All except System Fields", object, FieldGroupService.fg_all_except_system_fields));
			subMenuManager.add(new QueryFieldsAction("All Custom Fields", object, FieldGroupService.fg_all_custom_fields));
			subMenuManager.add(new QueryFieldsAction("All Standard Fields", object, FieldGroupService.fg_all_standard_fields));
			subMenuManager.separator();
			FieldGroupService.instance.getFieldGroups(object.getConnection(), object.getName()).forEach(fg -> {
				subMenuManager.add(new QueryFieldsAction(fg.getName(), object, fg));
			});
			subMenuManager.separator();
			subMenuManager.add(new QueryFieldsAction("Build Soql", object, null));

			mgr.add(subMenuManager);
		}
		
		mgr.separator();
		// The Tools submenu needs both a single object and the enterprise tier.
		if (single && LicenseLimits.instance.isEnterprise()) {
			RfeMenuManager toolsMgr = mgr.addMenu("Tools");
			toolsMgr.add("Field Data Analysis", () -> actions.openFieldAnalysis(object));
			toolsMgr.add("Field Security", () -> actions.openFieldSecurity(object));
			toolsMgr.add("Compare Page Layouts", () -> actions.openPageLayoutsUsage(object));
		}
	}

	/**
	 * Returns without adding anything for an empty list. All entries use the first object's
	 * connection, even when several objects are selected.
	 */
	public static void addObjectSfdcUiMenuItems(Connection conn, List<SobjectBase> sobjs, List<String> sobjNames, RfeMenuManager openInSf) {
		if (sobjs.isEmpty()) {
			return;
		}
		
		boolean single = sobjs.size() == 1;
		SobjectBase object = sobjs.get(0);
		
		// New Record Page needs a single object that has a key prefix, so objects without one get
		// no such entry.
		if (single && object.getKeyPrefix() != null) {
			openInSf.add("New Record Page", () -> object.getConnection().newRecordInSalesforce(object.getName()));
		}
		openInSf.add("Object Home Page", () -> object.getConnection().openObjectHomePage(sobjNames));
		openInSf.add("Object Setup Page", () -> object.getConnection().openObjectSetupPage(sobjNames));
		openInSf.add("New Object Page", () -> object.getConnection().openNewObjectPage());
		
		// New Field Page needs a single object.
		if (single) {
			openInSf.add("New Field Page", () -> object.getConnection().openNewFieldPage(object.getName()));
		} 
	}

	/**
	 * conns holds only the Connection elements of the selection, and "single" means exactly one of
	 * them. The primary connection drives every action that takes a single connection.
	 */
	private static void addConnectionMenuItems(RfeMenuManager mgr, Connection conn, List<Connection> conns) {
		ExplorerDataProvider dataProvider = ExplorerView.getDefault().getDataProvider();
		boolean single = conns.size() == 1;
		
		addConnectionNewMenuItems(conn, mgr);
		// A named "additions" group follows the New submenu, and another one follows the editor
		// entries below.
		mgr.add(new Separator("additions"));
		
		mgr.add("Open", () -> actions.openConnections(conns, null));
		
		boolean paid = LicenseLimits.instance.isPaid();
		boolean proPlus = LicenseLimits.instance.isProPlus();
		LicenseLimits.instance.isEnterprise();
		
		// Each editor command gets the primary connection as its "connection" parameter.
		mgr.add("Open Query Editor", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.ShowQueryEditor", "connection", conn));
		mgr.add("Open Apex Editor", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.ShowApexEditor", "connection", conn));
		mgr.add("Open Rest Explorer", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewRestExplorer", "connection", conn));
		
		// The Salesforce UI submenu is offered only for exactly one connection.
		if (conns.size() == 1) {
			addConnectionOpenSfdcUIMenuItems(conn, mgr);
		}
		
		mgr.separator();
		mgr.add(new Separator("additions"));
		
		// With several connections all three state actions are offered, because their states may
		// differ. With one, the choice follows isConnected.
		if (!single) {
			mgr.add("Connect", () -> conns.forEach(connObj -> dataProvider.connect(connObj)));
			mgr.add("Reconnect", () -> actions.reconnect(conns));
			mgr.add("Disconnect", () -> actions.disconnect(conns));
		} else if (conn.isConnected()) {
			mgr.add("Reconnect", () -> actions.reconnect(conns));
			mgr.add("Disconnect", () -> actions.disconnect(conns));
		} else {
			mgr.add("Connect", () -> conns.forEach(connObj -> dataProvider.connect(connObj)));
		}
		
		mgr.separator();
		// For one connection, the readonly flag decides whether Enable or Disable is shown. For
		// several, both are offered. The timed submenu passes minutes, so "1 Hour" passes 60 and
		// "8 Hours" passes 480.
		if (paid) {
			if (single) {
				if (conn.getConnConfig().isReadonly()) {
					mgr.add("Disable Readonly", () -> actions.disableReadonly(conns));
					mgr.addMenu("Disable Readonly For", childMgr -> {
						childMgr.add("1 Min", () -> actions.disableReadonlyForMins(conns, 1));
						childMgr.add("5 Mins", () -> actions.disableReadonlyForMins(conns, 5));
						childMgr.add("10 Mins", () -> actions.disableReadonlyForMins(conns, 10));
						childMgr.add("15 Mins", () -> actions.disableReadonlyForMins(conns, 15));
						childMgr.add("30 Mins", () -> actions.disableReadonlyForMins(conns, 30));
						childMgr.add("1 Hour", () -> actions.disableReadonlyForMins(conns, 60));
						childMgr.add("4 Hours", () -> actions.disableReadonlyForMins(conns, 240));
						childMgr.add("8 Hours", () -> actions.disableReadonlyForMins(conns, 480));
					});
				} else {
					mgr.add("Enable Readonly", () -> actions.enableReadonly(conns));
				}
			} else {
				mgr.add("Enable Readonly", () -> actions.enableReadonly(conns));
				mgr.add("Disable Readonly", () -> actions.disableReadonly(conns));
			}
		}
		
		if (single) {
			mgr.add("Rename", () -> actions.renameConnection(conn));
			mgr.add("Edit", () -> ConnectionUtils.editConnection(conn, null));
		}
		// Delete runs deleteConnection for each selected connection in turn.
		mgr.add("Delete", () -> conns.forEach(connObj -> ConnectionUtils.deleteConnection(connObj, null)));
		
		mgr.separator();
		if (single && paid) {
			mgr.add("View Records by Ids", () -> actions.viewRecords(conn, null));
			mgr.add("View Records by Ids in Clipboard", () -> actions.viewRecordsInClipboard(conn));
			mgr.add("Execute Soql in Clipboard", () -> actions.executeSoqlInClipboard(conn));
			mgr.add("Search Data", () -> actions.openSearchData(conn));
			if (proPlus) {
				// Filtering with Object.class passes the connections as the List<Object> that the
				// metadata search expects.
				mgr.add("Search Metadata", () -> actions.openSearchMetadata(Utils.filter(conns, Object.class)));
			}
		} 
		// Saved scripts, tools and actions submenus are all limited to paid tiers, and each helper
		// applies its own further checks.
		if (paid) {
			addConnectionSavedScriptsMenuItems(conn, mgr);
			addConnectionToolsMenuItems(conn, conns, mgr);
			addConnectionActionsMenuItems(conn, conns, mgr);
		}
		
		mgr.separator();
	}

	/**
	 * The Actions submenu exists only when exactly one connection is selected.
	 */
	private static void addConnectionActionsMenuItems(Connection conn, List<Connection> conns, RfeMenuManager mgr) {
		if (conns.size() == 1) {
			RfeMenuManager otherMgr = mgr.addMenu("Actions");
			otherMgr.add("Open Connection Folder", () -> Utils.openFileExternally(WorkspaceManager.INSTANCE.getConnectionDir(conn)));
			otherMgr.add("Copy Connection Folder", () -> Utils.copyToClipboard(WorkspaceManager.INSTANCE.getConnectionDir(conn)));
			
			// The API check is given a progress monitor that reports nowhere.
			otherMgr.add("Check Metadata Api Access", () -> ConnectionService.INSTANCE.checkMetadataApiAccess(conn, new NullProgressMonitor()));
			otherMgr.add("Clear Connection Objects Cache", () -> clearConnectionCache(conn));
			otherMgr.add("Clear Connection Metadata Cache", () -> clearConnectionMetadataCache(conn));
			otherMgr.add("Clear OAuth Access Token", () -> clearConnOAuthAccessToken(conn));
		}
	}

	private static void clearConnOAuthAccessToken(Connection conn) {
		conn.clearAccessToken();
	}

	/**
	 * The New submenu starts with the quick-connection entries as a nested submenu, followed by
	 * the editor entries bound to this connection.
	 */
	public static void addConnectionNewMenuItems(Connection conn, RfeMenuManager mgr) {
		RfeMenuManager newMenu = mgr.addMenu("New");
		
		addNewQuickConnectionMenus(newMenu, true);
		newMenu.separator();
		
		addToolbarNewMenuItems(newMenu, conn);
	}

	private static void addConnectionOpenSfdcUIMenuItems(Connection conn, RfeMenuManager parentMgr) {
		RfeMenuManager addMenu = parentMgr.addMenu("Open Salesforce UI");
		addMenu.add("Home Page", () -> actions.openSfdcHomePage(conn));
		addMenu.add("Setup Page", () -> actions.openSfdcSetupPage(conn));
		addMenu.add("Object Manager", () -> actions.openSfdcCustomObjectsPage(conn));
		addMenu.add("User Details", () -> actions.openSfdcUserDetailsPage(conn));
		addMenu.add("Dev Console", () -> actions.openSfdcDevConsole(conn));
		addMenu.separator();
		// Custom URLs from UrlsService are listed when the menu is built, each opened against the
		// primary connection.
		UrlsService.instance.getConnUrls().forEach(url -> {
			addMenu.add(url.getName(), () -> actions.openConnUrl(conn, url));
		});
		addMenu.separator();
		addMenu.add("Manage Urls", () -> actions.openManageUrls());
	}

	/**
	 * When the connection has no saved scripts, no submenu is added at all. Each entry runs
	 * exactly one script against the connection.
	 */
	private static void addConnectionSavedScriptsMenuItems(Connection conn, RfeMenuManager parentMgr) {
		List<SavedScript> savedScripts = SavedScriptsService.INSTANCE.getSavedScripts(conn);
		if (savedScripts.isEmpty()) {
			return;
		}
		RfeMenuManager mgr = parentMgr.addMenu("Run Saved Scripts");
		
		for(SavedScript item : savedScripts) {
			mgr.add(item.getName(), () -> actions.executeSavedScripts(conn, Dtils.listOf(item)));	
		}
	}

	/**
	 * The Tools submenu is built standalone and only attached at the end. Most entries are gated
	 * by the tier variants of add, and several are limited to a single connection.
	 */
	private static void addConnectionToolsMenuItems(Connection conn, List<Connection> conns, RfeMenuManager parentMgr) {
		RfeMenuManager mgr = new RfeMenuManager(new MenuManager("Tools"));
		boolean single = conns.size() == 1;
		
		mgr.separator();
		if (single) {
			mgr.addEnterprise("Users", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new UsersMgmtInput(conn)));
			mgr.addEnterprise("Compare Users", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new CompareUsersInput(conn, null)));
			mgr.addEnterprise("Roles", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new RolesMgmtInput(conn)));
			mgr.addEnterprise("Profiles/Permsets", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ProsetsWidgetInput(conn)));
			mgr.addEnterprise("Compare/Edit Profiles/Permsets", () ->
			Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ProsetSecurityInput(conn, null)));
			mgr.addEnterprise("Bulk Assigner", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new BulkAssignerInput(conn)));
		}
		
		if (single) {
			mgr.separator();
			mgr.addEnterprise("Manage Listviews", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ListViewsMgmtEditorInput(conn, null)));
			mgr.addEnterprise("Actions Toggler", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ActionsTogglerInput(conn)));
			mgr.addEnterprise("Compare Page Layouts", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ComparePageLayoutsEditorInput(conn, null)));
			mgr.addEnterprise("Page Layout Details", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new PageLayoutDetailsEditorInput(conn, null)));
			mgr.addEnterprise("Manage Custom Labels", () -> actions.manageCustomLabels(conn));
		}
		// Uses the first and second selected connections. With only one selected, the second
		// argument is null.
		mgr.addEnterprise("Compare Custom Labels", () -> actions.compareCustomLabels(Dtils.firstOrNull(conns), Dtils.secondOrNull(conns)));
		if (single) {
			mgr.separator();
			mgr.addProPlus("Bulk Create Objects", () -> actions.newObjects(conn));
			mgr.addProPlus("Bulk Create Fields", () -> actions.newFields(conn, null));
			mgr.addProPlus("Bulk Clone Fields", () -> actions.cloneFields(conn, null, null));
			mgr.addProPlus("Bulk Delete Fields", () -> actions.deleteFields(conn, null, null));
		}
		
		mgr.addPaid("Schema Describe", () -> actions.openSchemaDescribe(conn));
		
		mgr.separator();
		mgr.addProPlus("Compare Data", () -> actions.openCompareDataOld(Dtils.firstOrNull(conns), Dtils.secondOrNull(conns)));
		mgr.addEnterprise("Field Data Analysis", () -> Utils.showView("com.raldefen.renrotix.ui.view.fielddataanalysis.FieldDataAnalysisView"));
		mgr.addProPlus("Browse Parents/Children", () -> actions.openParentChildBrowser(conn));

		if (single) {
			mgr.separator();
			mgr.addProPlus("View Metadata", () -> actions.viewMetadata(conn));
			mgr.addProPlus("View Metadata Dependency", () -> actions.openMetadataDependency(conn, null, null));
			// A single connection compares against nothing (null), while exactly two selected
			// connections get a Compare Metadata entry for that pair further down. The two
			// conditions exclude each other, so only one of these entries ever appears.
			mgr.addProPlus("Compare Metadata", () -> actions.compareMetadataComponents(conns.get(0), null));
			mgr.addEnterprise("Deployments", () -> actions.showView("com.raldefen.renrotix.ui.view.deployments.DeploymentsView"));
			mgr.addProPlus("View Sfdc Deployments", () -> actions.openViewSfdcDeploymentDetails(conn, null));
			mgr.addProPlus("View Supported Metadata Types", () -> actions.viewSupportedMetadataTypes(conn));
		}
		// Retrieve and deploy open without a connection, whatever is selected.
		mgr.addPaid("Retrieve (Adhoc)", () -> actions.openRetrieveAdhoc(null));
		mgr.addPaid("Deploy (Adhoc)", () -> actions.openDeployAdhoc(null));
		
		// The debug log entries need a single connection and the debug logs license flag.
		if (single && LicenseLimits.instance.isDebugLogsEnabled()) {
			mgr.separator();
			mgr.add("Debug Logs", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new DebugLogsInput(conn)));
			mgr.add("Stream Debug Logs", () -> DebugLogService.instance.openLogStreaming(conn));
			mgr.add("Delete ALL Debug Logs", () -> actions.deleteAllDebugLogs(conn));
			mgr.add("Delete Old Debug Logs", () -> actions.deleteOldDebugLogs(conn));
		}
		if (single && LicenseLimits.instance.isProPlus()) {
			mgr.add("Code Coverage Summary", () -> actions.openCodeCoverageSummary(conn));
		}
		// Apex Looper opens with no connection or other input, for any selection count.
		mgr.addProPlus("Apex Looper", () -> actions.openWidget(new ApexLooperInput(null, null)));
		if (conns.size() == 2) {
			mgr.addProPlus("Compare Metadata", () -> actions.compareMetadataComponents(conns.get(0), conns.get(1)));
		}
		
		if (single) {
			mgr.separator();
			mgr.addProPlus("Object Limits", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ObjectLimistReportEditorInput(conn, null)));
			// Org Limits receives the whole selection list, although this block runs only for one
			// connection.
			mgr.addProPlus("Org Limits", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new OrgLimistReportEditorInput(conns, false)));
			mgr.addEnterprise("Login History", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new LoginHistoryEditorInput(conn)));
			mgr.addEnterprise("Setup Audit History", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new SetupAuditHistoryEditorInput(conn)));
			mgr.addEnterprise("Email Logs", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new EmailLogEditorInput(conn)));
		}
		
		// Misc Utilities is always added and uses the primary connection.
		mgr.add("Misc Utilities", () -> Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new MiscUtilitiesEditorInput(conn, null)));
		parentMgr.add(mgr);
	}

	private static void clearConnectionCache(Connection conn) {
		String msg  = """
		Connection cache would contian server information stored locally (like Object details). If you clear the cahce, next time that details are requried, it would be requried to be downloaded from remote server.
		
		Are you sure you want to clear the {@} connection cache?""";
		// The connection name replaces "{@}" in the message, and String.valueOf turns a null name
		// into "null". Nothing happens unless the user confirms.
		if (Utils.openQuestion("Clear Cache?", msg.replace("{@}", String.valueOf(conn.getName())))) {
			// The connection is disconnected before the cache is cleared and logged in again
			// afterwards only if it was connected to begin with, so a disconnected connection
			// stays disconnected. All of this runs in the calling code.
			boolean connected = conn.isConnected();
			if (connected) {
				conn.disconnect();
			}
			WorkspaceManager.INSTANCE.clearCache(conn);
			if (connected) {
				conn.login(new NullProgressMonitor());
			}
		}
	}

	private static void clearConnectionMetadataCache(Connection conn) {
		String msg  = """
		Connection Metadata Cache is local copy of metadata files retrieved from Salesforce server. Deleteting these files will not affect the metadata in the Salesforce server and will be fetched automatically next time Renrotix needs those files.
		
		Are you sure you want to clear the [{@}] connection Metadata Cache?""";
		// After confirmation, the disconnect runs at once, while the clearing and the optional
		// re-login are handed to the connection's runInJob callback.
		if (Utils.openQuestion("Clear Connection Metadata Cache?", msg.replace("{@}", String.valueOf(conn.getName())))) {
			boolean connected = conn.isConnected();
			if (connected) {
				conn.disconnect();
			}
			conn.runInJob("Clearing Metadata Cache...", monitor -> {
				WorkspaceManager.INSTANCE.clearMetadataCache(conn);
				if (connected) {
					conn.login(new NullProgressMonitor());
				}
			});
		}
	}

	/**
	 * When addAsSubMenu is true the entries go into a nested "New Connection" submenu; when it is
	 * false they are added directly to mgr. Each entry only runs its named command.
	 */
	public static void addNewQuickConnectionMenus(RfeMenuManager mgr, boolean addAsSubMenu) {
		RfeMenuManager menuMgr2 = addAsSubMenu ? mgr.addMenu("New Connection") : mgr;
		
		menuMgr2.add("Production OAuth", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickProdOAuthConnection"));
		menuMgr2.add("Production Credentials", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickProdCredConnection"));
		menuMgr2.separator();
		menuMgr2.add("Sandbox OAuth", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickSandboxOAuthConnection"));
		menuMgr2.add("Sandbox Credentials", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickSandboxCredConnection"));
		menuMgr2.separator();
		menuMgr2.add("Devorg OAuth", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickDevorgOAuthConnection"));
		menuMgr2.add("Devorg Credentials", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickDevorgCredConnection"));
		menuMgr2.separator();
		menuMgr2.add("Add with Options", () -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewConnection"));
		menuMgr2.separator();
		menuMgr2.addEnterprise("Source Connection", () -> ActionsManager.instance.newSourceFolderConnection());
	}

	/**
	 * Builds one submenu per connected connection, with its favorites sorted by UI label. At click
	 * time the target connection is looked up by the name stored in the favorite, not taken from
	 * the loop.
	 */
	public static void addToolbarFavoritesMenus(RfeMenuManager mgr) {
		ConnectionService.INSTANCE.getConnectedConnections().forEach(conn -> {
			RfeMenuManager connMgr = mgr.addMenu(conn.getName());
			FavoriteService.instance.getConnectionFavorites(conn.getId()).stream().sorted(TypeUtils.compare(v -> v.getUILabel())).forEach(fav -> {
				connMgr.add(fav.getUILabel(), () -> actions.openSobject(ConnectionService.INSTANCE.getConnectionByName(fav.getConnName()), fav.getName()));
			});
		});
		mgr.separator();
		mgr.add("Manage Favorites", () -> actions.manageFavorites());
	}

	public static void addToolbarRecentObjectsMenuItems(RfeMenuManager mgr) {
		// Entries whose stored connection id no longer resolves to a connection are skipped.
		// Labels read as object name and connection name, for example "Account (Dev)".
		RecentObjectsService.instance.getRecent100(null).forEach(rec -> {
			Connection conn = ConnectionService.INSTANCE.getConnectionById(rec.getConnectionId());
			if (conn != null) {
				mgr.add(
					rec.getSobjectName() + " (" + conn.getName() + ")", 
					() -> actions.openSobject(conn, rec.getSobjectName()));
			}
		});
	}

	/**
	 * Adds the "additions" group marker to the menu.
	 */
	private static void addDefaultMenuActions(RfeMenuManager mgr) {
		mgr.add(new Separator("additions"));
	}

	public static void addToolbarOpenMenuItems(RfeMenuManager mgr) {
		// The null is cast to RfeExecutionEvent so that the handler's matching execute overload is
		// chosen.
		mgr.add("Open Files...", () -> (new RenrotixOpenLocalFileHandler()).execute((RfeExecutionEvent)null));
		
		RfeMenuManager edtMgr = mgr.addMenu("Open Editor File");
		EditorFilesService.instance.getEditorFiles().forEach(file -> {
			edtMgr.add(file.getFile().getName(), () -> Utils.openFileInternally(file.getFile().getAbsolutePath()));
		});
		
		mgr.separator();
		mgr.add("Open Debug Logs", () -> actions.openDebugLogs());
		mgr.add("Open Debug Logs with Options", () -> actions.openDebugLogsWithOptions());
		mgr.add("Open Debug Log from Clipboard", () -> actions.openDebugLogFromClipboard());

		mgr.separator();
		mgr.add("Open Package Xmls", () -> actions.openPackageXmls());
	}

	public static void addToolbarRecentFilesMenuItems(RfeMenuManager mgr) {
		// Each recent path is checked on disk when the menu is built, and files that no longer
		// exist are left out. The full path is used as the label.
		RecentFilesService.INSTANCE.getRecent100().forEach(rec -> {
			File file = new File(rec.getFile());
			if (file.exists()) {
				mgr.add(rec.getFile(), () -> RecentFilesService.INSTANCE.openRecentFile(rec.getFile()));
			}
		});
	}

	public static void addToolbarNewMenuItems(RfeMenuManager mgr, Connection conn) {
		mgr.add("New Query Editor", () -> actions.newQueryEditor(conn));
		mgr.add("New Apex Editor", () -> actions.newApexEditor(conn));
		mgr.add("New Rest Explorer", () -> actions.newRestEditor(conn));
		// The CSV and package entries depend on license tier, while the editor entries are always
		// present.
		mgr.addPaid("New CSV File", () -> actions.newCsvFile());
		mgr.addProPlus("New Package Xml", () -> actions.newPackageXml());
	}

	public static void addToolbarRecentMetadataMenuItems(RfeMenuManager mgr) {
		// Recent metadata follows the same rule as recent objects: it skips entries whose
		// connection id is unknown and labels the rest with the connection name.
		RecentMetadataService.instance.getRecent100(null).forEach(rec -> {
			Connection conn = ConnectionService.INSTANCE.getConnectionById(rec.getConnectionId());
			if (conn != null) {
				mgr.add(
					rec.getFileName() + " (" + conn.getName() + ")", 
					() -> actions.openMetadataFiles(conn, Dtils.listOf(rec.getFileName()), false, false));
			}
		});
	}

	public static void addSoqlAutoRefreshMenuItems(SoqlDatagridToolbar soqlToolbar, RfeMenuManager mgr) {

		// The Stop entry appears only while auto refresh runs and shows the current interval. The
		// start options pass seconds, so "2 Minutes" starts with 120.
		if (soqlToolbar.isAutoRefreshing()) {
			mgr.add("Stop (Refreshing " + soqlToolbar.getAutoRefreshingSecs() + " secs)", () -> soqlToolbar.stopAutoRefreshing());
			mgr.separator();
		}
		
		mgr.add("Refresh every 5 Seconds", () -> soqlToolbar.startAutoRefresh(5));
		mgr.add("Refresh every 10 Seconds", () -> soqlToolbar.startAutoRefresh(10));
		mgr.add("Refresh every 15 Seconds", () -> soqlToolbar.startAutoRefresh(15));
		mgr.add("Refresh every 30 Seconds", () -> soqlToolbar.startAutoRefresh(30));
		mgr.add("Refresh every 60 Seconds", () -> soqlToolbar.startAutoRefresh(60));
		mgr.add("Refresh every 2 Minutes", () -> soqlToolbar.startAutoRefresh(120));
		mgr.add("Refresh every 5 Minutes", () -> soqlToolbar.startAutoRefresh(300));
	}

	public static void addToolbarSavedScriptsMenuItems(RfeMenuManager mgr) {
		// Each saved script gets its own submenu, filled through a callback. Connection names are
		// compared in lower case, for example a script listing "Prod" matches a connection named
		// "PROD". A script with an empty connection list is offered for every connection.
		for(SavedScript script : SavedScriptsService.INSTANCE.getSavedScripts()) {
			mgr.addMenu(script.getName(), null, exeIn -> {
				exeIn.add("Execute In");
				exeIn.separator();
				List<String> lowercasedConns = Utils.toLowerCase(script.getConnections());
				ConnectionService.INSTANCE.sortConnections().forEach(conn -> {
					if (lowercasedConns.isEmpty() || lowercasedConns.contains(conn.getName().toLowerCase())) {
						exeIn.add(conn.getName(), () -> ActionsManager.instance.executeSavedScripts(conn, Dtils.listOf(script)));
					}
				});
			});
		}
	}
	
	public static void addToolbarQueryEditorMenuItems(RfeMenuManager mgr) {
		// Only editor files whose name ends in ".sfsql" are listed, sorted by name. The New Query
		// Editor entry passes no connection.
		EditorFilesService.instance.getEditorFiles()
			.stream()
			.filter(file -> file.getName().endsWith(".sfsql"))
			.sorted(TypeUtils.compare(f -> f.getName()))
			.forEach(file -> {
				mgr.add(file.getFile().getName(), () -> Utils.openFileInternally(file.getFile().getAbsolutePath()));
			});
		
		mgr.separator();
		mgr.add("New Query Editor", () -> actions.newQueryEditor(null));
	}

	public static void addToolbarApexEditorMenuItems(RfeMenuManager mgr) {
		// Same listing for ".apex" editor files, followed by a New Apex Editor entry that also
		// passes no connection.
		EditorFilesService.instance.getEditorFiles()
			.stream()
			.filter(file -> file.getName().endsWith(".apex"))
			.sorted(TypeUtils.compare(f -> f.getName()))
			.forEach(file -> {
				mgr.add(file.getFile().getName(), () -> Utils.openFileInternally(file.getFile().getAbsolutePath()));
			});
		
		mgr.separator();
		mgr.add("New Apex Editor", () -> actions.newApexEditor(null));
	}
}
