/*
 * A confirmation dialog that lists the selected objects and deletes them from the connection when
 * the user confirms. createDialogArea builds a sorted list of the object labels and a purge
 * checkbox. okPressed runs deleteObjects through a progress dialog, and deleteObjects sends a
 * CustomObject metadata delete for all the object names in one request. An empty or null result
 * means success: the user gets an info message and the dialog closes. Any other result is shown as
 * an error and the dialog stays open.
 */
package com.raldefen.renrotix.internal.editor.conneditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ObjectsDeleteDialog extends RfeTitleAreaDialog {

	private Connection conn;
	private List<SobjectSummary> objects;
	private LongText txtInfo;
	private Button chkPurge;

	public ObjectsDeleteDialog(Shell parentShell, Connection conn, List<SobjectSummary> objects) {
		super(parentShell, "ObjectDeleteDialog", true);
		this.conn = conn;
		this.objects = objects;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new ConnectionColorComposite(area, conn);
		container.setLayout(new GridLayout(1, false));
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gd);
		
		Label lblPleaseCheckThe = new Label(container, SWT.NONE);
		lblPleaseCheckThe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblPleaseCheckThe.setText("Please check the list of Objects, set options and confirm to delete.");
		
		// txtInfo must exist before init() runs below, since init() writes the object list into
		// it.
		txtInfo = new LongText(container, true, true, false);
		
		chkPurge = new Button(container, SWT.CHECK);
		chkPurge.setText("Purge Deleted Objects");
		
		// For example, three objects on a connection called Dev give the title "Delete Objects - 3
		// objects from Dev".
		setTitle(new StringBuilder("Delete Objects - ")
				.append(objects.size())
				.append(" objects from ")
				.append(conn.getName()).toString());
		setMessage("Check and confirm to delete objects");
		
		init();
		return area;
	}

	/**
	 * Shows one UI label per line, sorted alphabetically, whatever order the objects were passed
	 * in.
	 */
	private void init() {
		txtInfo.setText(objects.stream()
					.map(fld -> fld.getUILabel())
					.sorted()
					.collect(Collectors.joining("\n")));
	}
	
	@Override
	protected void okPressed() {
		String errorMessage = Utils.callInProgressDialog(
				new StringBuilder().append("Deleting ").append(objects.size())
						.append(" Objects from ").append(conn.getName()).toString(), 
					IProgressMonitor.UNKNOWN, this::deleteObjects);
		
		// Only a blank or null message closes the dialog through super.okPressed(). On an error
		// the dialog stays open, so the user can change options and retry, or cancel.
		if(Dtils.isBlank(errorMessage)) {
			if(objects.size() == 1) {
				Utils.showInfo("Object Deleted", "Object has been deleted successfully");
			} else {
				Utils.showInfo("Objects Deleted", objects.size()+" objects have been deleted successfully");
			}
			super.okPressed();
		} else {
			Utils.showError("Error Deleting Objects", errorMessage);
		}
	}
	
	/**
	 * The delete rolls back on error and runs as a single package. The purge flag is read through
	 * Utils.syncCall, because SWT widgets may only be accessed from the UI thread.
	 */
	private String deleteObjects(IProgressMonitor monitor) {
		List<String> fullNames = objects.stream()
				.map(obj -> obj.getName())
				.collect(Collectors.toList());
		
		DeployOptions options = new DeployOptions();
		options.setRollbackOnError(true);
		options.setSinglePackage(true);
		options.setPurgeOnDelete(Utils.syncCall(() -> chkPurge.getSelection()));
		
		DeployResult result = conn.getMetadataHandler()
				.deleteMetadata(MetadataType.CustomObject, fullNames, options, monitor);
		
		// After success it asks the connection again for its objects, passing true, and returns
		// null. On failure it returns the error details, which okPressed shows to the user.
		if(result.isSuccess()) {
			conn.getSobjects(true);
		} else {
			return result.getErrorDetails();
		}
		
		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Yes, Delete", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 500);
	}

}
