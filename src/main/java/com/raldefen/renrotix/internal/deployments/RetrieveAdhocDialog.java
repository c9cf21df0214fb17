/*
 * Dialog that retrieves metadata from a chosen connection into a local directory, driven either by
 * a package.xml file or by comma-separated package names. createDialogArea builds the connection,
 * target folder and resources groups, then pre-fills the connection and package.xml path from the
 * constructor arguments. Pressing Retrieve runs validate and further checks on the target folder,
 * then hands the retrieval to a Refresher task on the container, which opens the folder when the
 * retrieval finishes. The Retrieve button does not close the dialog; only Close goes through the
 * default handling.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RetrieveAdhocDialog extends RfeTitleAreaDialog {

	private DeploymentService service = DeploymentService.instance;
	private Connection conn;
	private File packageXmlFile;
	private ComboConns cboConn;
	private PathPicker pathSaveTo;
	private PathPicker pathPackageXml;
	private Text txtPackages;
	private Composite container;
	private Composite area;
	private Refresher refresher = new Refresher();

	/**
	 * Both conn and packageXmlFile may be null; a null conn falls back to the current connection,
	 * and a null file leaves the package.xml picker empty.
	 */
	public RetrieveAdhocDialog(Shell parentShell, Connection conn, File packageXmlFile) {
		super(parentShell, "MetadataRetrieveDialog", true, true);
		this.conn = conn;
		this.packageXmlFile = packageXmlFile;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Retrieve Metadata");
		setMessage("Specify the details to retrieve the Metadata");
		area = (Composite) super.createDialogArea(parent);
		container = new RfeFillingComposite(area);
		// Two columns, with each group spanning both so that every group takes a full row.
		container.setLayout(new GridLayout(2, false));

		Group grpFrom = new Group(container, SWT.NONE);
		grpFrom.setLayout(new GridLayout(1, false));
		grpFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpFrom.setText("From Connection");

		cboConn = new ComboConns(grpFrom);
		// firstNotNull uses the passed connection and otherwise ConnectionService's current
		// connection.
		cboConn.setConnection(Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getCurrentConnection()));

		Group grpTo = new Group(container, SWT.NONE);
		grpTo.setLayout(new GridLayout(1, false));
		grpTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpTo.setText("Save to Directory");

		pathSaveTo = new PathPicker(grpTo, new PathPickerOptions().setMode(PathMode.save).setType(PathType.folder));
		pathSaveTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Group grpResources = new Group(container, SWT.NONE);
		// The two labels fill the first row and the picker and text field fill the second, so each
		// label sits above its own input.
		grpResources.setLayout(new GridLayout(2, false));
		grpResources.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpResources.setText("Resources");

		Label lblSelectThePackagexml = new Label(grpResources, SWT.WRAP);
		lblSelectThePackagexml.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblSelectThePackagexml.setText("Select package.xml. You can use package.xml editor to create package.xml");

		Label lblEnterPackageNames = new Label(grpResources, SWT.WRAP);
		lblEnterPackageNames.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblEnterPackageNames.setText("Enter Package names as comma separated values.");

		pathPackageXml = new PathPicker(grpResources,
				new PathPickerOptions().setMode(PathMode.open).setType(PathType.file).setExtension("xml"));
		pathPackageXml.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPackages = new RfeText(grpResources, SWT.BORDER);
		txtPackages.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		if (packageXmlFile != null) {
			pathPackageXml.setPath(packageXmlFile.getAbsolutePath());
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Retrieve", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Retrieve is handled here without calling super, so the dialog stays open to show errors
		// or progress; every other id, including Cancel, takes the default path.
		if (buttonId == IDialogConstants.OK_ID) {
			retrieve();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void retrieve() {
		// validate returns null when all checks pass, otherwise the first failing message.
		String msg = validate();
		if (msg != null) {
			setErrorMessage(msg);
			return;
		}
		// This local conn shadows the field and is read from the combo at press time.
		Connection conn = cboConn.getConnectedConnection();
		String packageXml = pathPackageXml.getPath();
		String packageNames = txtPackages.getText();
		File saveToDir = new File(pathSaveTo.getPath());
		if (saveToDir.isFile()) {
			setErrorMessage("Save to directory [" + pathSaveTo.getPath() + "] is a file. Please select a directory.");
			return;
		}
		// An existing folder needs confirmation; declining returns without retrieving and without
		// setting an error message.
		if (saveToDir.exists()) {
			boolean res = Utils.openQuestion("Overwrite to Folder",
					"Save to directory [" + pathSaveTo.getPath() + "] exists. Overwrite the contents?");
			if (!res)
				return;
		}
		// The task uses the values read above, so edits made to the fields after pressing Retrieve
		// do not change this retrieval; the folder is opened only after retrieve returns.
		refresher.runInExecutingWidget(container, "Retrieving...", (monitor) -> {
			conn.getMetadataHandler().retrieve(packageXml, Dtils.fromCsv(packageNames),
					saveToDir.isFile() ? saveToDir.getParentFile() : saveToDir, null, monitor);
			Utils.openFolder(saveToDir);

		});
	}

	/**
	 * Checks run in order and stop at the first failure, which also receives focus: a connection,
	 * a save path, at least one of package.xml or names, a valid package.xml when one is given,
	 * and a save path that is not a file. For example, with no connection and a blank save path,
	 * only the connection message is returned.
	 */
	public String validate() {
		if (cboConn.getConnection() == null) {
			cboConn.setFocus();
			return "Select a connection to continue";
		}
		if (Dtils.isBlank(pathSaveTo.getPath())) {
			pathSaveTo.setFocus();
			return "Please select the path to Save the metadata files";
		}
		if (Dtils.isBlank(pathPackageXml.getPath()) && Dtils.isBlank(txtPackages.getText())) {
			pathPackageXml.setFocus();
			return "Either package.xml or package names must be specified";
		}
		if (Dtils.isNotBlank(pathPackageXml.getPath()) && !Dtils.isValidFile(pathPackageXml.getPath())) {
			pathPackageXml.setFocus();
			return "Please select a valid package.xml file";
		}
		File file = new File(pathSaveTo.getPath());
		if (file.isFile()) {
			pathSaveTo.setFocus();
			return "Please select a valid directory";
		}
		return null;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}
}
