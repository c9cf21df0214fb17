/*
 * Edits one scheduled task in a panel that shows a placeholder label while no task is set, and
 * otherwise a form with name, active flag, type, and a details group whose controls depend on the
 * chosen type. setTask first writes the current controls back into the previous task, then
 * rebuilds the form and fills it from the new task. Type-specific settings live on the task as a
 * JSON string. syncModelToUiDetails parses that string into AntDetails, ApexDetails,
 * DataloadDetails or DeploymentDetails. syncUiToModel builds the matching object from the controls
 * and serializes it back.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.deployments.DeploymentService;
import com.raldefen.renrotix.internal.deployments.model.DeploymentBase;
import com.raldefen.renrotix.internal.scheduledjobs.model.AntDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.ApexDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.DataloadDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.DeploymentDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTaskType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ScheduledTaskWidget extends RfeFillingComposite {

	/**
	 * The task being edited, or null while the placeholder is shown; syncUiToModel and
	 * syncModelToUi return at once while it is null.
	 */
	private ScheduledTask task;

	/**
	 * Field initializers run after super(parent) and before the constructor body, so this
	 * composite already exists as a child of the widget when the constructor lays it out; every
	 * view is rebuilt inside it.
	 */
	private Composite container = new Composite(this, SWT.NONE);

	/**
	 * Holds the controls for the selected task type; handleTaskTypeChange and the create*Details
	 * methods empty and refill it on each type change.
	 */
	private Group compDetails;
	private Text txtName;
	private Button chkActive;
	private KeyValueCombo cboType;
	
	private CodeViewer txtAnt;

	private KeyValueCombo cboDataloads;

	private ComboConns cboConn;
	private CodeViewer txtApex;
	private Button btnSaveApexDebugLog;

	private KeyValueCombo cboDeployments;
	private KeyValueCombo cboDeploymentOperation;

	public ScheduledTaskWidget(Composite parent) {
		super(parent);

		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Starts on the placeholder until setTask supplies a task.
		createMessageWidget();
	}

	private void createMessageWidget() {
		disposeChildren();

		Composite comp = new Composite(container, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblMessage = new Label(comp, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		lblMessage.setText("Please select a task to edit its details");

		comp.layout();
	}

	/**
	 * Besides emptying the container, clears the form field references; setFocus relies on txtName
	 * being null to fall back to the composite's own focus.
	 */
	private void disposeChildren() {
		Utils.disposeChildren(container);

		this.txtName = null;
		this.chkActive = null;
		this.cboType = null;
		this.txtAnt = null;
		this.cboDataloads = null;
	}

	private void createTaskDetailsWidget() {
		disposeChildren();
		Composite comp = new Composite(container, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		comp.setLayout(new GridLayout(2, false));

		Label lblName = new Label(comp, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");

		txtName = new Text(comp, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblActive = new Label(comp, SWT.NONE);
		lblActive.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblActive.setText("Active");

		chkActive = new Button(comp, SWT.CHECK);
		// A fresh form defaults to active; syncModelToUi then overwrites this with the task's
		// flag.
		chkActive.setSelection(true);

		Label lblType = new Label(comp, SWT.NONE);
		lblType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblType.setText("Type");

		// The combo text is later passed to ScheduledTaskType.valueOf, which throws
		// IllegalArgumentException for text that is not a constant name of that enum.
		cboType = new KeyValueCombo(comp, Dtils.mapOf("dataload", "Dataload", "ant", "Ant", "apex", "Apex", "deployment", "Deployment"), null);
		// Changing the type rebuilds the details group, so anything entered for the previous type
		// is discarded from the controls.
		cboType.addSelectionListener(Utils.newSelectionAdapter(sel -> handleTaskTypeChange()));

		compDetails = new Group(comp, SWT.NONE);

		GridLayout gl_compDetails = new GridLayout(2, false);
		gl_compDetails.marginHeight = 0;
		gl_compDetails.marginWidth = 0;
		compDetails.setLayout(gl_compDetails);
		// Spans both columns so the details sit below the name, active and type rows.
		compDetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// Builds details for whatever the combo holds now; syncModelToUi runs it again after it
		// sets the task's type.
		handleTaskTypeChange();

		comp.layout();
	}

	private void handleTaskTypeChange() {
		// Disposal comes before the null check, so with no task the group is still emptied.
		Utils.disposeChildren(compDetails);
		if (task == null)
			return;

		// A blank type leaves the group empty but still lays it out.
		if (!Dtils.isBlank(cboType.getText())) {
			ScheduledTaskType type = ScheduledTaskType.valueOf(cboType.getText());
			if (type.isAnt())
				createAntDetails();
			else if (type.isApex())
				createApexDetails();
			else if (type.isDataload())
				createDataloadDetails();
			else if (type.isDeployment())
				createDeploymentDetails();
			else {
				throw new BusinessException("Scheduled Job type " + type + " is not supported");
			}
		}
		compDetails.layout();
	}

	public ScheduledTask getTask() {
		return task;
	}

	/**
	 * Pending edits are written into the outgoing task before the field is replaced; without that
	 * first call they would be lost. Returns this for chaining.
	 */
	public ScheduledTaskWidget setTask(ScheduledTask task) {
		syncUiToModel();

		this.task = task;

		if (task == null) {
			createMessageWidget();
		}
		else {
			createTaskDetailsWidget();
			syncModelToUi();
		}

		container.layout();
		return this;
	}

	private void syncModelToUi() {
		if (task == null) return;

		txtName.setText(Dtils.emptyIfNull(task.getName()));
		chkActive.setSelection(task.isActive());
		// A task without a type passes null, leaving the combo without a type.
		cboType.setText(task.getType() == null ? null : task.getType().toString());

		// Called explicitly so the detail controls for the task's type exist before
		// syncModelToUiDetails writes into them.
		handleTaskTypeChange();

		syncModelToUiDetails();
	}

	private void syncModelToUiDetails() {
		if (task.getType() == null) return;
		// Missing type or blank details leave the freshly built controls at their defaults.
		if (Dtils.isBlank(task.getDetails()))
			return;

		if (task.getType().isAnt()) {
			// Each branch parses the JSON into the same class that syncUiToModel serializes for
			// that type, so the two methods must stay in step.
			AntDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), AntDetails.class);
			txtAnt.setText(Dtils.emptyIfNull(details.getAntScript()));
		}
		else if (task.getType().isApex()) {
			ApexDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), ApexDetails.class);
			txtApex.setText(Dtils.emptyIfNull(details.getApexScript()));
			btnSaveApexDebugLog.setSelection(details.isSaveDebugLog());
			cboConn.setConnection(details.getConnectionName());
		}
		else if (task.getType().isDataload()) {
			DataloadDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), DataloadDetails.class);
			// The dataload combo is keyed by dataload id, so the stored id is what selects the
			// entry.
			cboDataloads.setText(details.getDataloadId());
		}
		else if (task.getType().isDeployment()) {
			DeploymentDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), DeploymentDetails.class);
			cboDeployments.setText(details.getDeploymentId());
			cboDeploymentOperation.setText(details.getOperation());
		}
		else {
			throw new UnsupportedOperationException("Task type " + task.getType() + " is not supported!");
		}
	}

	/**
	 * Also called by the owning tasks list before it hands tasks to the job. An empty name becomes
	 * null. A blank type becomes null and leaves the stored details untouched. Otherwise the
	 * details are rebuilt from the current controls and replace the old JSON entirely.
	 */
	public void syncUiToModel() {
		if (this.task == null) return;

		this.task.setName(Dtils.nullIfEmpty(txtName.getText()));
		this.task.setActive(chkActive.getSelection());
		this.task.setType(Dtils.isBlank(cboType.getText()) ? null : ScheduledTaskType.valueOf(cboType.getText()));

		if (this.task.getType() != null) {
			Object details = null;
			if (this.task.getType().isAnt())
				details = new AntDetails().setAntScript(txtAnt.getText());
			else if (this.task.getType().isApex()) {
				// Only the connection's name is stored, and setConnection is given that name when
				// the task is loaded again.
				details = new ApexDetails().setApexScript(txtApex.getText()).setConnectionName(cboConn.getConnection().getName())
						.setSaveDebugLog(btnSaveApexDebugLog.getSelection());
			}
			else if (this.task.getType().isDataload())
				details = new DataloadDetails().setDataloadId(cboDataloads.getText());
			else if (this.task.getType().isDeployment()) {
				details = new DeploymentDetails().setDeploymentId(cboDeployments.getText()).setOperation(cboDeploymentOperation.getText());
			}
			else
				throw new UnsupportedOperationException("Task type " + this.task.getType() + " is not supported!");

			this.task.setDetails(details == null ? null : JsonMapper.INSTANCE.toJsonUnchecked(details));
		}
	}

	@Override
	public boolean setFocus() {
		// While the placeholder is shown txtName is null, so focus goes to the composite itself.
		return txtName == null ? super.setFocus() : txtName.setFocus();
	}

	private void createAntDetails() {
		Utils.disposeChildren(compDetails);

		// Each label is created before its control so that they pair up as one row of the
		// two-column grid.
		createLabel(compDetails, "Ant Xml");
		this.txtAnt = new CodeViewer(compDetails, false, false, CodeLanguage.xml);
	}

	/**
	 * Labels are right-aligned and top-aligned so they stay level with the top of tall controls
	 * such as the code viewers.
	 */
	private void createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
	}

	private void createDataloadDetails() {
		Utils.disposeChildren(compDetails);

		createLabel(compDetails, "Dataload");
		this.cboDataloads = new KeyValueCombo(compDetails, getDataloads(), null);
	}

	private void createDeploymentDetails() {
		Utils.disposeChildren(compDetails);

		createLabel(compDetails, "Deployment");
		this.cboDeployments = new KeyValueCombo(compDetails, getDeployments(), null);

		createLabel(compDetails, "Operation");
		// The operation combo offers the four fixed entries from getDeploymentOperation.
		this.cboDeploymentOperation = new KeyValueCombo(compDetails, getDeploymentOperation(), null);
	}

	private void createApexDetails() {
		Utils.disposeChildren(compDetails);

		createLabel(compDetails, "Connection");
		this.cboConn = new ComboConns(compDetails);

		createLabel(compDetails, "Save Debug Log?");
		this.btnSaveApexDebugLog = new Button(compDetails, SWT.CHECK);

		createLabel(compDetails, "Apex");
		this.txtApex = new CodeViewer(compDetails, false, false, CodeLanguage.apex);
	}


	/**
	 * The first pass rejects dataload names that repeat in the map from newMapIgnoreCase, throwing
	 * BusinessException. For example, two dataloads both named Accounts stop the details from
	 * being built.
	 */
	private Map<String, String> getDataloads() {
		Map<String, String> names = Dtils.newMapIgnoreCase();
		DataloadService.INSTANCE.getDataloads().forEach(it -> {
			if (names.containsKey(it.getName()))
				throw new BusinessException(
						"There are multiple Dataloads with name [" + it.getName() + "] but scheduler expects names to be unique. Please correct the names and try again.");
			names.put(it.getName(), "");
		});

		// The combo is keyed by dataload id with the name as label; Collectors.toMap throws
		// IllegalStateException if two dataloads share an id.
		return DataloadService.INSTANCE.getDataloads().stream().sorted(TypeUtils.compare(e -> e.getName())).collect(Collectors.toMap(Dataload::getId, Dataload::getName));
	}

	private Map<String, String> getDeployments() {
		// The label appends the deployment type's label in parentheses: a deployment named Release
		// whose type label is L shows as "Release (L)".
		return DeploymentService.instance.getDeployments().stream().
				sorted(TypeUtils.compare(e -> e.getName())).
				collect(Collectors.toMap(DeploymentBase::getId, v -> v.getName() + " (" + v.getType().getLabel() + ")"));
	}

	/**
	 * Keys are the stored operation values, and the second entry of each pair is the text shown.
	 */
	private Map<String, String> getDeploymentOperation() {
		return Dtils.mapOf("deploy", "Deploy", "validate", "Validate", "retrieve", "Retrieve", "quickdeploy", "Quick Deploy");
	}
}
