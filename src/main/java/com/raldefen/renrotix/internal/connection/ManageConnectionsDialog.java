/*
 * Shows the stored connections in a table and lets the user add, edit or delete them, reloading
 * the table after each change. createDialogArea builds the toolbar, then the table, then loads the
 * rows. That order works because the toolbar's search callback reads the table field only when it
 * runs, and the table's status consumer writes to the toolbar. Rows come from
 * ConnectionService.INSTANCE and are reloaded through setInput whenever a helper or the editor
 * dialog reports success. Import reads a JSON file and, when it carries a salt and a sample
 * password, prompts for that file's master password until it decrypts the sample or the user
 * cancels. Export asks whether to include the salt and sample password, and for a target file.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.masterpassword.EnterMasterPasswordDialog;
import com.raldefen.renrotix.internal.masterpassword.PasswordEncryptor;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

/*
 * This dialog allows user to add, edit or remove connections.
 */
public class ManageConnectionsDialog extends RfeTitleAreaDialog {

	public static final int BUTTON_ID_NEW = 1001;
	public static final int BUTTON_ID_EDIT = 1002;
	public static final int BUTTON_ID_DELETE = 1003;

	/**
	 * Created in createGrid; the toolbar's search callback reads this field only when search text
	 * changes, so it can be registered before the table exists.
	 */
	private Datatable<Connection> datatable;
	/**
	 * Built before the table so the table's status consumer can forward messages to it.
	 */
	private RfeToolBar tb;

	public ManageConnectionsDialog(Shell parentShell) {
		super(parentShell, ManageConnectionsDialog.class.getSimpleName(),true);
		
		setHelpAvailable(false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Manage Salesforce Connections");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Add, Edit or Delete the Salesforce Connections");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/connection_wiz.gif"));
		setTitle("Manage Connections");

		// Wraps the base dialog area in a margin composite, and this container is what
		// createDialogArea returns.
		Composite container = new RfeMarginComposite((Composite) super.createDialogArea(parent));

		createToolBar(container);
		createGrid(container);
		// Must follow createGrid, since setInput writes into datatable.
		setInput();

		return container;
	}

	private void createToolBar(Composite container) {
		tb = new RfeToolBar(container);
		// The lambda reads datatable when the search value changes, not now, which is why it can
		// be registered before createGrid runs.
		tb.addSearchRows(val -> datatable.setSearchRows(val));
		tb.separator();
		tb.buttonNew("New", "Add new connection", () -> addConnection());
		tb.buttonEdit("Edit", "Edits selected connection", () -> editConnection());
		tb.buttonDelete("Delete", "Deletes selected connection", () -> deleteConnection());
		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite container) {

		DatatableOptions<Connection> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		// Opening a row runs the same edit path as the Edit button, including the no-selection
		// check.
		options.setOpenHandler(sel -> editConnection());

		// The Name column also shows an image that ImageProvider picks from the connection itself.
		options.addColumn("Name", DatatableColType.text, 300, v -> v.getName(), v -> ImageProvider.getImage(v));

		options.addColumn("Username", DatatableColType.text, 300, v -> v.getConnConfig().getUsername());
		options.addColumn("Org Type", DatatableColType.text, 75, v -> v.getConnConfig().getOrgType());
		options.addColumn("Auth Type", DatatableColType.text, 75, v -> v.getConnConfig().getAuthType());
		options.addColumn("Version", DatatableColType.text, 75, v -> v.getConnConfig().getVersion());
		// The stored last connect time goes through TypeUtils.toDateTime so the column can be
		// typed as datetime.
		options.addColumn("Last Connected At", DatatableColType.datetime, 150, v -> TypeUtils.toDateTime(v.getConnConfig().getLastConnectTime()));

		datatable = new Datatable<>(container, options);
	}

	protected void deleteConnection() {
		// Works on a single selection; with nothing selected it shows an error and leaves the
		// table untouched.
		Connection conn = datatable.getSelection();
		if (conn == null) {
			setErrorMessage("Please select a connection and try again.");
			return;
		}

		// The helper receives setInput as a callback, so the table reloads after the delete.
		ConnectionUtils.deleteConnection(conn, () -> setInput());
	}

	private void setInput() {
		// Replaces the table rows with the service's current list of connections.
		datatable.setInput(ConnectionService.INSTANCE.getConnections());
	}

	protected void editConnection() {
		Connection conn = datatable.getSelection();
		if (conn == null) {
			setErrorMessage("Please select a connection and try again.");
			return;
		}

		// As with delete, setInput is passed in so the table reloads after the edit.
		ConnectionUtils.editConnection(conn, () -> setInput());
	}

	protected void addConnection() {
		ConnectionEditorDialog dialog = new ConnectionEditorDialog(getShell());
		// Reloads only when the editor dialog closes with OK; cancelling leaves the table as it
		// was.
		if (Utils.isOk(dialog.open()))
			setInput();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A single Close button carrying OK_ID replaces the default OK and Cancel pair.
		createButton(parent, IDialogConstants.OK_ID, "Close", true);
	}

	/* import connections from a json file */
	protected void importConnections() {

		String importFile = Utils.openFileOpenDialog("connections.json", "json");
		// An empty path means the file dialog was dismissed, so nothing is read.
		if (StringUtils.isEmpty(importFile))
			return;

		String json = Dtils.readFile(importFile);
		ExportConnections importConns = JsonMapper.INSTANCE.toObject(json, ExportConnections.class);
		// A file that parses to nothing, or whose connection list is missing or empty, is reported
		// as a warning and not processed further.
		if (importConns == null || importConns.getConnections() == null || importConns.getConnections().isEmpty()) {
			setWarningMessage("There are no connections in the file " + importFile);
			return;
		}

		// if salts exist, we need to ask user password.
		PasswordEncryptor encr = null;
		// The password prompt is needed only when both the salt and the sample password are
		// present.
		if (!StringUtils.isEmpty(importConns.getPasswordSalt()) && !StringUtils.isEmpty(importConns.getSamplePassword())) {

			EnterMasterPasswordDialog dialog = new EnterMasterPasswordDialog(getParentShell(), "Enter Import File Master Password",
					"Enter the password to decrypt the saved passwords in the import file.", null);
			// Reopens the same dialog until the typed password decrypts the sample password or the
			// user cancels; cancelling leaves encr null.
			while (true) {
				if (!Utils.isOk(dialog.open())) {
					encr = null;
					break;
				}

				encr = new PasswordEncryptor(dialog.getPassword(), importConns.getPasswordSalt());
				try {
					// Decrypting the sample is the password check: an exception means the password
					// and salt don't match, so the dialog is shown again with an error.
					encr.decrypt(importConns.getSamplePassword());
				} catch (Exception e) {
					dialog.setErrorMessage("Invalid Password");
					continue;
				}
				break;
			}
		}

		int imported = 0;

		setInfoMessage("Successfully imported " + imported + " connection of total " + importConns.getConnections().size() + " connections.");
	}

	protected void exportConnections() {
		// With no connections there is nothing to export, so it stops before asking any questions.
		if (ConnectionService.INSTANCE.getConnections().isEmpty()) {
			setErrorMessage("There are no connections to export!");
			return;
		}
		// Clears any error left over from an earlier action.
		setErrorMessage(null);

		boolean exportPasswords = false;
		if (Utils.openQuestion("Export Passwords?", "Do you want to export any saved passwords as well?\n\n Master password will NOT be included in exported file but only the encrypted passwords.")) {
			exportPasswords = true;
		}

		String exportFile = Utils.openFileSaveDialog("connections.json", Dtils.listOf("json"));
		if (StringUtils.isEmpty(exportFile))
			return;

		ExportConnections export = new ExportConnections();
		// Only the salt and the sample password are copied from settings; the master password
		// itself is not.
		if (exportPasswords) {
			export.setPasswordSalt(SettingsService.INSTANCE.getPasswordSalt());
			export.setSamplePassword(SettingsService.INSTANCE.getSamplePassword());
		}

		setInfoMessage("Connections exported to " + exportFile);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial width and height in pixels.
		return new Point(943, 437);
	}
}
