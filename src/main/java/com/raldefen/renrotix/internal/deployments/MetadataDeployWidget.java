/*
 * Builds a form for deploying metadata: a target connection, a source directory or zip, a test run
 * level with optional test classes, and checkboxes for deployment options. validate checks the
 * inputs in order and returns the first problem as a message, focusing the control at fault, or
 * null when all pass. deploy expects that check to have passed; it makes sure the connection is
 * live, asks for confirmation unless only validating, and turns the source into package bytes.
 * deployInternal sends bytes and options to the connection's metadata handler and reports the
 * outcome in a dialog.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLink;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.zip.ZipUtil;

public class MetadataDeployWidget extends RfeMarginComposite {
	
	/**
	 * Holds comma-separated test class names, read and written as CSV by selectTests.
	 */
	private Text txtTestsToRun;
	/**
	 * Caches each connection's test classes by connection id, in a map built by
	 * Dtils.newMapIgnoreCase.
	 */
	private Map<String, List<String>> testClassesMap = Dtils.newMapIgnoreCase();
	private ComboConns cboConn;
	/**
	 * Receives null to clear the shown error, or a message text to show one.
	 */
	private Consumer<String> errorConsumer;
	private Button chkAllowMissingFiles;
	private Button chkAutoUpdate;
	private Button chkPurgeOnDelete;
	private Button chkRollbackOnError;
	private Button chkIgnoreWarnings;
	private Combo cboTestRuns;
	private PathPicker sourcePathPicker;
	private Button btnSelectTests;
	private Button chkSinglePackage;

	public MetadataDeployWidget(Composite parent, Connection conn, File packageXmlFile, Consumer<String> errorConsumer) {
		super(parent, SWT.NONE);
		this.errorConsumer = errorConsumer;
		// Two columns: labels on the left, descriptions and controls on the right.
		setLayout(new GridLayout(2, false));
		
		Label lblConnection = new Label(this, SWT.NONE);
		// Spans two rows so the description and the combo stack in the right column beside this
		// one label.
		lblConnection.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
		lblConnection.setText("Connection");
		
		Label lblConnectionDesc = new Label(this, SWT.WRAP);
		lblConnectionDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblConnectionDesc.setText("Connect to validate/deploy the metadata to");
		
		cboConn = new ComboConns(this);
		cboConn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		cboConn.setConnection(conn);
		
		Label lblSourceDir = new Label(this, SWT.NONE);
		// Same two-row span, with the description above the path picker.
		lblSourceDir.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
		lblSourceDir.setText("Source");
		
		Label lblDirectoryContainingMetadata = new Label(this, SWT.WRAP);
		lblDirectoryContainingMetadata.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblDirectoryContainingMetadata.setText("Directory or a Zip file containing metadata files and package.xml");
		
		// Open mode accepting both files and directories; validate narrows this to zips and
		// directories.
		sourcePathPicker = new PathPicker(this, new PathPickerOptions().setMode(PathMode.open).setType(PathType.both));
		sourcePathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblTests = new Label(this, SWT.NONE);
		lblTests.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblTests.setText("Tests");
		
		Composite compTests = new RfeFillingComposite(this, SWT.NONE);
		compTests.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		GridLayout gridLayout = (GridLayout) compTests.getLayout();
		// Three columns put the test level combo, the test names field and the select button on
		// one row.
		gridLayout.numColumns = 3;
		
		cboTestRuns = new Combo(compTests, SWT.READ_ONLY);
		cboTestRuns.setItems(new String[] {"NoTestRun", "RunSpecifiedTests", "RunLocalTests", "RunAllTestsInOrg"});
		cboTestRuns.setText("NoTestRun");
		
		cboTestRuns.addSelectionListener(Utils.newSelectionAdapter(e -> handleTestRunsChange()));
		
		txtTestsToRun = new Text(compTests, SWT.BORDER);
		txtTestsToRun.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnSelectTests = new Button(compTests, SWT.NONE);
		btnSelectTests.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnSelectTests.setText("Select Tests");
		
		btnSelectTests.addSelectionListener(Utils.newSelectionAdapter(e -> selectTests()));
		
		Group grpOptions = new Group(this, SWT.NONE);
		grpOptions.setLayout(new GridLayout(3, false));
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		grpOptions.setText("Options");
		
		chkRollbackOnError = new Button(grpOptions, SWT.CHECK);
		chkRollbackOnError.setText("Rollback on Error");
		// Rollback on Error and Single Package start checked; the other options start unchecked.
		chkRollbackOnError.setSelection(true);
		
		chkSinglePackage = new Button(grpOptions, SWT.CHECK);
		chkSinglePackage.setText("Single Package");
		chkSinglePackage.setSelection(true);
		
		chkAllowMissingFiles = new Button(grpOptions, SWT.CHECK);
		chkAllowMissingFiles.setText("Allow Missing Files");
		
		chkAutoUpdate = new Button(grpOptions, SWT.CHECK);
		chkAutoUpdate.setText("Auto Update Package");
		
		chkPurgeOnDelete = new Button(grpOptions, SWT.CHECK);
		chkPurgeOnDelete.setText("Purge on Delete");
		
		chkIgnoreWarnings = new Button(grpOptions, SWT.CHECK);
		chkIgnoreWarnings.setText("Ignore Warnings");
		
		RfeLink link = new RfeLink(this, Dtils.mapOf("link", "https://developer.salesforce.com/docs/atlas.en-us.api_meta.meta/api_meta/meta_deploy.htm"));
		link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		link.setText("Click <a href=\"link\">here</a> for more information about Metadata Deployment");
		
		// Runs once so the test field and button start disabled for the default NoTestRun.
		handleTestRunsChange();
	}
	
	private void selectTests() {

		// Clears any earlier error before the checks below.
		errorConsumer.accept(null);

		Connection currentConn = cboConn.getConnection();

		if (currentConn == null) {
			errorConsumer.accept("Please select a connection and try again.");
			return;
		}

		currentConn.ensureConnected();
		// A failed connect returns here without a message.
		if (!currentConn.isConnected())
			return;

		List<String> testClasses = testClassesMap.get(currentConn.getId());

		// An empty cached list counts as missing and is fetched again, so a connection with no
		// test classes is queried on every click.
		if (testClasses == null || testClasses.isEmpty()) {
			testClasses = Utils.callInProgressDialog("Getting list of Test Classes", IProgressMonitor.UNKNOWN,
					monitor -> currentConn.getTestClasses(monitor));

			testClassesMap.put(currentConn.getId(), testClasses);
		}

		ListSelectionOptions<String> options = new ListSelectionOptions<String>();
		options.setAvailableItems(testClasses);
		// The classes already in the text field are preselected in the dialog.
		options.setSelectedItems(Dtils.fromCsv(txtTestsToRun.getText()));
		// Allows confirming with nothing picked, which then clears the text field.
		options.setEmptyIsOk(true);

		ListSelectionDialog2<String> dialog = new ListSelectionDialog2<String>(Utils.getMainShell(), "Select Tests",
				null, options);

		if (Utils.isOk(dialog.open())) {
			txtTestsToRun.setText(Dtils.toCsv(dialog.getSelection()));
		}
	}
	
	private void handleTestRunsChange() {
		// Only RunSpecifiedTests uses test names, so the field and button are enabled just for
		// that level.
		if("RunSpecifiedTests".equals(cboTestRuns.getText())) {
			txtTestsToRun.setEnabled(true);
			btnSelectTests.setEnabled(true);
		} else {
			btnSelectTests.setEnabled(false);
			txtTestsToRun.setEnabled(false);
		}
	}

	
	public String validate() {
		if(cboConn.getConnection() == null)  {
			cboConn.setFocus();
			return "Please select connection to deploy the Metadata";	
		}
		
		// A blank or nonexistent path fails before the file type check.
		if(Dtils.isBlank(sourcePathPicker.getPath()) || !new File(sourcePathPicker.getPath()).exists()) {
			sourcePathPicker.setFocus();
			return "Source is blank or it not a valid path. You must choose a directory containing files and package.xml to be deployed or a Zip file";
		}

		File file = new File(sourcePathPicker.getPath());
		// The zip check goes by name only and is case sensitive, e.g. an existing pkg.ZIP or
		// pkg.jar fails here while pkg.zip passes.
		if(!file.getName().endsWith(".zip") && !file.isDirectory()) {
			sourcePathPicker.setFocus();
			return "Source must be either a zip file or a directory containing files to be deployed along with associated package.xml";
		}
		
		// Only RunSpecifiedTests needs names; other levels pass with the field blank.
		if(cboTestRuns.getText().equals("RunSpecifiedTests") && Dtils.isBlank(txtTestsToRun.getText())) {
			cboTestRuns.setFocus();
			return "Please specify the tests to run. If there are no tests to be run, please choose NoTestRun";
		}
		
		return null;
	}
	
	public void deploy(Composite parent, boolean validateOnly) {
		// Dereferences the selected connection directly, so validate must have returned null
		// first.
		Connection currentConn = cboConn.getConnection().ensureConnected();

		if (!currentConn.isConnected())
			return;
			
		// Validation runs skip the confirmation; declining it stops before any bytes are read.
		if(!validateOnly && !Utils.openQuestion("Deploy Metadata?", "Are you sure you want to go ahead and deploy the Metadata?")) 
			return;
		
		File sourceFile = new File(sourcePathPicker.getPath());
		byte[] packageBytes = getPackageBytes(sourceFile);

	}

	private void deployInternal(boolean validateOnly, Connection currentConn, byte[] packageBytes, DeployOptions options, IProgressMonitor monitor) {
		
			// Waits on the metadata handler until the deploy returns, passing the monitor through.
			DeployResult deployResult = currentConn.getMetadataHandler().deploy(packageBytes, options, monitor);
			
			// The result dialogs are raised through Utils.syncExec.
			Utils.syncExec(() -> {
				String prefix = validateOnly ? "Validation" : "Deployment";
				// Failure takes precedence over warnings; a successful result with messages shows
				// them one per line, and only a result with no messages shows the success text.
				if(!deployResult.isSuccess()) {
					Utils.showError(prefix + " Error", deployResult.getErrorDetails());
				} else if(!deployResult.getMessages().isEmpty()) {
					Utils.showWarning(prefix + " Warnings", Dtils.join(deployResult.getMessages(), "\n"));
				} else {
					Utils.showInfo(prefix + " Successful", "Specified Metadata components have been successfully " + (validateOnly ? "validated":"deployed"));
				}
			});
		
	}
	
	/**
	 * Returns the whole package in memory either way, so its size is bounded by the heap.
	 */
	private byte[] getPackageBytes(File sourceFile) {
		
		byte[] packageBytes;
		// a zip is used as is, a directory is zipped in memory
		if(sourceFile.getName().endsWith(".zip")) {
			// A file named .zip is taken as already packed.
			packageBytes = Dtils.readFileAsBytes(sourceFile);
		} else {
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// ZipUtil.pack zips the directory's contents into the byte stream.
			ZipUtil.pack(sourceFile, bo);
			packageBytes = bo.toByteArray();
		}
		return packageBytes;
	}

	/**
	 * Empty override turns off SWT's subclassing check for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}
}
