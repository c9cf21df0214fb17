/*
 * Shows deployment results in four tabs (overview, components, tests, coverage) for one given
 * DeploymentRun or for a deployment id the user types. With a run, the widget listens for
 * DeploymentRun_Updated events and redraws from the event's run. Without one, refresh fetches
 * details through DeploymentService in the background, and refreshJob calls refresh every ten
 * seconds while the fetched run is unfinished. createTabs builds the tab widgets once and
 * afterwards hands each of them every new run, and dispose cancels the polling job.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentType;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;

public class DeploymentDetailsViewerWidget extends ConnectionColorComposite {

    private Connection conn;
    private RfeToolBar tb;
    private String deploymentId;
    private Refresher refresher = new Refresher();
    private RfeMarginComposite comp;
    private DeploymentRun run;
    private boolean singleRun;

    /**
     * Loops until cancelled: sleeps ten seconds, returns if cancelled, otherwise refreshes through
     * syncExec when tabs exist and the run is unfinished. Cancellation is seen only after the
     * sleep, so it can take up to ten seconds. The job is scheduled only in id-entry mode.
     */
    private Job refreshJob = new Job("Deployment Details Refresh Job") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            while (true) {
                Dtils.sleepMs(10_000);

                if (monitor.isCanceled()) { return Status.OK_STATUS; }

                // tabs is null before the first successful fetch and after an error, so an id that
                // has not loaded is not polled.
                if (tabs != null &&run != null && !run.getStatus().isFinished()) {
                    Utils.syncExec( () -> refresh());
                }
            }
        }
    };

    private RfeTabFolder tabs;
    private DeployResultOverviewWidget overviewWidget;
    private DeployResultComponentsWidget compsWidget;
    private DeployResultTestsWidget testsWidget;
    private DeployResultCoveragesWidget covWidget;
    private Consumer<String> titleCallback;

    public DeploymentDetailsViewerWidget(Composite parent, Connection conn, DeploymentRun run, Consumer<String> titleCallback) {
        super(parent, conn);

        this.titleCallback = titleCallback;

        // With no connection given, the target connection is looked up from the run's deployment,
        // so the run and its deployment must be non-null in that case.
        this.conn = conn != null ? conn : ConnectionService.INSTANCE.getConnectionByName(Url.getSfdcName(run.getDeployment().getTarget()));
        this.run = run;

        this.deploymentId = run == null ? null : run.getSfdcDeploymentId();
        // singleRun fixes the mode for the widget's lifetime, even though run is later replaced by
        // fetches and events.
        this.singleRun = (run != null);

        // createToolbar reads run, so run must be assigned before this call.
        createToolbar();
        comp = new RfeMarginComposite(this);

        if(singleRun) {
            subs.subscribe(Events.DeploymentRun_Updated, e -> handleDataloadRunUpdated((DeploymentRun) e.getData()));
            refresh();
        } else {
            refreshJob.schedule();
            new DisplayText(comp, "Enter Deployment Id from Salesforce Deployment Status page and press enter.");
        }
    }

    /**
     * Accepts only an event run with the same id as the held run; a null held run or null event
     * run is ignored. refresh is run through syncExec.
     */
    private void handleDataloadRunUpdated(DeploymentRun run) {
        if(this.run==null || run ==null) { return; }
        if(this.run.getId().equals(run.getId())) {
            this.run = run;
            Utils.syncExec(()-> refresh());
        }
    }

    @Override
    public void dispose() {
        // Cancels the polling job before the widget goes away.
        refreshJob.cancel();
        super.dispose();
    }


    private void createToolbar() {
        tb = new RfeToolBar(this);
        tb.buttonRefresh(() -> refresh());

        // The id search field and View button exist only when no run was given; both pass the
        // search text to setDeploymentId.
        if(run==null) {
            tb.separator();
            tb.addSearch("id", "Enter Deployment Id", "Enter deployment Id", 200, null, val -> setDeploymentId(tb.getSearchQuery("id")));
            tb.button("icons2/Execute.png;icons2/Execute_dark.png", "View", "View details of specified Deployment Id", () -> setDeploymentId(tb.getSearchQuery("id")));
        }

        tb.separator();
        tb.addMenuActions(mgr -> {
            // Cancel is offered only for a run that has a Salesforce id and is not finished.
            if(run!=null && run.getSfdcDeploymentId()!=null && !run.getStatus().isFinished()) {
                mgr.add("Cancel Deployment", () -> cancelDeployment());
                mgr.separator();
            }
            mgr.addMenu("Open Salesforce UI", null, sfdcMgr -> {
                if(run!=null) {
                    sfdcMgr.add("Deployment Page", () -> conn.openSfdcUIDeploymentPage(run.getSfdcDeploymentId()));
                }
                sfdcMgr.add("Deployments Page", () -> conn.openSfdcUIDeploymentsPage());
            });
            mgr.add("View Deploy Result Json", () -> openRunConfigFile());
        });

        tb.separator();
        tb.addStatus();
    }

    /**
     * Asks for confirmation, then cancels in a background job: through DeploymentService when
     * there is no connection, otherwise through the connection's metadata handler followed by a
     * refresh.
     */
    private void cancelDeployment() {
        if (!Utils.openQuestion("Cancel Deployment?", "Are you sure you want to cancel the Deployment?")) {
            return;
        }

        Utils.runInJob("Cancelling Deployment...", false, monitor -> {
            if(conn==null) {
                DeploymentService.instance.cancelRun(run,monitor );
            } else {
                conn.getMetadataHandler().cancelDeployment(run.getSfdcDeploymentId());
                Utils.syncExec(()-> refresh());
            }
        });
    }

    /**
     * Does nothing before a run exists. A given run opens its stored run config file; a fetched
     * run is written as JSON to a temporary file named after its Salesforce id, and that file is
     * opened.
     */
    private void openRunConfigFile() {
        if(run==null) { return; }

        if(singleRun) {
            Utils.openFileInternally(DeploymentService.instance.getRunConfigFile(this.run).getAbsolutePath());
        } else {
            Utils.openFileInternally(JsonMapper.INSTANCE.writeFile(
                    Dtils.createTempFile("deployment-run-"+ run.getSfdcDeploymentId(), ".json"), this.run).getAbsolutePath());
        }
    }

    /**
     * Uses only the first id Utils.extractIds finds, so text holding several ids shows the first;
     * blank text and text without an id just set a toolbar status.
     */
    private void setDeploymentId(String text) {
        if (Dtils.isBlank(text)) {
            tb.setStatusError("Please specify a valid Deployment Id Url");
            return;
        }

        List<String> ids = Utils.extractIds(text);
        if (ids.isEmpty()) {
            tb.setStatus("Please specify a valid Deployment Id or Url");
            return;
        }

        this.deploymentId = ids.get(0);
        refresh();
    }

    private void refresh() {
        if(titleCallback!=null) {
            if(singleRun) {
                // A run without a Deployment is titled by its Salesforce id alone, as the editor input names it.
                titleCallback.accept(this.run.getDeployment() == null ? "Deployment Details - " + Dtils.emptyIfNull(this.run.getSfdcDeploymentId())
                        : "Deployment Details - " + this.run.getDeployment().getName() + " (" + Dtils.emptyIfNull(this.run.getSfdcDeploymentId()) + ")");
            } else {
                titleCallback.accept("Deployment Details - " + deploymentId);
            }
        }

        // A given run is drawn directly; otherwise the details for deploymentId are fetched in the
        // background.
        if(singleRun) {
            createTabs(run);
        } else {
            refresher.runInExecutingWidget(this, "Fetching Deployment Details...", monitor -> {
                try {
                    this.run = DeploymentService.instance.getDeploymentDetails(this.conn, this.deploymentId, monitor);
                    // The fetched run gets a new Deployment of type deploy, so code reading
                    // run.getDeployment() sees a non-null value.
                    this.run.setDeployment(new Deployment().setType(DeploymentType.deploy));

                    // Tabs are built on the UI thread once the fetch has completed.
                    Utils.syncExec(()-> createTabs(run));
                } catch (Exception e) {
                    Utils.syncExec(() -> {
                        Utils.disposeChildren(comp);
                        // Clearing tabs makes the next successful fetch rebuild the tab folder and
                        // keeps refreshJob from polling.
                        tabs = null;

                        String msg = "Error fetching deployment details. " + e.getMessage();
                        // Known error codes in the message get a hint appended: a cross-reference
                        // error points to an id from another connection, an invalid id error to a
                        // Change Set.
                        if (msg.contains(("INVALID_CROSS_REFERENCE_KEY"))) {
                            msg += ". Check to make sure you have entered Deployment Id which belongs to [" + this.conn.getName() + "] connection.";
                        }

                        if (msg.contains("INVALID_ID_FIELD")) {
                            msg += ". If deployment is a Change Set the details cannot be viewed here. This only supports Deployments initiated by Metadata API.";
                        }

                        new ErrorText(comp, msg);
                    });
                }
            });
        }
    }

    private void createTabs(DeploymentRun run) {
        // Builds the folder and its four widgets when there is none yet; later calls pass the new
        // run to the existing widgets instead, which keeps the tab the user selected.
        if (this.tabs == null || covWidget == null) {
            Utils.disposeChildren(comp);

            tabs = new RfeTabFolder(comp);

            tabs.addTab("Overview", "det_pane_under.gif", overviewWidget = new DeployResultOverviewWidget(tabs, run));
            tabs.addTab("Components", "icons2/getterInXml.png;icons2/getterInXml_dark.png", compsWidget =  new DeployResultComponentsWidget(tabs, run));
            tabs.addTab("Tests", "icons2/as.png", testsWidget =  new DeployResultTestsWidget(tabs, run));
            tabs.addTab("Coverage", "det_pane_under.gif", covWidget =  new DeployResultCoveragesWidget(tabs, run));

            // Overview is selected only when the folder is first built.
            tabs.setSelection("Overview");
        } else {
            overviewWidget.setDeploymentRun(run);
            compsWidget.setDeploymentRun(run);
            testsWidget.setDeploymentRun(run);
            covWidget.setDeploymentRun(run);
        }

        // Lays out again so newly built or updated content is shown.
        comp.layout();
    }
}
