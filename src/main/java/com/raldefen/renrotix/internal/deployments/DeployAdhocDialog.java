/*
 * A dialog that deploys, or only validates, a metadata directory or zip file to the connection
 * chosen as target. createDialogArea lays out the source, target, test and option groups. Deploy
 * and Validate both go through deploy(), which checks the fields with validateFields, builds
 * DeployOptions from the widgets and hands the metadata handler's deploy to the refresher. The
 * result is reported through Utils.syncExec as an error or an info message, and the dialog stays
 * open afterward. Test class names fetched for a connection are cached by connection id.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeployAdhocDialog extends RfeTitleAreaDialog {

	private Text txtRunTests;
	/**
	 * A cache of test class names keyed by connection id, ignoring case. selectTests fills it, and
	 * fetches again when a stored list is empty.
	 */
	private Map<String, List<String>> testClassesMap = Dtils.newMapIgnoreCase();
	private ComboConns cboConn;
	private Button chkAllowMissingFiles;
	private Button chkAutoUpdate;
	private Button chkPurgeOnDelete;
	private Button chkRollbackOnError;
	private Button chkIgnoreWarnings;
	private KeyValueCombo cboTestLevel;
	private PathPicker pathFrom;
	private Button btnSelectTests;
	private Button chkSinglePackage;
	/**
	 * Both initialConn and packageXmlFile may be null. initialConn preselects the target, and the
	 * parent directory of packageXmlFile prefills the source.
	 */
	private Connection initialConn;
	private File packageXmlFile;
	private Composite area;
	/**
	 * Runs each deploy or validation through runInExecutingWidget, given the container and a
	 * status text.
	 */
	private Refresher refresher = new Refresher();
	private Composite container;

	public DeployAdhocDialog(Shell parentShell, Connection initialConn, File packageXmlFile) {
		super(parentShell, "MetadataDeployDialog", true, true);
		this.initialConn = initialConn;
		this.packageXmlFile = packageXmlFile;
	}

	/**
	 * Ends by calling handleTestRunsChange, so the test field and the Select Tests button start
	 * disabled to match the default NoTestRun level.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Specify the details and click Deploy to deploy the metadata or click Validate to validate deployment without actually deploying.");
		setTitle("Deploy Metadata");
		area = (Composite) super.createDialogArea(parent);
		container = new RfeMarginComposite(area, SWT.NONE, 1);

		Group grpFrom = new Group(container, SWT.NONE);
		grpFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpFrom.setText("Source");
		grpFrom.setLayout(new GridLayout(2, false));

		Label lblDirectoryContainingMetadata = new Label(grpFrom, SWT.WRAP);
		lblDirectoryContainingMetadata.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblDirectoryContainingMetadata.setText(
				"Select directory containing package.xml and files. Or you can also select a zip file.");

		pathFrom = new PathPicker(grpFrom, new PathPickerOptions().setMode(PathMode.open).setType(PathType.both));
		pathFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (this.packageXmlFile != null) {
			// The picker gets the folder that holds package.xml, not the file itself, since
			// validateFields accepts only a directory or a zip.
			pathFrom.setPath(packageXmlFile.getParent());
		}

		Group grpTo = new Group(container, SWT.NONE);
		grpTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpTo.setText("Target");
		grpTo.setLayout(new GridLayout(1, false));

		cboConn = new ComboConns(grpTo);
		cboConn.setConnection(this.initialConn);

		Group grpTests = new Group(container, SWT.NONE);
		grpTests.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpTests.setText("Tests");
		grpTests.setLayout(new GridLayout(3, false));
		Label lblSelectIfTests = new Label(grpTests, SWT.WRAP);
		lblSelectIfTests.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblSelectIfTests.setText(
				"Select if Tests to be run and if so, which tests. If any of the tests are not listed, you can manually enter separated by comma");

		// These keys are what cboTestLevel.getText() is compared against and what is passed to
		// TestLevel.valueOf in getDeployOptions. Each key must therefore stay a TestLevel constant
		// name.
		cboTestLevel = new KeyValueCombo(grpTests,
				Dtils.mapOf("NoTestRun", "No Tests Run", new String[] { "RunSpecifiedTests", "Run Specified Tests",
						"RunLocalTests", "Run Local Tests", "RunAllTestsInOrg", "Run All Tests in Org" }),
				"NoTestRun");
		txtRunTests = new Text(grpTests, SWT.BORDER);
		txtRunTests.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnSelectTests = new Button(grpTests, SWT.NONE);
		btnSelectTests.setText("Select Tests");
		btnSelectTests.addSelectionListener(Utils.newSelectionAdapter(e -> selectTests()));

		cboTestLevel.addSelectionListener(Utils.newSelectionAdapter(e -> handleTestRunsChange()));

		Group grpOptions = new Group(container, SWT.NONE);
		grpOptions.setLayout(new GridLayout(3, false));
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		grpOptions.setText("Other Options");
		// Rollback on Error and Single Package start checked. The other four options start
		// unchecked.
		this.chkRollbackOnError = new Button(grpOptions, SWT.CHECK);
		this.chkRollbackOnError.setText("Rollback on Error");
		this.chkRollbackOnError.setSelection(true);
		this.chkSinglePackage = new Button(grpOptions, SWT.CHECK);
		this.chkSinglePackage.setText("Single Package");
		this.chkSinglePackage.setSelection(true);

		chkAllowMissingFiles = new Button(grpOptions, SWT.CHECK);
		chkAllowMissingFiles.setText("Allow Missing Files");
		chkAutoUpdate = new Button(grpOptions, SWT.CHECK);
		chkAutoUpdate.setText("Auto Update Package");
		chkPurgeOnDelete = new Button(grpOptions, SWT.CHECK);
		chkPurgeOnDelete.setText("Purge on Delete");
		chkIgnoreWarnings = new Button(grpOptions, SWT.CHECK);
		chkIgnoreWarnings.setText("Ignore Warnings");

		// Blank spacer cell
		new Label(container, SWT.NONE);
		Composite composite = new RfeFillingComposite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		handleTestRunsChange();
		return area;
	}

	/**
	 * Lets the user pick test classes for the chosen connection and writes them as CSV into
	 * txtRunTests. If the connection is still not connected after ensureConnected, the method
	 * returns without a message. The class list comes from the cache, or from getTestClasses in a
	 * progress dialog when the cache holds no list, or an empty one, for that id. Names already
	 * typed in the field are preselected, and on OK the selection replaces the field's text.
	 */
	private void selectTests() {
		setErrorMessage(null);
		Connection currentConn = cboConn.getConnection();
		if (currentConn == null) {
			setErrorMessage("Please select a connection and try again.");
			return;
		}
		currentConn.ensureConnected();
		if (!currentConn.isConnected()) {
			return;
		}

		List<String> testClasses = testClassesMap.get(currentConn.getId());

		if (testClasses == null || testClasses.isEmpty()) {
			testClasses = Utils.callInProgressDialog("Getting list of Test Classes", IProgressMonitor.UNKNOWN,
					monitor -> currentConn.getTestClasses(monitor));
			testClassesMap.put(currentConn.getId(), testClasses);
		}

		ListSelectionOptions<String> options = new ListSelectionOptions<>();
		options.setAvailableItems(testClasses);
		options.setSelectedItems(Dtils.fromCsv(txtRunTests.getText()));
		options.setEmptyIsOk(true);
		ListSelectionDialog2<String> dialog = new ListSelectionDialog2<>(Utils.getMainShell(), "Select Tests", null,
				options);

		if (Utils.isOk(dialog.open())) {
			txtRunTests.setText(Dtils.toCsv(dialog.getSelection()));
		}

	}

	/**
	 * Only RunSpecifiedTests enables the test field and its button. The typed text stays in the
	 * field while they are disabled.
	 */
	private void handleTestRunsChange() {
		if ("RunSpecifiedTests".equals(cboTestLevel.getText())) {
			txtRunTests.setEnabled(true);
			btnSelectTests.setEnabled(true);
		} else {
			btnSelectTests.setEnabled(false);
			txtRunTests.setEnabled(false);
		}
	}

	/**
	 * Shows the failure message from validateFields as the dialog error and returns false. A blank
	 * or null message means the fields are valid.
	 */
	private boolean validate() {
		setErrorMessage(null);
		String message = validateFields();
		if (Dtils.isNotBlank(message)) {
			setErrorMessage(message);
			return false;
		} 
		return true;		
	}

	/**
	 * Checks the connection, then the source path, then the tests. It focuses the widget of the
	 * first failure and returns its message, or returns null when all checks pass. The source must
	 * exist and be either a directory or a file whose name ends in ".zip", matched
	 * case-sensitively. The test check runs only once the source is valid, and it fails for
	 * RunSpecifiedTests with a blank test field.
	 */
	public String validateFields() {
		if (cboConn.getConnection() == null) {
			cboConn.setFocus();
			return "Please select connection to deploy the Metadata";
		}
		if (Dtils.isBlank(pathFrom.getPath()) || !new File(pathFrom.getPath()).exists()) {
			pathFrom.setFocus();
			return "Source is blank or it not a valid path. You must choose a directory containing files and package.xml to be deployed or a Zip file";
		} else {
			File file = new File(pathFrom.getPath());
			if (!file.getName().endsWith(".zip") && !file.isDirectory()) {
				pathFrom.setFocus();
				return "Source must be either a zip file or a directory containing files to be deployed along with associated package.xml";
			}

			if (cboTestLevel.getText().equals("RunSpecifiedTests") && Dtils.isBlank(txtRunTests.getText())) {
				cboTestLevel.setFocus();
				return  "Please specify the tests to run. If there are no tests to be run, please choose NoTestRun";
			}
		}
		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Validate Deployment uses id 999, which buttonPressed must match.
		createButton(parent, IDialogConstants.OK_ID, "Deploy", true);
		createButton(parent, 999, "Validate Deployment", false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Deploy and Validate return without calling super, so the dialog stays open after either one.
	 * Any other id, such as Close, goes to the default handling.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			deploy(false);
			return;
		} else if (buttonId == 999) {
			deploy(true);
			return;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Runs a deployment, or a check-only deployment when validate is true. The fields are
	 * validated first, and only a real deployment asks for confirmation. The connection, options,
	 * source file and labels are all read before the task is handed to the refresher. The task's
	 * result is shown through Utils.syncExec.
	 */
	private void deploy(boolean validate) {
		if (!validate()) {
			return;
		}

		Connection conn = cboConn.getConnectedConnection();
		if (!validate && !Utils.openQuestion("Deploy Metadata?", "Are you sure you want to continue with Deploy?")) {
			return;
		}
		
		DeployOptions options = getDeployOptions();
		// For Validate Deployment, checkOnly is true and the labels become "Validation" and
		// "Validating...".
		options.setCheckOnly(validate);

		File dir = new File(pathFrom.getPath());
		String validateOrDeploy = validate ? "Validation" : "Deployment";
		String validateOrDeployStatus = validate ? "Validating..." : "Deploying...";

		refresher.runInExecutingWidget(container, validateOrDeployStatus, monitor -> {
			DeployResult result = conn.getMetadataHandler().deploy(dir, options, monitor);
			Utils.syncExec(() -> {
				if (!result.isSuccess()) {
					Utils.showError(validateOrDeploy + " Error", result.getErrorDetails());
				} else {
					Utils.showInfo(validateOrDeploy + " Successful", validateOrDeploy + " completed successfully");
				}

			});
		});

	}

	/**
	 * Copies each widget's value into a new DeployOptions. TestLevel.valueOf throws
	 * IllegalArgumentException if the combo text is not a constant name. The run-tests list is
	 * parsed from the field even when the level is not RunSpecifiedTests, because a disabled field
	 * keeps its text.
	 */
	private DeployOptions getDeployOptions() {
		DeployOptions options = new DeployOptions();
		options.setAllowMissingFiles(chkAllowMissingFiles.getSelection());
		options.setAutoUpdatePackage(chkAutoUpdate.getSelection());
		options.setPurgeOnDelete(chkPurgeOnDelete.getSelection());
		options.setRollbackOnError(chkRollbackOnError.getSelection());
		options.setTestLevel(TestLevel.valueOf(cboTestLevel.getText()));
		options.setSinglePackage(this.chkSinglePackage.getSelection());
		options.setRunTests(Dtils.fromCsv(txtRunTests.getText()));
		return options;
	}

	/**
	 * Sets the dialog's initial size to 700 by 500 pixels.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

}
