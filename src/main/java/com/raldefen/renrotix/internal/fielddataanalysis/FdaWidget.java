/*
 * Screen for managing field data analysis jobs: a toolbar above a vertical sash, with the jobs
 * grid on top and the selected job's runs below. Job actions from the toolbar, context menu and
 * open gesture go through FdaService, which persists them, and most then reload the grid from the
 * service's cached list. Selecting a job loads its runs from disk into the lower grid. Run update
 * events refresh rows on the UI thread through Utils.syncExec. When the license does not enable
 * the feature, only an error text is built.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FdaWidget extends RfeMarginComposite {

    private FdaService service = FdaService.INSTANCE;

    private DatatableGrid<FdaJob> gridJobs;

    /**
     * A plain Datatable rather than a DatatableGrid; it holds only the runs of selectedJob.
     */
    private Datatable<FdaRun> gridRuns;

    private RfeToolBar tb;

    /**
     * The list returned by the service, fetched again by setJobsInput after each change.
     */
    private List<FdaJob> jobs;

    /**
     * The first job of the current selection, or null when nothing is selected; set only by
     * handleJobSelection.
     */
    private FdaJob selectedJob;

    public FdaWidget(Composite parent) {
        super(parent, SWT.NONE);

        // Returning here skips the toolbar, the grids and the event subscriptions, so tb, gridJobs
        // and gridRuns stay null and the run handlers are never registered.
        if (!LicenseLimits.instance.isFieldAnalysisEnabled()) {
            new ErrorText(this, "Field Data Analysis feature is available in Enterprise edition");
            return;
        }

        // The toolbar is built before the grids. Its search lambda reads gridJobs only when
        // invoked, and by then createControls has set it.
        createToolBar(this);
        createControls();

        // Both handlers cast the event data to the updated FdaRun and ignore events with no data.
        subs.subscribe(Events.FieldAnalysisRun_Updated, this::handleRunUpdate);
        subs.subscribe(Events.FieldAnalysisRun_UpdatedFinal, this::handleRunUpdateFinal);
    }

    private void createToolBar(Composite parent) {
        tb = new RfeToolBar(parent);
        tb.addSearch(val -> gridJobs.setSearchRows(val));
        tb.separator();
        tb.buttonNew(() -> newJob());
        tb.buttonEdit(() -> editJob());
        tb.buttonClone(() -> cloneJob());
        tb.buttonDelete(() -> deleteJobs());
        tb.separator();
        tb.buttonExecute("Analyze", "Run analysis of selected Job", () -> analyzeJob());
        tb.separator();
        tb.addStatus();
    }

    private void cloneJob() {
        if (!gridJobs.isSelected()) {
            tb.setStatusError("Please select a Job and try again.");
            return;
        }

        if (gridJobs.getSelections().size() > 1) {
            tb.setStatusError("Please select one Job and try again.");
            return;
        }

        // The deep clone is added as a new job and written to disk, then the grid input is reset
        // from the service.
        service.addJob(gridJobs.getSelection().deepClone());
        setJobsInput();
    }

    private void deleteJobs() {
        if (!gridJobs.isSelected()) {
            tb.setStatusError("Please select one or more Jobs and try again.");
            return;
        }

        // Nothing is deleted unless the user confirms; the count in the question comes from the
        // current selection.
        if (!Utils.openQuestion("Delete Jobs?",
                "Are you sure you want to delete selected " + gridJobs.getSelections().size() + " Field Data Analysis Jobs?"))
            return;

        service.deleteJobs(gridJobs.getSelections());
        setJobsInput();
    }

    private void editJob() {
        if (!gridJobs.isSelected()) {
            tb.setStatusError("Please select a Job and try again.");
            return;
        }

        if (gridJobs.getSelections().size() > 1) {
            tb.setStatusError("Please select one Job and try again.");
            return;
        }

        // The dialog gets the selected job. The job that getJob returns after OK is refreshed in
        // its row and saved, without reloading the list.
        FdaJobDialog dialog = new FdaJobDialog(Utils.getMainShell(), gridJobs.getSelection());

        if (!Utils.isOk(dialog.open()))
            return;

        FdaJob job = dialog.getJob();
        gridJobs.refresh(job);
        service.saveJob(job);
    }

    private void newJob() {
        // Passes null instead of a selected job. After OK, the job from getJob goes through
        // addJob, which appends it to the cached list and writes it.
        FdaJobDialog dialog = new FdaJobDialog(Utils.getMainShell(), null);

        if (!Utils.isOk(dialog.open()))
            return;

        service.addJob(dialog.getJob());
        setJobsInput();
    }

    public void createControls() {
        SashForm sashMain = new RfeSash(this, SWT.VERTICAL);
        sashMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        createJobsGrid(sashMain);
        createRunsGrid(sashMain);

        // Jobs get 60 and runs get 40 of the height; the array needs one weight for each of the
        // two children created above.
        sashMain.setWeights(new int[] { 60, 40 });

        // Loading jobs last means both grids exist before any selection is applied.
        setJobsInput();
    }

    private void handleRunUpdate(Event event) {
        FdaRun run = (FdaRun) event.getData();
        if (run == null)
            return;

        // Grid updates run on the UI thread through syncExec. The selected job row is refreshed
        // along with the run row.
        Utils.syncExec(() -> {
            gridRuns.refresh(run);
            gridJobs.refresh(gridJobs.getSelection());
        });
    }

    private void handleRunUpdateFinal(Event event) {
        FdaRun run = (FdaRun) event.getData();
        if (run == null)
            return;

        Utils.syncExec(() -> {
            gridRuns.refresh(run);
            gridJobs.refresh(gridJobs.getSelection());
            // The updated run is selected again only when it is the run already selected, so a
            // different selection the user made is left alone.
            if (run.equals(gridRuns.getSelection()))
                gridRuns.setSelection(run);
        });
    }

    private void handleJobSelection(List<FdaJob> sels) {
        // A null or empty selection clears the runs grid and forgets the selected job.
        if (sels == null || sels.isEmpty()) {
            gridRuns.setInput(null);
            gridRuns.clearSelection();
            selectedJob = null;
            return;
        }

        // With several jobs selected, only the first one's runs are shown. They are read from disk
        // again on each selection, and the first listed run is selected, or none when the list is
        // empty.
        selectedJob = sels.get(0);
        List<FdaRun> runs = service.getRuns(selectedJob.getId());
        gridRuns.setInput(runs);
        gridRuns.setSelection(Dtils.firstOrNull(runs));
    }

    private void setJobsInput() {
        jobs = service.getJobs();
        gridJobs.setInput(jobs);
        // An existing selection is kept. Only when none is left is the first job selected, or
        // nothing when the list is empty.
        if (gridJobs.getSelection() == null)
            gridJobs.setSelection(Dtils.firstOrNull(jobs));
    }

    private void createJobsGrid(SashForm parent) {
        Composite comp = new RfeMarginComposite(parent, SWT.NONE);

        Label lblJobs = new Label(comp, SWT.NONE);
        lblJobs.setText("Jobs");
        lblJobs.setBackground(UIResources.getColorWidgetBg());

        DatatableOptions<FdaJob> options = new DatatableOptions<>();
        options.setShowFilter(false);
        options.setTableId(getClass().getCanonicalName() + ".jobs");
        options.setMenuHandler(this::addProfileMenuItems);
        options.setSelectionHandler(this::handleJobSelection);
        options.setOpenHandler(items -> editJob());
        options.setStatusConsumer(msg -> tb.setStatus(msg));
        options.setRecordsPlural("Jobs");

        options.addColumn("Connection", DatatableColType.text, 150,
                r -> ConnectionService.INSTANCE.getConnectionNameById(r.getConnId()));
        options.addColumn("Name", DatatableColType.text, 150, r -> r.getName());
        // An empty object list gives a blank cell; otherwise the cell shows the count and then the
        // list's string form, e.g. 2 Objects [A, B].
        options.addColumn("Sobjects", DatatableColType.text, 200, r -> r.getSobjects().size() <= 0 ? null
                : r.getSobjects().size() + " Objects " + r.getSobjects());
        // A blank fields setting is displayed as All.
        options.addColumn("Fields", DatatableColType.text, 200, r -> Dtils.isBlank(r.getFields()) ? "All" : r.getFields());
        options.addColumn("Deep Analyze (Picklists)", DatatableColType.boolean_, 200, r -> r.isDeepAnalyzePicklists());
        options.addColumn("Deep Analyze (Fields)", DatatableColType.text, 200, r -> r.getDeepAnalyzeFields());
        options.addColumn("Soql Suffix", DatatableColType.text, 500, r -> r.getSoqlSuffix());

        gridJobs = new DatatableGrid<>(comp, options);
        gridJobs.setLayoutData(Utils.newGridDataFilling());
    }

    private void createRunsGrid(SashForm parent) {
        Composite comp = new RfeMarginComposite(parent, SWT.NONE);

        Label lblRuns = new Label(comp, SWT.NONE);
        lblRuns.setText("Runs");
        lblRuns.setBackground(UIResources.getColorWidgetBg());

        DatatableOptions<FdaRun> options = new DatatableOptions<>();
        options.setShowFilter(false);
        options.setTableId(getClass().getCanonicalName() + ".runs");
        options.setMenuHandler(this::addRunMenuItems);
        options.setOpenHandler(val -> openResult());

        options.addColumn("Start At", DatatableColType.datetime, 200, r -> r.getStartedAt());
        DatatableCol<FdaRun> colStatus = options.addColumn("Status", DatatableColType.text, 100,
                r -> r.getStatus().getUILabel());
        colStatus.setImageProvider(t -> ImageProvider.getImage(t.getStatus()));
        // Progress is analysed records against total size, computed by Utils.calculatePercentage.
        options.addColumn("Progress", DatatableColType.percent, 150,
                r -> Utils.calculatePercentage(r.getRecordsAnalyzed(), r.getTotalSize()));
        options.addColumn("Total", DatatableColType.number, 150, r -> r.getTotalSize());
        options.addColumn("Analyzed", DatatableColType.number, 150, r -> r.getRecordsAnalyzed());
        options.addColumn("End At", DatatableColType.datetime, 200, r -> r.getCompletedAt());
        options.addColumn("Messages", DatatableColType.text, 500, r -> r.getMessages());

        gridRuns = new Datatable<>(comp, options);
        gridRuns.setLayoutData(Utils.newGridDataFilling());
    }

    private void openResult() {
        // The open gesture acts only when exactly one run is selected.
        if (!gridRuns.isSingleSelection()) {
            tb.setStatusError("Please select single Run and try again");
            return;
        }
        openResult(gridRuns.getSelection());
    }

    private void addProfileMenuItems(RfeMenuManager m) {
        m.add(Utils.newAction("New", () -> newJob()));
        m.add(Utils.newAction("Edit", () -> editJob()));
        m.add(Utils.newAction("Delete", () -> deleteJobs()));
        m.add(new Separator());
        m.add(Utils.newAction("Analyze", () -> analyzeJob()));
    }

    private void analyzeJob() {
        // Exactly one job must be selected. startAnalysis saves and schedules the new run before
        // returning it.
        if (gridJobs.getSelections().size() != 1) {
            tb.setStatusError("Please select single Job and try again");
            return;
        }

        FdaRun run = service.startAnalysis(gridJobs.getSelection());
        gridJobs.setSelection(gridJobs.getSelection());
        gridRuns.setSelection(run);
    }

    private void addRunMenuItems(RfeMenuManager m) {
        // View Results and Cancel are offered only for a single selected run; Delete is always
        // added and checks the selection itself.
        if (gridRuns.isSingleSelection()) {
            m.add("View Results", () -> openResult(gridRuns.getSelection()));
        }
        m.add(Utils.newAction("Delete", () -> deleteRuns()));
        m.separator();
        if (gridRuns.isSingleSelection()) {
            FdaRun run = gridRuns.getSelections().get(0);
            // Cancel appears only while the run's status is analyzing.
            if (run.getStatus() == FdaStatus.analyzing)
                m.add("Cancel", () -> cancelRun(run));
        }
    }

    private void openResult(FdaRun run) {
        // A run with zero analysed records stops here with a status message instead of opening the
        // results editor.
        if (run.getRecordsAnalyzed() == 0) {
            tb.setStatusError("Selected Run analyzed 0 Records hence results are not available");
            return;
        }
        ActionsManager.instance.openWidget(new FdaResultsEditorInput(run));
    }

    private void cancelRun(FdaRun run) {
        // After confirmation, only the run's own cancelRun is called; this method refreshes
        // neither grid.
        if (!Utils.openQuestion("Cancel Run?", "Are you sure you want to cancel the selected Run?"))
            return;

        run.cancelRun();

    }

    private void deleteRuns() {
        // Returns silently when nothing is selected, unlike the job actions, which report an
        // error.
        if (!gridRuns.isSelected())
            return;

        if (!Utils.openQuestion("Delete Analysis Results",
                "Are you sure you want to delete selected " + gridRuns.getSelections().size() + " Field Data Analysis Results?"))
            return;

        service.deleteRuns(gridRuns.getSelections());
        // Runs are read from disk again for the current job selection, so the deleted runs drop
        // out of the grid.
        handleJobSelection(gridJobs.getSelections()); // reload table

    }
    
    
}
