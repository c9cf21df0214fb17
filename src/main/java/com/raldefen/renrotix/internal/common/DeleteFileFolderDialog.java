/*
 * A confirmation dialog for deleting files or folders: it shows a message, a read-only list of the
 * affected paths and a preselected checkbox for also deleting them on disk. The caller opens it
 * and, after OK, reads isDeleteDir to learn the checkbox state.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeleteFileFolderDialog extends RfeTitleAreaDialog {

	private String message;
	private Button deleteDirectory;
	/**
	 * Captured from the checkbox in okPressed; stays false when the dialog is cancelled.
	 */
	private boolean deleteDir;
	private List<String> filePaths;
	private Text txtLocation;
	private String title;

	public DeleteFileFolderDialog(Shell parentShell, String title, String message, List<String> filePaths) {
		super(parentShell, DeleteFileFolderDialog.class.getSimpleName(), true);
		this.title = title;
		this.message = message;
		this.filePaths = filePaths;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		CLabel lblMessage = new CLabel(container, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblMessage.setText(message);

		deleteDirectory = new Button(container, SWT.CHECK);
		deleteDirectory.setSelection(true);
		deleteDirectory.setText("Delete contents on the disk (cannot be undone)");

		txtLocation = new Text(container, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		txtLocation.setBackground(UIResources.getColorWidgetBg());
		txtLocation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// One path per line, so each affected item is listed on its own row.
		txtLocation.setText(Dtils.join(filePaths, "\n"));
		txtLocation.clearSelection();
		setTitle(title);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is relabelled as the confirming action and made the default button, so Enter confirms
		// the deletion.
		createButton(parent, IDialogConstants.OK_ID, "Yes, Delete", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "No", false);
	}

	@Override
	protected void okPressed() {
		// The checkbox is read before super.okPressed closes the dialog and disposes its widgets;
		// afterwards only the saved flag is available.
		deleteDir = deleteDirectory.getSelection();
		super.okPressed();
	}

	public boolean isDeleteDir() {
		return deleteDir;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial size in pixels, supplied through the base dialog's size hook.
		return new Point(694, 237);
	}
}
