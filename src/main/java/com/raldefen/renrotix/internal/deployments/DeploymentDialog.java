/*
 * Lets the user add or edit one Deployment in a modal dialog. With no deployment passed, the
 * dialog is in add mode and works on a fresh Deployment. createDialogArea builds the shared fields
 * and fills them from the model. The type combo then swaps the lower panel between a retrieve
 * widget and a deploy widget, and each rebuilt panel is bound to the same Deployment. On OK the
 * steps run in a fixed order (validate, confirm, then copy the UI into the model), and getJob
 * returns the result. Notification settings are the exception: they are written straight into the
 * job.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.NotificationsDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeploymentDialog extends RfeTitleAreaDialog {

	/**
	 * Custom button id routed to editNotifications in buttonPressed; any other id goes to the
	 * standard OK/Cancel handling.
	 */
	private static final int BTN_ID_EDIT_NOTIFICATION = 998;

	private Text txtName;
	private Combo cboType;

	private Combo cboFolder;

	/**
	 * Choices offered in the Group combo.
	 */
	private List<String> folders;

	/**
	 * Group preselected in add mode; in edit mode the job's own group is shown instead.
	 */
	private String defaultFolder;

	/**
	 * Holds the current type panel; its children are disposed and rebuilt on every type change.
	 */
	private RfeFillingComposite comp;

	/**
	 * Set when the deploy panel is built. validate, confirm and syncUIToModel use only the widget
	 * that matches the current type, because the other one is null or was disposed with comp's
	 * children.
	 */
	private DeploymentDeployWidget deployWidget;

	private Deployment job;

	private DialogMode mode;

	private DeploymentRetrieveWidget retrieveWidget;

	private LongText txtNotes;

	private Composite container;

	public DeploymentDialog(Shell parentShell, Deployment deployment, List<String> folders, String defaultFolder) {
		super(parentShell, "DeploymentDialog", true);
		// A null deployment means a new one is being created.
		this.mode = deployment == null ? DialogMode.add : DialogMode.edit;
		this.job = Dtils.firstNotNull(deployment, new Deployment());
		this.folders = folders;
		this.defaultFolder = defaultFolder;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle(mode.isAdd() ? "New Deployment" : "Edit Deployment - " + this.job.getName());

		Composite area = (Composite) super.createDialogArea(parent);

		// Container and layout
		container = new Composite(area, SWT.NONE);
		// Six columns: the first row holds three label/field pairs (Type, Name, Group), Notes
		// spans five columns after its label, and the type panel spans all six.
		container.setLayout(new GridLayout(6, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblJobType = new Label(container, SWT.NONE);
		lblJobType.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 1, 1));
		lblJobType.setText("Type");

		// Maps the keys "retrieve" and "deploy" to the labels shown, with "deploy" preselected.
		cboType = new KeyValueCombo(container, Dtils.mapOf("retrieve", "Retrieve", "deploy", "Deploy"), "deploy");
		cboType.addSelectionListener(Utils.newSelectionListener(e -> handleTypeChange()));

		Label lblJobName = new Label(container, SWT.NONE);
		lblJobName.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 1, 1));
		lblJobName.setText("Name");

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		txtName.setMessage("Deployment summary or description");

		Label lblJobFolder = new Label(container, SWT.NONE);
		lblJobFolder.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 1, 1));
		lblJobFolder.setText("Group");

		cboFolder = new Combo(container, SWT.BORDER);
		cboFolder.setItems(folders.toArray(new String[folders.size()]));
		// Provisional text; syncModelToUI sets the folder again from the mode.
		cboFolder.setText(Dtils.emptyIfNull(this.defaultFolder));

		cboFolder.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		// Notes
		Label lblNotes = new Label(container, SWT.NONE);
		lblNotes.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblNotes.setText("Notes");

		txtNotes = new LongText(container, true, false, false);
		txtNotes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// Composite child placed in the container
		comp = new RfeFillingComposite(container);
		comp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 6, 1));

		// Must run before handleTypeChange so the combo holds the job's type when the panel is
		// chosen; otherwise the default deploy panel would be built for a retrieve job.
		syncModelToUI();

		handleTypeChange();

		return area;
	}

	private void handleTypeChange() {
		// A frozen job keeps its type: any other selection is reverted and the panel is left as it
		// was.
		if (job.isFrozen() && !cboType.getText().equals(job.getType().name())) {
			cboType.setText(job.getType().name());
			return;
		}

		String type = cboType.getText();

		// Any text other than "retrieve", in any case, builds the deploy panel.
		if (type.equalsIgnoreCase("retrieve"))
			initRetrieveWidget();
		else
			initDeployWidget();

		// Relayout is needed because comp's content changed size.
		container.layout();
	}

	private void initRetrieveWidget() {
		// The old panel is disposed first so only one type panel exists at a time.
		Utils.disposeChildren(comp);

		retrieveWidget = new DeploymentRetrieveWidget(comp, this);
		retrieveWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The new panel loads from the job, so panel edits made before switching types are not
		// kept; nothing is copied to the model until OK.
		retrieveWidget.setDeployment(this.job);
	}

	private void initDeployWidget() {
		Utils.disposeChildren(comp);

		deployWidget = new DeploymentDeployWidget(comp, this);
		deployWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		deployWidget.setDeployment(this.job);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == BTN_ID_EDIT_NOTIFICATION)
			editNotifications();
		else
			super.buttonPressed(buttonId);
	}

	private void editNotifications() {
		// Changes from this dialog are written into the job at once, even if the main dialog is
		// later cancelled.
		NotificationsDialog dialog = new NotificationsDialog(Utils.getMainShell(),
				"Deployment Notification Settings", null, this.job.getNotificationSettings());
		if (!Utils.isOk(dialog.open()))
			return;

		this.job.setNotificationSettings(dialog.getNotificationSettings());
	}

	@Override
	protected void okPressed() {

		// Each step can abort OK: validation errors, then a declined confirmation; the model is
		// only updated after both pass.
		if (!validate())
			return;

		if (!confirm())
			return;

		syncUIToModel();

		super.okPressed();
	}

	private boolean confirm() {
		// Only the retrieve panel has a confirmation step, which covers the target directory.
		if (!isDeploy())
			if (!retrieveWidget.confirm(this))
				return false;
		return true;
	}

	private boolean validate() {
		// An empty Name stops OK before any panel is checked.
		if (!Utils.validateNotBlank((TitleAreaDialog) this, txtName, "Please enter Deployment Name"))
			return false;

		if (isDeploy()) {
			if (!deployWidget.validate(this))
				return false;
		} else {
			if (!retrieveWidget.validate(this))
				return false;
		}
		return true;
	}

	private boolean isDeploy() {
		// Case-insensitive, so both "deploy" and "Deploy" count as deploy.
		return cboType.getText().equalsIgnoreCase("Deploy");
	}

	private void syncModelToUI() {
		txtName.setText(Dtils.emptyIfNull(job.getName()));
		cboType.setText(job.getType().name());
		// For example, in add mode with defaultFolder "Release" the group shows "Release"; in edit
		// mode it shows the job's stored group, or empty if that is null.
		cboFolder.setText(Dtils.emptyIfNull(mode.isAdd() ? this.defaultFolder : job.getGroup()));
		txtNotes.setText(this.job.getNotes());

		// A frozen job cannot change type, which handleTypeChange also enforces.
		if (job.isFrozen())
			cboType.setEnabled(false);
	}

	private void syncUIToModel() {
		// Enum.valueOf needs the combo text to match a DeploymentType constant name exactly, or it
		// throws IllegalArgumentException.
		job.setType(DeploymentType.valueOf(cboType.getText()));
		job.setName(txtName.getText());
		job.setGroup(cboFolder.getText());
		job.setNotes(txtNotes.getText());

		// Panel-specific fields are written after the shared ones.
		if (isDeploy())
			deployWidget.syncUIToModel();
		else
			retrieveWidget.syncUIToModel();

		// Clears the lists that belong to the other type, so a saved retrieve job carries empty
		// upsert, pre-delete and post-delete lists, and a deploy job an empty retrieve list.
		if (job.getType().isRetrieve()) {
			job.setUpsertComponents(new ArrayList<>());
			job.setPreDeleteComponents(new ArrayList<>());
			job.setPostDeleteComponents(new ArrayList<>());
		} else {
			job.setRetrieveComponents(new ArrayList<>());
		}
	}

	public Deployment getJob() {
		return job;
	}
}
