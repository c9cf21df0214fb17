/*
 * A dialog that collects a name, a source root folder and an optional metadata sub path, then
 * creates a source connection from them. The format is shown only as fixed text and is never
 * passed on. Pressing OK runs validate first, then calls ProjectService to create the connection
 * in a progress dialog. The dialog closes only when that call succeeds; on a failure the exception
 * is handled and the dialog stays open with the entered values.
 */
package com.raldefen.renrotix.internal.sourceconnection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.ProjectService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewSourceConnectionDialog extends RfeTitleAreaDialog {
	private Text txtName;
	private Text txtSubPath;
	private PathPicker pathPicker;

	public NewSourceConnectionDialog(Shell parentShell) {
		super(parentShell, NewSourceConnectionDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Specify details for Renrotix Source Connection."); 
		setTitle("New Source Connection"); 
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		// A two-column grid: each field fills one row, and an empty Label in the first cell of the
		// next row pushes that field's hint text under the field; a pair of empty Labels makes a
		// blank spacer row.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name"); 
		
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Runs the name check on every edit, so the name is checked as the user types and not only
		// when OK is pressed.
		txtName.addModifyListener(e -> isValidName());
		// Spacer cell; the hint text below lands in the second column, under the name field.
		new Label(container, SWT.NONE);
		
		Label lblNameOfThe = new Label(container, SWT.WRAP);
		lblNameOfThe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblNameOfThe.setText("Name of the source connection. It must NOT be same as any of existing connections."); 
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblFormat = new Label(container, SWT.NONE);
		lblFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFormat.setText("Format"); 
		
		// The format is fixed text, not an input control, so there is no format value for
		// okPressed to read.
		Label lblMetadataApiFormat = new Label(container, SWT.NONE);
		lblMetadataApiFormat.setText("Metadata API (Package v1) Format"); 
		new Label(container, SWT.NONE);
		
		Label lblFormatOfThe = new Label(container, SWT.WRAP);
		lblFormatOfThe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblFormatOfThe.setText("Format of the metadata structure. For now we support only Package v1 format."); 
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		final Label lblSourceFolderPath = new Label(container, SWT.NONE);
		lblSourceFolderPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSourceFolderPath.setText("Source Folder Root");		 
		
		// The picker is set to open mode and folder type, so the user browses for an existing
		// directory; validate still checks that the path is a valid directory.
		pathPicker = new PathPicker(container, new PathPickerOptions().setMode(PathMode.open).setType(PathType.folder));
		pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(container, SWT.NONE);
		
		Label lblSelectTheDirectory = new Label(container, SWT.WRAP);
		lblSelectTheDirectory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblSelectTheDirectory.setText("Select the directory which contains your source files. This would typically be the root folder of your version controlled repository.");  
		
		
		final Label lblSubPath = new Label(container, SWT.NONE);
		lblSubPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSubPath.setText("Metadata Source Path");		 
		
		// The sub path is never validated, so an empty value is passed as it is to
		// createSourceConnection.
		txtSubPath = new Text(container, SWT.BORDER);
		txtSubPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(container, SWT.NONE);
		
		Label lblIfSalesforceMetadata = new Label(container, SWT.WRAP);
		lblIfSalesforceMetadata.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIfSalesforceMetadata.setText("If Salesforce metadata is stored in some sub folder path, specify this path. Under this path you should see the metadata folders (like classes, objects etc.,)");  
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		return area;
	}
	
	/**
	 * A blank name counts as valid here, so the field is not flagged while it is empty; validate
	 * reports a blank name separately when OK is pressed. Any other name is trimmed and then
	 * passed to ConnectionService, along with this dialog.
	 */
	private boolean isValidName() {
		String name = txtName.getText().trim();
		if (Dtils.isBlank(name)) {
			return true; 
		}
		
		return ConnectionService.INSTANCE.isValidName(null, name, true, this);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The last argument makes OK the default button, so Enter in the dialog triggers
		// okPressed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}
		
		// The values are read into locals before the progress task starts, because the lambda can
		// capture only effectively final variables.
		String name = txtName.getText();
		String path = pathPicker.getPath();
		String subPath = txtSubPath.getText();
		
		try {
			Utils.runInProgressDialog("Creating Source Connection...", IProgressMonitor.UNKNOWN, monitor -> { //$NON-NLS-1$
				ProjectService.instance.createSourceConnection(name, path, subPath, monitor);
			});
		} catch (Exception e) {
			// Returns before super.okPressed, so the dialog stays open after a failed creation and
			// the user can correct the input and try again.
			Utils.handleException(e);
			return;
		}
		
		// Only reached after the creation call succeeds; this is the step that closes the dialog.
		super.okPressed();
	}

	/**
	 * Checks the fields in a fixed order: blank name, then name validity, then blank path, then
	 * that the path is a directory. The first failure sets focus on the field at fault and returns
	 * false, so only one problem is reported at a time.
	 */
	private boolean validate() {
		if (Dtils.isBlank(txtName.getText())) {
			setErrorMessage("Please enter Source Connection name"); 
			txtName.setFocus();
			return false;
		}
		
		// Unlike the other checks, this one sets no error message of its own; it only moves the
		// focus back to the name field.
		if (!ConnectionService.INSTANCE.isValidName(null, txtName.getText(), true, this)) {
			txtName.setFocus();
			return false;
		}
		
		if (Dtils.isBlank(pathPicker.getPath())) {
			setErrorMessage("Please enter Source Folder Root Path"); 
			pathPicker.setFocus();
			return false;
		}
		
		String dir = pathPicker.getPath();
		if (!Dtils.isValidDir(dir)) {
			setErrorMessage("Selected Source Folder Root Path is not a valid directory!"); 
			pathPicker.setFocus();
			return false;
		}
		
		return true;
	}
}
