/*
 * Lets the user view and change the stored sync settings: the sync key, the machine name and
 * whether a daily backup is taken. createDialogArea builds a three-column grid of labels, text
 * fields, a Generate button and a check box, then fills them from SyncService via syncModelToUI.
 * On OK, validate checks that the key and machine name are not blank. Only if both pass does
 * syncUIToModel copy the widget values onto freshly read settings, which are saved through
 * SyncService before the dialog closes. Cancel discards the edits in the form.
 */
package com.raldefen.renrotix.internal.sync;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.sync.model.SyncSettings;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditSyncSettingsDialog extends RfeTitleAreaDialog {

	private Text txtSyncKey;
	private Text txtMachineName;
	private Button chkUploadDaily;

	public EditSyncSettingsDialog(Shell parentShell) {
		super(parentShell, EditSyncSettingsDialog.class.getSimpleName(), false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Edit Sync Settings");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Three columns per row: label, input, and a third cell for the Generate button on the
		// first row. Rows without a third widget are padded with empty labels or use a span of 2.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblSyncKey = new Label(container, SWT.NONE);
		lblSyncKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSyncKey.setText("Sync Key");
		
		txtSyncKey = new Text(container, SWT.BORDER);
		txtSyncKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnGenerate = new Button(container, SWT.NONE);
		btnGenerate.setText("Generate New");
		btnGenerate.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Only fills the text field. The new key is not stored until OK passes validation,
				// so cancelling keeps the old key.
				txtSyncKey.setText(SyncService.instance.generateNewSyncKey());
			}
		});
		
		// The empty label takes the first column, so the hint below starts under the input field
		// and spans the field and button columns.
		new Label(container, SWT.NONE);
		
		Label lblKeyThatIdentifies = new Label(container, SWT.NONE);
		lblKeyThatIdentifies.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblKeyThatIdentifies.setText("Key that identifies the backups. Use same key across computers to sync backups.");
		
		Label lblMachineName = new Label(container, SWT.NONE);
		lblMachineName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMachineName.setText("Machine Name");
		
		txtMachineName = new Text(container, SWT.BORDER);
		// Spans two columns because this row has no button, which keeps the grid at three cells
		// per row.
		txtMachineName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		new Label(container, SWT.NONE);
		
		Label lblMachineNameHint = new Label(container, SWT.WRAP);
		lblMachineNameHint.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblMachineNameHint.setText("Backup will be tagged with this name so you can easily identify where it was backuped from");
		
		Label lblAutoDailyBackup = new Label(container, SWT.NONE);
		lblAutoDailyBackup.setText("Auto Daily Backup");
		
		chkUploadDaily = new Button(container, SWT.CHECK);
		// The check box sits in column 2. This empty label fills column 3, and the next one fills
		// column 1 of the following row so the hint lands under the check box.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblAutoDailyBackupHint = new Label(container, SWT.NONE);
		lblAutoDailyBackupHint.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblAutoDailyBackupHint.setText("Dialy backup will be take at the time of application shutdown");

		// Must run after every widget above exists, since it writes into them.
		syncModelToUI();
		return area;
	}

	private void syncModelToUI() {
		// Reads the settings fresh from SyncService, which creates and saves defaults with a
		// generated key on first use, so the form shows what is currently stored.
		SyncSettings settings =  SyncService.instance.getSyncSettings();
		txtSyncKey.setText(Dtils.emptyIfNull(settings.getSyncKey()));
		txtMachineName.setText(Dtils.emptyIfNull(settings.getMachineName()));
		chkUploadDaily.setSelection(settings.isAutoBackupEnabled());
	}

	private SyncSettings syncUIToModel() {
		// Starts from the stored settings rather than a new object, so fields the form does not
		// edit, such as the last auto backup date, survive the save.
		SyncSettings settings =  SyncService.instance.getSyncSettings();
		settings.setSyncKey(txtSyncKey.getText());
		settings.setMachineName(txtMachineName.getText());
		settings.setAutoBackupEnabled(chkUploadDaily.getSelection());
		return settings;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 400);
	}

	@Override
	protected void okPressed() {
		// Returning without calling super keeps the dialog open so the user can correct the field.
		if (!validate()) {
			return;
		}
		SyncService.instance.setSyncSettings(syncUIToModel());
		super.okPressed();
	}

	private boolean validate() {
		// The checks stop at the first failure, so only one message is shown at a time, and the
		// key is checked before the machine name.
		if (!Utils.validateNotBlank(this, txtSyncKey, "Please enter sync key. Click 'Generate' to generate new.")) {
			return false;
		}
		if (!Utils.validateNotBlank(this, txtMachineName, "Please enter machine name to identify where backups came from.")) {
			return false;
		}
		return true;
	}
}
