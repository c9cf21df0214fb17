/*
 * Lists the backups the server holds for the current sync key and lets the user open, delete or
 * restore them, take a new backup, or edit the sync settings. createDialogArea builds a Datatable
 * inside a group and loads it once through refreshBackups. If no machine name is stored, it then
 * opens EditSyncSettingsDialog. The button bar and the table's popup menu route to the same
 * deleteSelected, restoreBackup and SyncService calls. Delete and Backup Now reload the whole
 * table from the server afterwards, while restore hands off to SyncService and then closes the
 * dialog.
 */
package com.raldefen.renrotix.internal.sync;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.sync.RenrotixBackupEntry;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ManageBackupsDialog extends RfeTitleAreaDialog {

	/**
	 * Ids for the extra buttons. Each button's action is wired through its own selection listener
	 * in createButtonsForButtonBar.
	 */
	private static final int SETTINGS_ID = 999;
	private static final int BACKUP_NOW_ID = 998;
	private static final int REFRESH_BACKUPS_ID = 997;
	private static final int DELETE_BACKUPS_ID = 996;
	private static final int RESTORE_BACKUPS_ID = 995;

	private Datatable<RenrotixBackupEntry> datatableBackups;

	public ManageBackupsDialog(Shell parentShell) {
		super(parentShell, ManageBackupsDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Renrotix Backups and Restore");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group grpBackups = new Group(container, SWT.NONE);
		grpBackups.setText("Available Backups");
		grpBackups.setLayout(Utils.newGridLayout());
		grpBackups.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createBackupsViewer(grpBackups);
		
		// Runs before the machine-name check, so the first list uses whatever sync key is stored
		// at that moment; getSyncSettings creates one if none exists.
		refreshBackups();
		
		// A blank machine name means the settings were never completed, so the settings dialog is
		// opened. A key changed there shows in the table only after Refresh Backups.
		if (Dtils.isBlank(SyncService.instance.getSyncSettings().getMachineName())) {
			new EditSyncSettingsDialog(Utils.getMainShell()).open();
		}
		return area;
	}

	private void createBackupsViewer(Group grpBackups) {
		DatatableOptions<RenrotixBackupEntry> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		// The Datatable calls addPopupMenuItems to build its right-click menu.
		options.setMenuHandler(this::addPopupMenuItems);
		// Each column takes its text from the backup entry through its lambda; the numbers are the
		// column widths.
		options.addColumn("Name", DatatableColType.text, 100, value -> value.getName());
		options.addColumn("Renrotix Version", DatatableColType.text, 275, value -> value.getVersion());
		options.addColumn("Machine Name", DatatableColType.text, 275, value -> value.getMachineName());
		options.addColumn("Created At", DatatableColType.text, 275, value -> value.getCreatedAt());
		datatableBackups = new Datatable<>(grpBackups, options);
	}

	private void addPopupMenuItems(RfeMenuManager mgr) {
		// The separator is added whether or not any rows are selected.
		mgr.add(new Separator());
		
		// Don't show these if nothing is selected
		if (datatableBackups.isSelected()) {
			// Open acts on the single entry from getSelection, while Delete and Restore read
			// getSelections. Restore still rejects anything other than exactly one row.
			mgr.add(Utils.newAction("Open", () -> SyncService.instance.viewBackup(datatableBackups.getSelection())));
			mgr.add(Utils.newAction("Delete", () -> deleteSelected()));
			mgr.add(Utils.newAction("Restore", () -> restoreBackup()));
		}
	}

	private void deleteSelected() {
		// Reads every selected row, so one confirmation covers a multi-row delete.
		List<RenrotixBackupEntry> selections = datatableBackups.getSelections();
		if (selections.isEmpty()) {
			return;
		}
		if (Utils.openQuestion("Deleted Selected Backups?", "Are you sure you want to deleted selected [" + selections.size() + "] backups?")) {
			// The progress total is the number of selected rows, and each delete adds one unit.
			// For example, three rows give a three-step bar.
			Utils.runInProgressDialog("Deleting Backup Entries", selections.size(), monitor -> {
				selections.forEach(bkp -> {
					SyncService.instance.deleteBackup(bkp);
					monitor.worked(1);
				});
			});
		}
		// Runs whether or not the user confirmed, so the table matches the server after every
		// call.
		refreshBackups();
	}

	private void restoreBackup() {
		List<RenrotixBackupEntry> selections = datatableBackups.getSelections();
		// Zero rows or several rows are rejected, because a restore copies exactly one backup over
		// the workspace.
		if (selections.size() != 1) {
			Utils.showError("Select one Backup", "Please select one backup which you want to restore to.");
			return;
		}
		RenrotixBackupEntry entry = selections.get(0);
		SyncService.instance.restoreBackup(entry);
		// Closes this dialog through the OK path after SyncService.restoreBackup returns. That
		// method asks its own confirmation question and, if it is confirmed, calls Utils.restart.
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Uses the OK id with a Close label, so the default button closes the dialog through the
		// normal OK path.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);

		Button button = createButton(parent, SETTINGS_ID, "Sync Settings", false);
		button.addSelectionListener(Utils.newSelectionAdapter(event -> {
			new EditSyncSettingsDialog(Utils.getMainShell()).open();
		}));
	
		button = createButton(parent, BACKUP_NOW_ID, "Backup Now", false);
		button.addSelectionListener(Utils.newSelectionAdapter(event -> {
			// Prompts for an optional name, builds and uploads the backup in a progress dialog,
			// then reloads the list so the new entry appears.
			SyncService.instance.createBackupInProgress();
			refreshBackups();
		}));
		
		button = createButton(parent, REFRESH_BACKUPS_ID, "Refresh Backups", false);
		button.addSelectionListener(Utils.newSelectionAdapter(event -> {
			refreshBackups();
		}));
		
		button = createButton(parent, DELETE_BACKUPS_ID, "Delete Backups", false);
		button.addSelectionListener(Utils.newSelectionAdapter(event -> {
			deleteSelected();
		}));
		
		button = createButton(parent, RESTORE_BACKUPS_ID, "Restore Backup", false);
		button.addSelectionListener(Utils.newSelectionAdapter(event -> {
			restoreBackup();
		}));
	}

	private void refreshBackups() {
		// The server call runs inside a progress dialog with an indeterminate total, and the list
		// it returns becomes the table input.
		List<RenrotixBackupEntry> entries = Utils.callInProgressDialog("Refreshing Backups", IProgressMonitor.UNKNOWN, monitor -> {
			return SyncService.instance.getBackupsFromServer();
		});
		datatableBackups.setInput(entries);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 500);
	}
	
}
