/*
 * Shows locally stored metadata deployments in a two-pane view: a tree grid of deployments on top
 * and a grid of their runs below, both fed from the shared DeploymentService instance. Selecting
 * deployments refills the runs grid, and the ids of that selection decide which run events cause a
 * refresh. Toolbar buttons, context menus and open handlers lead to dialogs or service calls that
 * create, edit, run, freeze, cancel or delete deployments and runs. The service then publishes
 * events that this widget subscribes to, so it reloads its grids on the UI thread.
 */
package com.raldefen.renrotix.internal.deployments;

import static com.raldefen.common.core.utils.Dtils.firstOrNull;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.nullIfEmpty;
import static com.raldefen.common.core.utils.Dtils.zeroIfNull;
import static com.raldefen.renrotix.internal.utils.Utils.filter;
import static com.raldefen.renrotix.internal.utils.Utils.formatDateTimeForDisplay;
import static com.raldefen.renrotix.internal.utils.Utils.getMainShell;
import static com.raldefen.renrotix.internal.utils.Utils.isOk;
import static com.raldefen.renrotix.internal.utils.Utils.openFolder;
import static com.raldefen.renrotix.internal.utils.Utils.openQuestion;
import static com.raldefen.renrotix.internal.utils.Utils.setStatusError;
import static com.raldefen.renrotix.internal.utils.Utils.showError;
import static com.raldefen.renrotix.internal.utils.Utils.syncExec;
import static org.apache.commons.lang3.StringUtils.substringBefore;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.filter.FilterOperator;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.SfdcWarningDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentBase;
import com.raldefen.renrotix.internal.deployments.model.DeploymentFolder;
import com.raldefen.renrotix.internal.deployments.model.DeploymentOptions;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DeploymentsWidget extends RfeMarginComposite {

	/**
	 * Shared service instance that every grid input, dialog result and action in this widget goes
	 * through.
	 */
	private DeploymentService service = DeploymentService.instance;
	private Datatable<DeploymentBase> gridJobs;
	private Datatable<DeploymentRun> gridRuns;
	private RfeToolBar tb;
	/**
	 * Ids of the Deployment rows selected in the jobs grid, rewritten by each handleJobSelection
	 * call; run events for deployments outside this list are ignored.
	 */
	private List<String> selectedDeploymentIds = new ArrayList<>();
	private Map<String, DeploymentFolder> foldersMap = new StringMap<>();

	public DeploymentsWidget(Composite parent) {
		super(parent, SWT.NONE);

		// Without an Enterprise licence only an error text is shown and the method returns, so no
		// toolbar, grids or event subscriptions exist for this instance.
		if (!LicenseLimits.instance.isEnterprise()) {
			new ErrorText(this, "Deployments feature is available in Enterprise edition");
			return;
		}

		// The toolbar is built first because the jobs grid's status consumer writes to tb. The
		// jobs grid is added to the sash before the runs grid, so it is the first pane of the
		// vertical sash.
		createToolBar();
		RfeSash sash = new RfeSash(this, SWT.VERTICAL);
		createJobsGrid(sash);
		createRunsGrid(sash);
		// Loading input must come after both grids exist, since setJobsInput ends in
		// handleJobSelection, which fills gridRuns.
		setInitialInput();

		// Deployment events are marshalled onto the UI thread with syncExec. The run events call
		// handleRunAddedUpdated directly, and that method does its own syncExec only after the
		// selected-id check.
		subs.subscribe(Events.Deployment_Added, e -> syncExec(() -> handleDeploymentAddedUpdated(e.getData())));
		subs.subscribe(Events.Deployment_Updated, e -> syncExec(() -> setJobsInput()));
		subs.subscribe(Events.Deployment_Removed, e -> syncExec(() -> setJobsInput()));
		subs.subscribe(Events.DeploymentRun_Added, e -> handleRunAddedUpdated(e.getData()));
		// A bulk removal is judged by its first run only, so the runs grid is refreshed when that
		// run's deployment is among the selected ones.
		subs.subscribe(Events.DeploymentRuns_Removed, e -> handleRunAddedUpdated(e.<List<DeploymentRun>>getData().get(0)));
		subs.subscribe(Events.DeploymentRun_Updated, e -> handleRunAddedUpdated(e.getData()));

	}

	/**
	 * After a new deployment arrives the jobs grid is reloaded, and then the new job is selected
	 * and focused so the user lands on it.
	 */
	private void handleDeploymentAddedUpdated(Deployment job) {
		setJobsInput();
		gridJobs.setSelection(job);
		gridJobs.setFocus();
	}

	private void setInitialInput() {
		setJobsInput();
	}

	/**
	 * Refreshes the runs grid only when the changed run belongs to a selected deployment;
	 * otherwise the visible runs list cannot change. The id check runs on the event's thread and
	 * the grid rebuild on the UI thread.
	 */
	private void handleRunAddedUpdated(DeploymentRun run) {
		if (!selectedDeploymentIds.contains(run.getDeploymentId()))
			return;
		syncExec(() -> handleJobSelection());
	}

	/**
	 * Replaces the jobs grid input with all deployments, newest createdAt first, and then rebuilds
	 * the runs grid from whatever selection the jobs grid reports after the reload.
	 */
	private void setJobsInput() {
		gridJobs.setInput(
				filter(service.getDeployments(), DeploymentBase.class).stream()
		.sorted(TypeUtils.compareReverse(e -> ((Deployment) e).getCreatedAt())).collect(Collectors.toList())
				);
		handleJobSelection();
	}

	private List<DeploymentBase> getJobsTree(List<Deployment> jobs) {
		for (DeploymentFolder folder : foldersMap.values()) {
			folder.getChildren().clear();
		}

		for (Deployment job : jobs) {
			DeploymentFolder folder = getFolder(job.getFolderOrDefault());
			folder.add(job);
		}
		return jobs.stream().map(e -> getFolder(substringBefore(e.getFolderOrDefault(), "/"))).distinct().collect(Collectors.toList());
	}

	private DeploymentFolder getFolder(String folder) {
		if (foldersMap.containsKey(folder))
			return foldersMap.get(folder);

		String[] parts = folder.split("/");
		StringBuilder pathSoFar = new StringBuilder();
		DeploymentFolder parentFolder = null;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (pathSoFar.toString().isEmpty() == false)
				pathSoFar.append("/");
			pathSoFar.append(part);

			if (foldersMap.containsKey(pathSoFar.toString()) == false) {
				DeploymentFolder folderObj = new DeploymentFolder();
				folderObj.setName(part);
				if (parentFolder != null)
					parentFolder.add(folderObj);

				folderObj.setFullFolder(pathSoFar.toString());
				foldersMap.put(pathSoFar.toString(), folderObj);
				parentFolder = folderObj;
			} else {
				parentFolder = foldersMap.get(pathSoFar.toString());
			}
		}

		return parentFolder;
	}

	/**
	 * Configures the upper grid as a non-virtual tree whose children are known up front.
	 * Double-click opens the edit dialog, and each selection change refills the runs grid.
	 */
	private void createJobsGrid(RfeSash sash) {
		DatatableOptions<DeploymentBase> options = new DatatableOptions<>();
		options.setShowFilter(false);
		// The suffix keeps this grid's table id apart from the runs grid's "-runs-v2" id.
		options.setTableId(getClass().getCanonicalName() + "-jobs");
		options.setStatusConsumer(v -> tb.setStatus(v));
		options.setMenuHandler(mgr -> addJobMenuItems(mgr));
		options.setOpenHandler(sels -> editDeployment());
		options.setSelectionHandler(sels -> handleJobSelection());
		options.setChildrenPreKnown(true);
		options.setTree(true);
		options.setVirtual(false);
		options.setRecordsPlural("Deployments");
		// The extra copy entry appears only while something is selected, and it hands all selected
		// rows to the service.
		options.setCopyOtherMenuManager(mgr -> {
			if (gridJobs.isSelected()) {
				mgr.add("Copy as Package.xml", () -> service.copyAsPackageXml(gridJobs.getSelections()));
			}
		});
		
		// Frozen deployments get the highlight background; folder rows and unfrozen deployments
		// keep the default.
		options.setBgColorProvider(job -> {
			if(job instanceof Deployment && ((Deployment)job).isFrozen()) {
				return UIResources.getColorHighlightBg();
			}
			return null;
		});
		
		options.addColumn("Name", DatatableColType.text, 300, v -> v.getName(), ImageProvider::getImage);
		// Every column below except Name reads through getJobValue, so folder rows in the tree
		// show only their name and leave the other cells blank.
		options.addColumn("Group", DatatableColType.text, 150, v -> getJobValue(v, j -> j.getFolderOrDefault()));
		options.addColumn("Type", DatatableColType.text, 75, v -> getJobValue(v, j -> j.getType()));
		options.addColumn("Frozen", DatatableColType.boolean_, 50, v -> getJobValue(v, j -> j.isFrozen()));
		options.addColumn("Last Run Status", DatatableColType.text, 125, v -> getJobValue(v, j -> j.getLastRunStatusLabel()),
		v -> getJobValue(v, j -> getStatusImage(j)));
		options.addColumn("Last Run Message", DatatableColType.text, 150, v -> getJobValue(v, j -> j.getLastRunMessage()));

		DatatableCol<DeploymentBase> sourceColumn = options.addColumn("Source", DatatableColType.text, 250, v -> getJobValue(v, j -> j.getSource()));		
		// Source text is coloured with the colour of the connection whose name Url.getSfdcName
		// extracts from the source; if there is no source or no such connection, null keeps the
		// default colour.
		sourceColumn.setFgColorProvider(v -> {
			String sourceName = getJobValue(v, j -> j.getSource() == null ? null : Url.getSfdcName(j.getSource()));
			Connection conn = sourceName == null ? null : ConnectionService.INSTANCE.getConnectionByName(sourceName);
			if(conn != null) {
				return conn.getSwtColor();
			}
			return null;
		});
		
		options.addColumn("Target", DatatableColType.text, 250, v -> getJobValue(v, j -> j.getTarget()));
		options.addColumn("Notes", DatatableColType.text, 200, v -> getJobValue(v, j -> j.getNotes()));
		// Counts both component lists together, for example 3 upsert and 2 retrieve components
		// show as 5; the Delete column below sums pre- and post-delete lists the same way.
		options.addColumn("Deploy/Retrieve Components", DatatableColType.int_, 100,
				v -> getJobValue(v, j -> j.getUpsertComponents().size() + j.getRetrieveComponents().size()));
		options.addColumn("Delete Components", DatatableColType.int_, 100,
				v -> getJobValue(v, j -> j.getPreDeleteComponents().size() + j.getPostDeleteComponents().size()));
		options.addColumn("Last Run At", DatatableColType.datetime, 175, v -> getJobValue(v, j -> j.getLastRunAt()));
		options.addColumn("Created At", DatatableColType.datetime, 175, v -> getJobValue(v, j -> j.getCreatedAt()));
		options.addColumn("Modified At", DatatableColType.datetime, 175, v -> getJobValue(v, j -> j.getUpdatedAt()));
		options.addColumn("Frozen At", DatatableColType.datetime, 175, v -> getJobValue(v, j -> j.getFrozenAt()));

		gridJobs = new Datatable<>(sash, options);
	}

	/**
	 * Applies the provider only when the row is a Deployment and returns null for any other
	 * DeploymentBase, such as a folder row, which the grid shows as an empty cell.
	 */
	private <T> T getJobValue(DeploymentBase job, Function<Deployment, T> provider) {
		if (job instanceof Deployment)
			return provider.apply((Deployment) job);
		return null;
	}

	private Deployment getSelectedJob() {
		return firstOrNull(getSelectedJobs());
	}

	/**
	 * Only Deployment rows count as selected jobs, so selected folder rows are dropped from every
	 * action that uses this list.
	 */
	private List<Deployment> getSelectedJobs() {
		return filter(gridJobs.getSelections(), Deployment.class);
	}

	/**
	 * Edits only the first selected deployment. For a frozen job the warning is informational
	 * only: after it is dismissed the dialog still opens.
	 */
	private void editDeployment() {
		Deployment job = getSelectedJob();
		if (job == null) {
			tb.setStatusError("No Deployments are selected to edit!");
			return;
		}

		if(job.isFrozen()) {
			Utils.showWarning("Deployment Frozen", "Deployment has been marked as Frozen and hence following features cannot be updated.\n\n"+
					"* Deployment Type\n"+
					"* Source Connection\n"+
					"* Source Branch\n"+
					"* Target Connection\n"+
					"* Add/Update Components\n\n\n"+
					"Following features can be updated.\n\n"+
					"* Deployment Name/Notes/Group\n"+
					"* Pre Delete/Post Delete Components\n"+
					"* Deployment Options"
					);
		}
		
		// The list of existing groups is passed so the dialog can offer them; nothing is saved
		// unless the dialog returns OK.
		DeploymentDialog dialog = new DeploymentDialog(getMainShell(), job, getAllFolders(), null);
		
		if (!isOk(dialog.open()))
			return;

		service.updateDeployment(dialog.getJob());
	}

	/**
	 * Builds the jobs context menu. New is always present, Delete needs at least one deployment,
	 * and Open Other, Edit, Clone and the run actions need exactly one.
	 */
	private void addJobMenuItems(RfeMenuManager mgr) {
		List<Deployment> sels = getSelectedJobs();

		mgr.add("New Deployment", () -> newDeployment());
		mgr.separator();

		boolean single = sels.size() == 1;
		Deployment job = firstOrNull(sels);

		if (!sels.isEmpty()) {
			if (single) {
				mgr.addMenu("Open Other", null, openOther -> {
					openOther.add("Open Deployment Config File", () -> service.openDeploymentConfigFile(job));
					openOther.add("Open Deployment Folder", () -> openFolder(service.getDeploymentDir(job)));
					// Source and target folder entries are offered only for values starting with
					// "file", which Url.getFilePath turns into a local path.
					if(job.getSource() != null && job.getSource().startsWith("file"))
						openOther.add("Open Source Folder", () -> openFolder(Url.getFilePath(job.getSource())));
					if(job.getTarget() != null && job.getTarget().startsWith("file"))
						openOther.add("Open Target Folder", () -> openFolder(Url.getFilePath(job.getTarget())));
					if(job.isFrozen())
						openOther.add("Open Frozen Metadata Folder", () -> openFolder(service.getFreezeDir(job)));
				});
				mgr.add("Edit", () -> editDeployment());
				mgr.add("Clone", () -> cloneDeployment());
			}
			mgr.add("Delete", () -> deleteDeployments());
		}

		mgr.separator();

		if (single) {
			addActions(mgr, job);
		}
	}

	/**
	 * Builds the run actions for one deployment, shared by the context menu and the toolbar
	 * actions menu. While the last run is unfinished, the only action offered is Cancel, and only
	 * for deploy-type jobs; otherwise the menu offers new runs.
	 */
	private void addActions(RfeMenuManager mgr, Deployment job) {

		if (job.getLastRunStatus() != null && job.getLastRunStatus().isFinished() == false) {
			if( job.getType().isDeploy()) {
				mgr.add("Cancel", null, () -> {
					// Looked up when the item is clicked, not when the menu is built, so a run
					// that has finished in between is reported as not found.
					DeploymentRun run =  getExecutingRun(job);
					if(run == null) {
						Utils.showError("Could not identify the Run", "Could not identify the Run that needs to be cancelled!");
					} else {
						cancelRun(run);
					}
				});
			}
		} else {
			// Retrieve-type deployments can only retrieve. Deploy-type ones can also retrieve, but
			// only when they have upsert components to fetch.
			if( job.getType().isRetrieve()) {
				mgr.add("Retrieve", "icons2/Execute.png;icons2/Execute_dark.png", () -> retrieve(job));				
			} else {
				if(job.getUpsertComponents().isEmpty() == false)
					mgr.add("Retrieve", "icons2/Execute.png;icons2/Execute_dark.png", () -> retrieve(job));

				if(job.getLastRunStatus() == null ||  job.getLastRunStatus().isFinished()) {
					// Only the newest deploy, validate or quick-deploy run by start time is
					// checked. For example, if a deploy ran after a successful validation, Quick
					// Deploy is not offered for that older validation.
					List<DeploymentRun> runs = DeploymentService.instance.getRunsByDeploymentId(job.getId())
							.stream()
							.filter(run -> (run.getOperation().isDeploy() || run.getOperation().isValidate() || run.getOperation().isQuickDeploy()))
							.sorted(TypeUtils.compareReverse(v -> v.getStartTime()))
							.collect(Collectors.toList());

					DeploymentRun run = firstOrNull(runs);
					if(run != null && isQuickDeployEligible(run)) {
						mgr.add("Quick Deploy", "icons2/Execute.png;icons2/Execute_dark.png", () -> quickDeploy(run));
					}
					mgr.add("Validate", "icons2/Execute.png;icons2/Execute_dark.png", () -> validate(job));
					mgr.add("Deploy", "icons2/Execute.png;icons2/Execute_dark.png", () -> deploy(job, false));
					mgr.add("Deploy with Manual Changes", "icons2/Execute.png;icons2/Execute_dark.png", () -> deploy(job, true));
				}

				// Freeze and Unfreeze toggle on the current frozen flag, so exactly one of them is
				// shown for deploy-type jobs.
				if(job.isFrozen()) {
					mgr.add("Unfreeze", "icons2/Execute.png;icons2/Execute_dark.png", () -> unfreeze(job));
				} else {
					mgr.add("Freeze", "icons2/Execute.png;icons2/Execute_dark.png", () -> freeze(job));
				}
			}
		}

		mgr.separator();
		// Retrieve-type jobs manage a single component list; deploy-type jobs manage the upsert,
		// pre-delete and post-delete lists separately.
		if(job.getType().isRetrieve()) {
			mgr.add("Manage Retrieve Components", () -> manageResources(job, MetadataComponentsMode.retrieve));	
		} else {
			mgr.add("Manage Deploy Components", () -> manageResources(job, MetadataComponentsMode.upsert));
			mgr.add("Manage Pre Delete Components", () -> manageResources(job, MetadataComponentsMode.pre_delete));
			mgr.add("Manage Post Delete Components", () -> manageResources(job, MetadataComponentsMode.post_delete));
		}
	}

	private void unfreeze(Deployment job) {
		if(!openQuestion("Unfreeze?", "If you Unfreeze, the cached metadata will be moved to a snapshot folder.\n\nAre you sure you want to unfreeze?"))
			return;
		service.unfreeze(job);
	}

	/**
	 * Opens the component picker for one list of the deployment and, on OK, replaces that list and
	 * saves the deployment. Retrieve mode needs only a source connection, while the other modes
	 * need both a source and a target.
	 */
	private void manageResources(Deployment deployment, MetadataComponentsMode mode) {
		Connection connSource = ConnectionService.INSTANCE.getConnectionByName(Url.getSfdcName(deployment.getSource()));
		// Retrieve-type deployments never resolve a target, so connTarget stays null for them.
		Connection connTarget = deployment.getType().isRetrieve() ? null : ConnectionService.INSTANCE.getConnectionByName(Url.getSfdcName(deployment.getTarget()));

		if(mode.isRetrieve()) {
			if(connSource == null) {
				Utils.showError("Error", "Please select Source connection and try again");
				return;
			}
		} else {
			if(connSource == null || connTarget == null) {
				Utils.showError("Error", "Please select both Source and Target connections and try again");
				return;				
			}			
		}

		// Metadata API access is ensured for each resolved connection before the dialog receives
		// them.
		if(connSource != null)
			connSource.ensureMetadataApiAccess();
		if(connTarget != null)
			connTarget.ensureMetadataApiAccess();

		List<MetadataResource> res = null;
		// Any mode other than retrieve, upsert and pre_delete falls through to the post-delete
		// list; the write-back below uses the same mapping.
		if(mode == MetadataComponentsMode.retrieve) {
			res = deployment.getRetrieveComponents();
		} else if(mode == MetadataComponentsMode.upsert) {
			res = deployment.getUpsertComponents();
		} else if(mode == MetadataComponentsMode.pre_delete) {
			res = deployment.getPreDeleteComponents();
		} else {
			res = deployment.getPostDeleteComponents();
		}

		MetadataComponentsDialog dialog = new MetadataComponentsDialog(Utils.getMainShell(),
				connSource, connTarget, res, mode);
		if (!isOk(dialog.open()))
			return;

		List<MetadataResource> sels = dialog.getSkinnyResources();
		if(mode == MetadataComponentsMode.retrieve) {
			deployment.setRetrieveComponents(sels);
		} else if(mode == MetadataComponentsMode.upsert) {
			deployment.setUpsertComponents(sels);
		} else if(mode == MetadataComponentsMode.pre_delete) {
			deployment.setPreDeleteComponents(sels);
		} else {
			deployment.setPostDeleteComponents(sels);
		}
		service.updateDeployment(deployment);
	}

	/**
	 * Returns an unfinished run of the deployment, or null. If several are unfinished, findAny may
	 * return any of them.
	 */
	private DeploymentRun getExecutingRun(Deployment deployment) {
		return service.getRunsByDeploymentId(deployment.getId()).stream()
		.filter(run -> run.getStatus().isFinished() == false)
		.findAny().orElse(null);
	}

	private void cloneDeployment() {
		service.duplicate(getSelectedJob());
	}

	private void deleteDeployments() {
		List<Deployment> sels = getSelectedJobs();
		if (sels.isEmpty()) {
			setStatusError("No items are selected to delete");
			return;
		}

		// The confirmation states the number of selected deployments; the service deletes only
		// after the user agrees.
		if (!openQuestion("Delete Deployments?", "Deleting Deployments will delete all corresponding Deployment Runs and associated files from local file system. "
				+ "This operations doesn't change or delete anything in Salesforce. The operation cannot be reverted.\n\n"
				+ "Are you sure you want to delete selected " + sels.size() + " Deployments?\n\n"))
			return;

		service.deleteJobs(sels);
	}

	/**
	 * Checks the job with the service before anything else, then asks for confirmation only when
	 * the target connection requires a prompt for deployments. promptForChanges is passed through
	 * DeploymentOptions and is true only for the "Deploy with Manual Changes" item.
	 */
	private void deploy(Deployment job, boolean promptForChanges) {
		
		service.ensureJobValidForExecution(job);
		
		// The target URL's name is the connection name used to find the org's prompt setting and
		// the dialog's connection.
		Url url = new Url(job.getTarget());
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(url.getName());
		
		if(conn.isPromptForDeployments()) {
			String message = "The Metadata Deployment [" + job.getName() + "] you are about to run, " + 
					"modifies Salesforce Metadata in Org [" + url.getName() + "]. Once modified, "
					+ "unless you have backup, it cannot be reverted.\n\n"
					+ "Are you sure you want to continue?";
			
			SfdcWarningDialog dialog = new SfdcWarningDialog(Utils.getMainShell(), conn, "Continue with Deployment?", message);
			if (!Utils.isOk(Utils.openDialog(dialog)))
				return;
		}
		
		DeploymentOptions options = new DeploymentOptions();
		options.promptForChanges = promptForChanges;
		service.run(job, null, DeploymentRunOperation.deploy, null, options);
	}

	/**
	 * Validation and retrieval start right after the service check, with no confirmation dialog.
	 */
	private void validate(Deployment job) {
		service.ensureJobValidForExecution(job);
		service.run(job, null, DeploymentRunOperation.validate, null);
	}

	private void retrieve(Deployment job) {
		service.ensureJobValidForExecution(job);
		service.run(job, null, DeploymentRunOperation.retrieve, null);
	}

	private void freeze(Deployment job) {
		service.ensureJobValidForExecution(job);
		// The type check comes after the general validity check, so an invalid retrieve-type job
		// fails on the first check before reaching this one.
		if(job.getType().isRetrieve())
			throw new BusinessException("Freeze and unfreeze are available only for deployments of type Deploy!");
		service.run(job, null, DeploymentRunOperation.freeze, null);
	}

	/**
	 * Configures the lower grid, which shows the runs of the selected deployments. Double-click
	 * opens run details, and the grid has no selection handler of its own.
	 */
	private void createRunsGrid(RfeSash sash) {
		DatatableOptions<DeploymentRun> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName() + "-runs-v2");
		options.setMenuHandler(mgr -> addRunMenuItems(mgr));
		options.setOpenHandler(val -> openRuns());
		options.addColumn("Deployment", DatatableColType.text, 175, v -> v.getDeploymentCurrent().getName());
		options.addColumn("Start Time", DatatableColType.datetime, 175, v -> v.getStartTime());
		options.addColumn("Operation", DatatableColType.text, 75, v -> v.getOperation());
		// Source and Target go through getJobValue on the run's deployment, so a run whose
		// deployment is not a Deployment shows blank cells.
		options.addColumn("Source", DatatableColType.text, 150, v -> getJobValue(v.getDeployment(), j -> j.getSource()));
		options.addColumn("Target", DatatableColType.text, 150, v -> getJobValue(v.getDeployment(), j -> j.getTarget()));
		options.addColumn("Action", DatatableColType.text, 100, v -> v.getActionLabel());
		options.addColumn("Status", DatatableColType.text, 125, v -> v.getStatusLabel(), v -> getStatusImage(v));
		options.addColumn("Stage", DatatableColType.text, 125, v -> v.getStage());
		options.addColumn("Components", DatatableColType.text, 200, v -> v.getComponentsLabel(), v -> getComponentsStatusImage(v));
		options.addColumn("Tests", DatatableColType.text, 200, v -> v.getTestsLabel(), v -> getTestsStatusImage(v));
		options.addColumn("Coverage", DatatableColType.text, 200, v -> v.getCoverageLabel(), v -> getCoveragesStatusImage(v));
		options.addColumn("Message", DatatableColType.text, 400, v -> v.getMessage());
		options.addColumn("End Time", DatatableColType.datetime, 150, v -> v.getEndTime());
		options.addColumn("Elapsed Time (s)", DatatableColType.int_, 150, v -> getElapsedTime(v));
		options.addColumn("Deploy Id", DatatableColType.text, 150, v -> v.getSfdcDeploymentId());
		options.addColumn("Error Code", DatatableColType.text, 200, v -> v.getErrorStatusCode());

		gridRuns = new Datatable<>(sash, options);
	}

	/**
	 * A completed validation gets an information balloon rather than the usual completed icon, so
	 * it can be told apart from a finished deployment. Every other case uses the status's own
	 * image.
	 */
	private Image getStatusImage(DeploymentRun run) {
		if(run.getStatus().isCompleted() && run.getOperation().isValidate()) {
			return UIResources.getImage("icons2/balloonInformation.png;icons2/balloonInformation_dark.png");
		}
		return ImageProvider.getImage(run.getStatus());
	}

	/**
	 * Same rule for a deployment's last run. With no run yet there is no icon, and with no
	 * recorded operation the plain status image is used.
	 */
	private Image getStatusImage(Deployment run) {
		if(run.getLastRunStatus() == null)
			return null; 
		
		if(run.getLastRunStatus().isCompleted() && run.getLastRunOperation() != null && run.getLastRunOperation().isValidate()) {
			return UIResources.getImage("icons2/balloonInformation.png;icons2/balloonInformation_dark.png");
		}
		
		return ImageProvider.getImage(run.getLastRunStatus());
	}

	/**
	 * Empty while the run has no end time. Otherwise it gives whole seconds between start and end,
	 * as a positive number: a start at 10:00:00 and an end at 10:02:05 gives 125.
	 */
	private Integer getElapsedTime(DeploymentRun v) {
		if(v.getEndTime() == null)
			return null;
		return (int)java.lang.Math.abs(ChronoUnit.SECONDS.between(v.getStartTime(), v.getEndTime()));
	}

	/**
	 * Retrieve runs have no coverage icon. A null or zero total shows as skipped. Otherwise any
	 * coverage error shows the error icon, and none shows idle.
	 */
	private Image getCoveragesStatusImage(DeploymentRun run) {
		if(run.getOperation().isRetrieve())
			return null;

		if(run.getCoveragesTotalCount() == null || run.getCoveragesTotalCount() == 0) {			
			return UIResources.getImage("status_skipped_disabled.png");
		}

		return (zeroIfNull(run.getCoveragesErrorsCount())  > 0 ?  UIResources.getImage("icons2/notificationError.png") :  UIResources.getImage("icons2/idle.png"));
	}

	/**
	 * Retrieve runs have no test icon. Null counts become zero, so a run with no tests shows as
	 * skipped. While the run is unfinished and not all tests are done, it shows processing. For
	 * example, 40 of 50 done while running shows processing; after finishing it shows error if any
	 * test failed, otherwise idle.
	 */
	private Image getTestsStatusImage(DeploymentRun run) {
		if(run.getOperation().isRetrieve())
			return null;	

		int total = zeroIfNull(run.getTestsTotalCount());
		int errors = zeroIfNull(run.getTestsErrorsCount());
		int completed = zeroIfNull(run.getTestsCompletedCount());

		if(total == 0) {			
			return UIResources.getImage("status_skipped_disabled.png");
		}

		if(completed < total 
				&& run.getStatus().isFinished() == false) {
			return UIResources.getImage("status_processing2.png");
		}

		return (errors > 0 ?  UIResources.getImage("icons2/notificationError.png") :
			UIResources.getImage("icons2/idle.png"));
	}

	/**
	 * Unlike tests, component errors are checked before the finished state, so a running
	 * deployment with 2 failed components already shows the error icon instead of processing.
	 */
	private Image getComponentsStatusImage(DeploymentRun v) {
		int total = zeroIfNull(v.getComponentsTotalCount());
		int errors = zeroIfNull(v.getComponentsErrorsCount());

		if(total == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		}

		if(errors > 0) {
			return UIResources.getImage("icons2/notificationError.png");
		}

		if(v.getStatus().isFinished() == false)
			return UIResources.getImage("status_processing2.png");

		return UIResources.getImage("icons2/idle.png");
	}

	/**
	 * Builds the runs context menu. Nothing is added when no run is selected, and Open, Open Other
	 * and Delete apply to every selected run.
	 */
	private void addRunMenuItems(RfeMenuManager mgr) {
		List<DeploymentRun> sels = gridRuns.getSelections();
		boolean single = sels.size() == 1;
		DeploymentRun run = sels.isEmpty() ? null : sels.get(0);

		if (sels.isEmpty()) {
			return;
		}

		mgr.add("Open", () -> openRuns());
		mgr.addMenu("Open Other", null, openMgr -> {
			openMgr.add("Open Run Config File", () -> openRunConfigFile());
			openMgr.add("Open Run Folder", () -> openRunFolder());
			openMgr.add("Open Target Folder", () -> openTargetFolder());
		});

		// For one run, the Salesforce entry appears only if it has a deploy id. For several runs
		// it is always shown, and viewRunsInSalesforce then skips runs without an id.
		if(single) {
			if(run.getSfdcDeploymentId() != null)
				mgr.addMenu("Open Salesforce UI", null, mgrChild -> {
					mgrChild.add("Deployment Page", this::viewRunsInSalesforce);
				});
		} else {
			mgr.addMenu("Open Salesforce UI", null, mgrChild -> {
				mgrChild.add("Deployment Page", this::viewRunsInSalesforce);
			});
		}

		mgr.separator();
		// Cancel is offered only for one deploy-type run that is neither finished nor already
		// cancelling.
		if (single && run.getDeployment().getType().isDeploy() && run.getStatus().isFinished() == false && run.getStatus().isCanceling() == false)
			mgr.add("Cancel", () -> cancelRun(run));

		if(single && isQuickDeployEligible(run)) {
			mgr.add("Quick Deploy", () -> quickDeploy(sels.get(0)));
			mgr.separator();
		}

		mgr.add("Delete", () -> deleteRuns());
	}

	/**
	 * A run qualifies only if its deployment is deploy-type and it is a completed validation that
	 * ended no more than 10 days ago (by Utils.diffInDays) with at least one completed test. For
	 * example, a validation ended 11 days ago, or one with zero completed tests, does not qualify.
	 */
	private boolean isQuickDeployEligible(DeploymentRun run) {
		if(run.getDeployment().getType().isDeploy() == false)
			return false;
			
		if(run.getStatus() == DeploymentStatus.completed && run.getOperation().isValidate()) {
			if(Utils.diffInDays(run.getEndTime()) > 10)
				return false;		
			if(zeroIfNull(run.getTestsCompletedCount()) <= 0)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Quick deploys and retrievals are refused before asking. After confirmation, the service's
	 * cancelRun runs in a background job with a progress monitor, so the UI thread is not blocked.
	 */
	private void cancelRun(DeploymentRun run) {
		if(run.getOperation().isQuickDeploy() || run.getOperation().isRetrieve()) {
			showError("Cannot Cancel",  "Cannot cancel the Retrieve or Quick Deploy operation");
			return;
		}

		if (!openQuestion("Cancel Run of [" + run.getDeployment().getName() + "]?", "Are you sure you want to Cancel the deployment?"))
			return;
		Utils.runInJob("Cancelling Run " + run.getDeployment().getName(), monitor -> service.cancelRun(run, monitor));
	}

	/**
	 * Only validate, deploy and quick-deploy runs open a details editor; other selected runs, such
	 * as retrievals, are silently skipped.
	 */
	private void openRuns() {
		if (gridRuns.getSelections().isEmpty())
			return;

		for (DeploymentRun run : gridRuns.getSelections()) {
			if (run.getOperation().isValidate() || run.getOperation().isDeploy() || run.getOperation().isQuickDeploy()) {
				Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", 
						new DeploymentDetailsViewerInput(null, run));
			}
		}
	}

	private void openRunConfigFile() {
		// distinct keeps runs that share a config file from opening it more than once;
		// openRunFolder below does the same for run folders.
		gridRuns.getSelections().stream().map(run -> service.getRunConfigFile(run)).distinct().forEach(f -> Utils.openFileInternally(f.getAbsolutePath()));
	}

	private void openRunFolder() {
		gridRuns.getSelections().stream().map(run -> service.getRunDir(run)).distinct().forEach(f -> openFolder(f.getAbsolutePath()));
	}

	private void openTargetFolder() {
		gridRuns.getSelections().stream().map(run -> {
			if(StringUtils.startsWith(run.getDeployment().getTarget(), "file://"))
				return Url.getFilePath(run.getDeployment().getTarget());
			else if(Dtils.isNotBlank(run.getOutputFolder()))
				return run.getOutputFolder();
			return null;
		}).filter(Objects::nonNull).distinct().forEach(f -> openFolder(f));
	}

	/**
	 * Does nothing unless the run completed. The confirmation names the deployment and the
	 * validation's start time, and the validated run is passed to the service as the base of the
	 * quick deploy.
	 */
	private void quickDeploy(DeploymentRun run) {
		if(run.getStatus() != DeploymentStatus.completed)
			return;

		Deployment job = service.getJobById(run.getDeploymentId());
		if (!openQuestion("Quick Deploy?", "Are you sure you want to Quick Deploy [" + job.getName() + "] validated at " + formatDateTimeForDisplay(run.getStartTime()) + "?"))
			return;

		service.run(service.getJobById(run.getDeployment().getId()), run, DeploymentRunOperation.quickdeploy, null);
	}

	/**
	 * Opens the deployment details page of each selected run that has a deploy id. The connection
	 * comes from the name in the deployment's target URL and is connected before the page opens.
	 */
	private void viewRunsInSalesforce() {
		List<DeploymentRun> sels = gridRuns.getSelections().stream()
				.filter(run -> isNotBlank(run.getSfdcDeploymentId()))
				.collect(Collectors.toList());

		if (sels.isEmpty()) {
			return;
		}

		for (DeploymentRun run : sels) {
			Connection conn = ConnectionService.INSTANCE.getConnectionByNameCheck(Url.getSfdcName(service.getJobById(run.getDeploymentId()).getTarget()))
					.ensureConnected();
			conn.openSalesforcePath("/changemgmt/monitorDeploymentsDetails.apexp?asyncId=" + run.getSfdcDeploymentId());
		}
	}

	private void deleteRuns() {
		List<DeploymentRun> sels = gridRuns.getSelections();
		if (sels.isEmpty())
			return;

		// If any selected run is still unfinished, a stronger warning replaces the normal delete
		// question. Either way the count of selected runs is shown.
		boolean anyNonFinished = sels.stream().filter(run -> !run.getStatus().isFinished()).findAny().isPresent();
		if(anyNonFinished) {
			if (!openQuestion("Non finished Runs?", "Some Runs are still not finished. "
					+ "Are you sure you want to go ahead and Delete selected " + sels.size() + " Runs?"))
				return;
		} else {
			if (!openQuestion("Delete Runs?", "Are you sure you want to Delete selected " + sels.size() + " Runs?"))
				return;
		}
		service.deleteRuns(sels);
	}

	/**
	 * Refresh, New, Edit, Clone, Delete and the actions menu act on the jobs grid, and so do the
	 * search field and predefined filters.
	 */
	private void createToolBar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refreshWidget());
		tb.separator();
		tb.addSearchRows(val -> gridJobs.setSearchRows(val));
		tb.addGridFilters(() -> getFilters(), () -> gridJobs.getFilter(), filter -> gridJobs.setFilter(filter));
		tb.separator();
		tb.buttonNew(() -> newDeployment());
		tb.buttonEdit(() -> editDeployment());
		tb.buttonClone(() -> cloneDeployment());
		tb.buttonDelete(() -> deleteDeployments());
		tb.separator();
		// The actions menu is filled only when exactly one row is selected, and then it reuses the
		// same addActions logic as the context menu.
		tb.addMenuActions(mgr -> {
			if(gridJobs.getSelections().size() == 1) {
				Deployment job = (Deployment) gridJobs.getSelection();
				addActions(mgr, job);
			}
		});
		tb.separator();
		tb.addStatus();
	}

	/**
	 * Builds the predefined filters in this order: one filter per group, a nameless entry, the two
	 * type filters, then source filters and target filters. Each of the last two sets is preceded
	 * by a nameless entry only when it is not empty.
	 */
	private List<DatatableFilter> getFilters() {
		List<DatatableFilter> filters = new ArrayList<>();

		String folder;
		DatatableFilter filter;
		for (String folderCur : getAllFolders()) {
			folder = folderCur;
			filter = new DatatableFilter().setName("Group: " + folder);
			filter.setItems(Dtils.listOf(new DatatableFilterItem("Group", FilterOperator.equals, folder)));
			filters.add(filter);
		}

		filters.add(new DatatableFilter().setName(""));

		filter = new DatatableFilter().setName("Type: Retrieve");
		filter.setItems(Dtils.listOf(new DatatableFilterItem("type", FilterOperator.equals, "retrieve")));
		filters.add(filter);

		filter = new DatatableFilter().setName("Type: Deploy");
		filter.setItems(Dtils.listOf(new DatatableFilterItem("type", FilterOperator.equals, "deploy")));
		filters.add(filter);

		// Blank sources become null and are removed, then duplicates are dropped and the rest
		// sorted, so each distinct source has one filter. Targets below are handled the same way.
		List<String> sources = service.getDeployments().stream()
				.map(job -> nullIfEmpty(job.getSource()))
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.collect(Collectors.toList());

		if(sources.isEmpty() == false)
			filters.add(new DatatableFilter().setName(""));

		for(String source : sources) {
			filter = new DatatableFilter().setName("Source: " + source);
			filter.setItems(Dtils.listOf(new DatatableFilterItem("Source", FilterOperator.equals, source)));
			filters.add(filter);
		}

		List<String> targets = service.getDeployments().stream()
				.map(job -> nullIfEmpty(job.getTarget()))
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.collect(Collectors.toList());

		if(targets.isEmpty() == false)
			filters.add(new DatatableFilter().setName(""));

		for(String target : targets) {
			filter = new DatatableFilter().setName("Target: " + target);
			filter.setItems(Dtils.listOf(new DatatableFilterItem("Target", FilterOperator.equals, target)));
			filters.add(filter);
		}

		return filters;
	}

	/**
	 * The service reloads its content first, so the grids are refilled from fresh data rather than
	 * the previous state.
	 */
	private void refreshWidget() {
		service.refreshContent();
		setInitialInput();
	}

	/**
	 * A new deployment is handed to the service only when the dialog returns OK. The dialog
	 * receives no job and the list of existing groups.
	 */
	private void newDeployment() {
		DeploymentDialog dialog = new DeploymentDialog(getMainShell(), null, getAllFolders(), null);
		if (!isOk(dialog.open()))
			return;

		Deployment deployment = dialog.getJob();
		service.addDeployment(deployment);
	}

	/**
	 * Distinct, sorted, non-null group names of all deployments, used by the deployment dialogs
	 * and by the group filters.
	 */
	private List<String> getAllFolders() {
		return service.getDeployments().stream()
				.map(v -> v.getFolderOrDefault())
				.filter(Objects::nonNull)
				.distinct()
				.sorted().collect(Collectors.toList());
	}

	private String getCurrentFolder() {
		DeploymentBase selection = gridJobs.getSelection();
		if (selection == null)
			return null;

		if (selection instanceof DeploymentFolder)
			return ((DeploymentFolder) selection).getFullFolder();
		else
			return ((Deployment) selection).getGroup();
	}

	/**
	 * Rewrites selectedDeploymentIds from the selected Deployment rows, so folder rows add
	 * nothing, then fills the runs grid with their runs, newest start time first. This must run
	 * after every jobs reload, because the run-event check depends on these ids.
	 */
	private void handleJobSelection() {
		selectedDeploymentIds = Dtils.mapValues(getSelectedJobs(), DeploymentBase::getId);
		gridRuns.setInput(service.getRunsByDeploymentIds(selectedDeploymentIds)
				.stream()
				.sorted(TypeUtils.compareReverse(v -> v.getStartTime()))
				.collect(Collectors.toList()));
		
	}
}
