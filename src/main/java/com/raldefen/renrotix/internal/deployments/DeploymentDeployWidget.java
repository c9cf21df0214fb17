/*
 * Edits the source, git branch, target, component lists and deploy options of one Deployment.
 * setDeployment must run before anything else touches the job. It loads the three component lists
 * and the options into fields, pushes source, target and branch into the combos, and labels the
 * buttons with counts. The buttons open dialogs that replace those fields, and nothing reaches the
 * job until the owner calls syncUIToModel, normally after validate has passed. A frozen job locks
 * the connections and branch and keeps its upsert components, source, target and branch, while its
 * delete lists and options can still change.
 */
package com.raldefen.renrotix.internal.deployments;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.nullIfEmpty;
import static com.raldefen.renrotix.internal.deployments.MetadataComponentsMode.post_delete;
import static com.raldefen.renrotix.internal.deployments.MetadataComponentsMode.pre_delete;
import static com.raldefen.renrotix.internal.deployments.MetadataComponentsMode.upsert;
import static com.raldefen.renrotix.internal.utils.Utils.getMainShell;
import static com.raldefen.renrotix.internal.utils.Utils.isOk;
import static com.raldefen.renrotix.internal.utils.Utils.runInProgressDialog;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeGroup;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.ComboSfdcConnections;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.GitService;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DeploymentDeployWidget extends RfeFillingComposite {

    private ComboSfdcConnections cboConnsSource;
    private ComboConns cboConnsTarget;
    private Consumer<Message> messageConsumer;
    /**
     * Set only by setDeployment; manageResources and both sync methods dereference it, so they
     * must not run before it is set.
     */
    private Deployment job;
    private Button btnPreDeleteResources;
    private Button btnUpsertResources;
    /**
     * Per-mode component lists held by the widget; each is replaced wholesale by a dialog result
     * and reaches the job only in syncUIToModel.
     */
    private List<MetadataResource> upsertResources;
    private List<MetadataResource> preDeleteResources;
    private List<MetadataResource> postDeleteResources;
    /**
     * Filled in setDeployment, with a new DeployOptions when the job has none, and replaced only
     * when the options dialog returns OK.
     */
    private DeployOptions deployOptions;
    private Button btnPostDeleteResources;
    private Group groupComponents;
    private Button btnEditOptions;
    /**
     * Enabled only for a file-based source whose directory is a valid git repository; its text
     * names the branch to check out before components are chosen.
     */
    private ComboGitBranch cboBranch;

    public DeploymentDeployWidget(Composite parent, Consumer<Message> messageConsumer) {
        super(parent);
        this.messageConsumer = messageConsumer;

        setLayout(new GridLayout(2, false));

        Group grpConns = new RfeGroup(this, SWT.NONE);
        grpConns.setText("Source/Target");
        // Four columns: Source label, source combo, Branch label and branch combo on the first
        // row; the target combo spans three columns so the second row lines up with the first.
        grpConns.setLayout(new GridLayout(4, false));
        grpConns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label lblSource = new Label(grpConns, SWT.NONE);
        lblSource.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSource.setText("Source");

        cboConnsSource = new ComboSfdcConnections(grpConns);
        cboConnsSource.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // Every source change re-evaluates whether the branch combo applies.
        cboConnsSource.setConnectionChangeListener(conn -> handleSourceConnectionChange());

        Label lblBranch = new Label(grpConns, SWT.NONE);
        lblBranch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        lblBranch.setText("Branch");

        cboBranch = new ComboGitBranch(grpConns);
        GridData gdBranch = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gdBranch.widthHint = 150;
        cboBranch.setLayoutData(gdBranch);

        Label lblTarget = new Label(grpConns, SWT.NONE);
        lblTarget.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblTarget.setText("Target");

        cboConnsTarget = new ComboConns(grpConns);
        cboConnsTarget.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

        groupComponents = new Group(this, SWT.NONE);
        groupComponents.setText("Components");
        groupComponents.setLayout(new GridLayout(3, false));
        groupComponents.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        btnUpsertResources = new Button(groupComponents, SWT.NONE);
        btnUpsertResources.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnUpsertResources.setText("Deploy Components");
        // Each button opens the component dialog in its own mode; updateStatus later appends the
        // selected count to the button text.
        btnUpsertResources.addSelectionListener(Utils.newSelectionAdapter(e -> manageResources(upsert)));

        btnPreDeleteResources = new Button(groupComponents, SWT.NONE);
        btnPreDeleteResources.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnPreDeleteResources.setText("Pre Delete Components");
        btnPreDeleteResources.addSelectionListener(Utils.newSelectionAdapter(e -> manageResources(pre_delete)));

        btnPostDeleteResources = new Button(groupComponents, SWT.NONE);
        btnPostDeleteResources.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnPostDeleteResources.setText("Post Delete Components");
        btnPostDeleteResources.addSelectionListener(Utils.newSelectionAdapter(e -> manageResources(post_delete)));

        Group grpOptions = new Group(this, SWT.NONE);
        grpOptions.setText("Options");
        grpOptions.setLayout(new GridLayout(1, false));
        grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        btnEditOptions = new Button(grpOptions, SWT.NONE);
        btnEditOptions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnEditOptions.setText("Edit Options/Specify Tests");
        btnEditOptions.addSelectionListener(Utils.newSelectionAdapter(e -> editOptions()));

        // Sets the branch combo state for whatever source the combo starts with; syncModelToUI
        // runs the same check again once a job is bound.
        handleSourceConnectionChange();
    }

    /**
     * Enables the branch combo only for a file-based source whose directory is a valid git
     * repository, then points the combo at that directory; any other source, or none, disables it.
     * The branch text itself is not touched here.
     */
    private void handleSourceConnectionChange() {
        if (cboConnsSource.getConnection() instanceof SfdcFileConn) {
            SfdcFileConn conn = (SfdcFileConn) cboConnsSource.getConnection();
            cboBranch.setEnabled(GitService.instance.isValidRepository(conn.getDir().getAbsolutePath()));
            if (cboBranch.isEnabled()) {
                cboBranch.setGitUrl(((SfdcFileConn) cboConnsSource.getConnection()).getDir().getAbsolutePath());
            }
        } else {
            cboBranch.setEnabled(false);
        }
    }

    /**
     * Needs a target connection because the options dialog is built for it. Cancelling the dialog
     * keeps the previous options.
     */
    private void editOptions() {
        if (cboConnsTarget.getConnection() == null) {
            messageConsumer.accept(Message.error("Please select Target Connection and try again."));
            return;
        }

        DeploymentDeployOptionsDialog dialog = new DeploymentDeployOptionsDialog(getMainShell(),
                cboConnsTarget.getConnection(), deployOptions);
        if (isOk(dialog.open())) {
            deployOptions = dialog.getOptions();
        }
    }

    /**
     * Opens the component dialog for one mode and stores its result in the matching list. Steps
     * run in this order: resolve the source (getSourceConnection has already reported a missing
     * one), require a target, ensure Metadata API access on both, switch the git branch if needed,
     * then open the dialog with the mode's current list.
     */
    private void manageResources(MetadataComponentsMode mode) {
        SfdcConn connSource = getSourceConnection();
        if (connSource == null) { return; }

        Connection connTarget = cboConnsTarget.getConnection();
        // connSource is non-null past the return above, so this branch runs exactly when a target
        // connection is selected; without one the else branch reports an error in every mode,
        // upsert included.
        if(connSource==null && !mode.isDelete() || connTarget != null) {
            if (connSource != null && connSource instanceof Connection) { ((Connection) connSource).ensureMetadataApiAccess(); }

            String branchName = cboBranch.getText();
            // Branch switching applies only to a file-based source with a non-blank branch text.
            if(connSource instanceof SfdcFileConn && isNotBlank(branchName)) {
                SfdcFileConn conn =  (SfdcFileConn) connSource;
                String gitUrl = conn.getDir().getAbsolutePath();
                // Checks out only for a valid repository whose current branch differs: current
                // main with branch feature runs one checkout, feature with feature runs none. It
                // finishes under a progress dialog before the component dialog opens.
                if (GitService.instance.isValidRepository(gitUrl) && !(GitService.instance.getCurrentBranch(gitUrl)).equals(branchName)) {
                    runInProgressDialog("Checking out git branch "+branchName, IProgressMonitor.UNKNOWN, monitor -> {
                        GitService.instance.checkout(gitUrl, branchName);
                    });
                }
            }

            if(connTarget!=null) {
                connTarget.ensureMetadataApiAccess();
            }

            // Any mode other than upsert and pre_delete uses the post-delete list.
            List<MetadataResource> res = null;
            if (mode == upsert) {
                res = upsertResources;
            } else if (mode == pre_delete) {
                res = preDeleteResources;
            } else {
                res = postDeleteResources;
            }

            MetadataComponentsDialog dialog = new MetadataComponentsDialog(getMainShell(), connSource, connTarget, res, mode);
            // Cancelling leaves all three lists and the button counts unchanged.
            if (!isOk(dialog.open())) {
                return;
            }
            List<MetadataResource> sels = dialog.getSkinnyResources();

            if (mode == upsert) {
                // On a frozen job the upsert selection is discarded and the upsert list stays as
                // loaded; both delete lists are replaced regardless.
                if (!job.isFrozen()) {
                    this.upsertResources = sels;
                }
            } else if (mode == pre_delete) {
                this.preDeleteResources = sels;
            } else if (mode == post_delete) {
                this.postDeleteResources = sels;
            }

            updateStatus();
        } else {
            this.messageConsumer.accept(Message.error("Please select Target connection and try again"));
            return;
        }
    }

    /**
     * Reports an error and returns null when no source is selected; otherwise returns the combo's
     * connected connection.
     */
    private SfdcConn getSourceConnection() {
        if (cboConnsSource.getConnection() == null) {
            this.messageConsumer.accept(Message.error("Please select valid Source connection and try again"));
            return null;
        }

        return cboConnsSource.getConnectedConnection();
    }

    /**
     * Checks the source before the target and reports only the first one missing, so a form with
     * neither shows just the source message. Component lists and options are not checked.
     */
    public boolean validate(Consumer<Message> msgConsumer) {
        if (cboConnsSource.getConnection() == null) {
            msgConsumer.accept(Message.error("Please select Source connection"));
            return false;
        }

        if (cboConnsTarget.getConnection() == null) {
            msgConsumer.accept(Message.error("Please select Target connection"));
            return false;
        }

        return true;
    }

    /**
     * Shows each list's size on its button, e.g. four selected upsert components give Deploy
     * Components (4). The group is laid out again because the longer labels change the buttons'
     * preferred widths.
     */
    private void updateStatus() {
        btnUpsertResources.setText("Deploy Components (" + upsertResources.size() + ")");
        btnPreDeleteResources.setText("Pre Delete Components (" + preDeleteResources.size() + ")");
        btnPostDeleteResources.setText("Post Delete Components (" + postDeleteResources.size() + ")");

        groupComponents.layout();
    }

    /**
     * Selects source and target in the combos by the data source name taken from each stored URL;
     * a blank value clears that combo.
     */
    private void syncModelToUI() {
        if (isBlank(job.getSource())) {
            cboConnsSource.setConnection((SfdcConn) null);
        } else {
            cboConnsSource.setConnection(Url.getDsName(job.getSource()));
        }

        if (isBlank(job.getTarget())) {
            cboConnsTarget.setConnection((Connection) null);
        } else {
            cboConnsTarget.setConnection(Url.getDsName(job.getTarget()));
        }

        // Gives the job a DeployOptions object when it has none.
        job.setDeployOptions(firstNotNull(job.getDeployOptions(), new DeployOptions()));
        handleSourceConnectionChange();
        // Must follow handleSourceConnectionChange, which would otherwise re-enable the branch
        // combo for a frozen job with a git source.
        if (job.isFrozen()) {
            cboBranch.setEnabled(false);
        }

        // The stored branch is restored only for file-based sources; a null branch shows as empty
        // text.
        if(cboConnsSource.getConnection()  instanceof  SfdcFileConn) {
            cboBranch.setText(emptyIfNull(job.getSourceBranch()));
        }
    }

    /**
     * Writes widget state back into the job. On a frozen job, upsert components, source, target
     * and branch stay as they were. The target connection is dereferenced, so one must be
     * selected, which validate reports on. An empty branch text is stored as null.
     */
    public void syncUIToModel() {
        if (!job.isFrozen()) {
            job.setUpsertComponents(this.upsertResources);
            job.setSource(cboConnsSource.getConnectionUrl());
            job.setTarget(Url.getSfdcUrl(cboConnsTarget.getConnection().getName()));
            job.setSourceBranch(nullIfEmpty(cboBranch.getText()));
        }

        job.setPreDeleteComponents(this.preDeleteResources);
        job.setPostDeleteComponents(this.postDeleteResources);
        job.setDeployOptions(this.deployOptions);
    }

    /**
     * Binds the widget to a job. Frozen state disables the combos first; syncModelToUI then
     * disables the branch combo again after its own source check.
     */
    public void setDeployment(Deployment job) {
        this.job = job;

        if (job.isFrozen()) {
            btnUpsertResources.setBackground(UIResources.getColorNull3());

            cboConnsSource.setEnabled(false);
            cboConnsTarget.setEnabled(false);
            cboBranch.setEnabled(false);
        }

        this.upsertResources = listOf(job.getUpsertComponents());
        this.preDeleteResources = listOf(job.getPreDeleteComponents());
        this.postDeleteResources = listOf(job.getPostDeleteComponents());
        // A job without options starts from a new DeployOptions; otherwise the widget holds
        // JsonMapper's deepClone of the job's options, written back only by syncUIToModel.
        this.deployOptions = job.getDeployOptions() == null ? new DeployOptions() : JsonMapper.INSTANCE.deepClone(job.getDeployOptions());

        // Combos are filled first, then updateStatus labels the buttons from the lists loaded just
        // above.
        syncModelToUI();
        updateStatus();

    }
}
