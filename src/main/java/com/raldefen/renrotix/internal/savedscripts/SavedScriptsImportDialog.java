/*
 * Dialog that asks for a JSON file path and a policy for scripts whose names already exist, then
 * runs SavedScriptsService.importScripts with both. okPressed rejects a blank path, then runs the
 * import inside an error guard, shows the returned status text in an info box, and closes the
 * dialog.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.RfeComboViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScriptImportType;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SavedScriptsImportDialog extends RfeTitleAreaDialog {
	private RfeComboViewer<SavedScriptImportType> nameMatchType;
	private PathPicker pathPicker;
	public SavedScriptsImportDialog(Shell parentShell) {
		super(parentShell, SavedScriptsImportDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed initial size of 450 by 300.
		return new Point(450, 300);
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Import Saved Scripts");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new RfeLabel(container, "Import File", "Select the json file containing Saved Scripts");
		pathPicker = new PathPicker(container, null);
		pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


		new RfeLabel(container, "If Name Match", "If a Saved Script exists in Renrotix with same name being imported, what should Renrotix do?");
		// Offers every import type and preselects ignore.
		nameMatchType = new RfeComboViewer<SavedScriptImportType>(container,
																Dtils.listOf(SavedScriptImportType.values()),
																SavedScriptImportType.ignore);

		return area;
	}
	@Override
	protected void okPressed() {
		if (!validate()) return;

		// super.okPressed comes after the import inside the guarded block, so if importScripts
		// throws, the info box and the close are both skipped.
		Utils.runInErrorGuard(() -> {
			String status = SavedScriptsService.INSTANCE.importScripts(pathPicker.getPath(), nameMatchType.getItem());
			Utils.showInfo("Saved Scripts Imported", status);

			super.okPressed();
		});
	}
	/**
	 * Checks only that a path was entered, not that the file exists.
	 */
	private boolean validate() {
		if (Dtils.isBlank(pathPicker.getPath())) {
			setErrorMessage("Please specify a path and try again");
			pathPicker.setFocus();
			return false;
		}

		return true;
	}
}
