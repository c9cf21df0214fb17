package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DeploymentRetrieveWidget extends RfeFillingComposite {

	private ComboConns cboConnsSource;
	/**
	 * Receives errors from button actions; validate reports through the consumer it is given.
	 */
	private Consumer<Message> messageConsumer;
	private Deployment job;
	private Button btnUpsertResources;
	/**
	 * Working selection, written to the job only in syncUIToModel.
	 */
	private List<MetadataResource> retrieveResources;

	private PathPicker pathTarget;
	/**
	 * Local copy edited by the options dialog; it reaches the job only in syncUIToModel.
	 */
	private RetrieveOptions retrieveOptions;

	public DeploymentRetrieveWidget(Composite parent, Consumer<Message> messageConsumer) {
		super(parent);
		this.messageConsumer = messageConsumer;

		setLayout(new GridLayout(2, false));

		Group grpConns = new Group(this, SWT.NONE);
		grpConns.setText("Source/Target");
		grpConns.setLayout(new GridLayout(2, false));
		grpConns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label lblSource = new Label(grpConns, SWT.NONE);
		lblSource.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSource.setText("Source");

		cboConnsSource = new ComboConns(grpConns);

		Label lblTarget = new Label(grpConns, SWT.NONE);
		lblTarget.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTarget.setText("Target");

		pathTarget = new PathPicker(grpConns,
				new PathPickerOptions().setMode(PathMode.save).setType(PathType.folder));
		pathTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Group grpComps = new Group(this, SWT.NONE);
		grpComps.setText("Components");
		grpComps.setLayout(new GridLayout(3, false));
		grpComps.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		btnUpsertResources = new Button(grpComps, SWT.NONE);
		btnUpsertResources.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnUpsertResources.setText("Select Components");
		// Opens the component chooser in retrieve mode.
		btnUpsertResources.addSelectionListener(
				Utils.newSelectionAdapter(e -> manageResources(MetadataComponentsMode.retrieve)));

		Group grpOptions = new Group(this, SWT.NONE);
		grpOptions.setText("Options");
		grpOptions.setLayout(new GridLayout(1, false));
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button btnEditOptions = new Button(grpOptions, SWT.NONE);
		btnEditOptions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnEditOptions.setText("Edit Options");
		btnEditOptions.addSelectionListener(Utils.newSelectionAdapter(e -> editOptions()));
	}

	private void editOptions() {
		// The options dialog writes its check boxes straight into this retrieveOptions instance
		// when its OK is pressed.
		DeploymentRetrieveOptionsDialog dialog = new DeploymentRetrieveOptionsDialog(Utils.getMainShell(),
				this.retrieveOptions);

		if (!Utils.isOk(dialog.open()))
			this.retrieveOptions = dialog.getOptions();
	}

	private void manageResources(MetadataComponentsMode mode) {
		Connection connSource = this.cboConnsSource.getConnection();
		// Components are listed from the source org, so no chooser opens without a connection.
		if (connSource == null) {
			messageConsumer.accept(Message.error("Please select Source connection and try again"));
			return;
		}

		MetadataComponentsDialog dialog = new MetadataComponentsDialog(Utils.getMainShell(), connSource, null,
				this.retrieveResources, mode);
		if (!Utils.isOk(dialog.open()))
			return;

		// Replaces the whole selection; a cancelled chooser keeps the previous list.
		List<MetadataResource> sels = dialog.getSkinnyResources();

		retrieveResources = sels;

		updateStatus();
	}

	public boolean validate(Consumer<Message> msgConsumer) {
		// syncUIToModel reads the connection's name, so this check has to pass first.
		if (cboConnsSource.getConnection() == null) {
			msgConsumer.accept(Message.error("Please select Source connection"));
			cboConnsSource.setFocus();
			return false;
		}

		return true;
	}

	private void updateStatus() {
		// For example, three selected components give "Retrieve Components (3)".
		btnUpsertResources.setText("Retrieve Components (" + retrieveResources.size() + ")");
	}

	private void syncModelToUI() {
		// A blank source clears the combo; otherwise the connection is chosen by the name taken
		// from the stored url.
		if (Dtils.isBlank(job.getSource()))
			cboConnsSource.setConnection((Connection) null);
		else
			cboConnsSource.setConnection(Url.getSfdcName(job.getSource()));

		// A blank target leaves the picker unchanged.
		if (Dtils.isNotBlank(job.getTarget()))
			pathTarget.setPath(Url.getFilePath(job.getTarget()));

		// Guarantees the job has non-null DeployOptions, creating default ones if needed.
		this.job.setDeployOptions(Dtils.firstNotNull(this.job.getDeployOptions(), new DeployOptions()));
	}

	public void syncUIToModel() {
		job.setRetrieveComponents(retrieveResources);
		// For example, a connection named "Prod" is stored as "sfdc:Prod".
		job.setSource("sfdc:" + cboConnsSource.getConnection().getName());
		job.setTarget(Dtils.isBlank(pathTarget.getPath()) ? null : "file://" + pathTarget.getPath());
		job.setRetrieveOptions(retrieveOptions);
	}

	public void setDeployment(Deployment job) {
		this.job = job;
		this.retrieveResources = Dtils.listOf(this.job.getRetrieveComponents());

		// A deep clone, so cancelling the outer dialog leaves the job's own options unchanged.
		this.retrieveOptions = job.getRetrieveOptions() == null ? new RetrieveOptions()
				: JsonMapper.INSTANCE.deepClone(job.getRetrieveOptions());

		// The model is loaded before updateStatus, which reads the retrieveResources list set just
		// above.
		syncModelToUI();

		updateStatus();
	}

	public boolean confirm(DeploymentDialog deploymentDialog) {
		// With no target folder there is nothing to overwrite, so no question is asked.
		if (Dtils.isBlank(pathTarget.getPath()))
			return true;

		File path = new File(pathTarget.getPath());
		// listFiles() is null when the path is not a readable directory
		File[] files = path.listFiles();
		// Asks only when the directory exists and has at least one entry. The wording depends on
		// whether it will be emptied, and a "No" returns false, which stops OK in
		// DeploymentDialog.
		if (path.exists() && files != null && files.length > 0) {
			if (!retrieveOptions.isEmptyTargetDir()) {
				if (!Utils.openQuestion("Directory not Empty",
						"Selected Target directory [" + pathTarget.getPath() + "] is not empty. "
								+ "When Retrieved, the existing files will be overwritten with new files.\n\nAre you sure it's okay to overwrite files?"))
					return false;
			} else {
				if (!Utils.openQuestion("Directory not Empty",
						"Selected Target directory [" + pathTarget.getPath() + "] is not empty. "
								+ "When Retrieved, ALL existing files will be DELETED.\n\nAre you sure it's okay to DELETE ALL existing files?"))
					return false;
			}
		}

		return true;
	}
}
