/*
 * Shows every connection from ConnectionService in a searchable grid, with a toolbar for adding,
 * editing and deleting, and a context menu to hide or unhide the selected rows. The constructor
 * builds the toolbar, then the grid, then loads the data. The toolbar and the grid reach each
 * other through the tb and grid fields, which callbacks read only when they run. Adding, editing
 * and deleting end in setInput, which reloads the full list from ConnectionService, while hiding
 * updates rows in place. Import and export of connection files go through ExportConnections, with
 * a master-password check when a file carries saved passwords.
 */
package com.raldefen.renrotix.internal.manageconnections;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionEditorDialog;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.ConnectionUtils;
import com.raldefen.renrotix.internal.connection.ExportConnections;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.masterpassword.EnterMasterPasswordDialog;
import com.raldefen.renrotix.internal.masterpassword.PasswordEncryptor;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;

public class ManageConnectionsWidget extends RfeMarginComposite {
	
	private DatatableGrid<Connection> grid;
	private RfeToolBar tb;
	
	public ManageConnectionsWidget(Composite parent) {
		super(parent);
		// Creation order sets the order of this composite's SWT children, so the toolbar sits
		// above the grid; setInput must follow createGrid because it writes straight into grid.
		createToolBar(this);
		createGrid(this);
		setInput();
	}
	
	private void createToolBar(Composite container) {
		tb = new RfeToolBar(container);
		
		tb.addSearchRows(val -> grid.setSearchRows(val));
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
		options.setTableId(this.getClass().getCanonicalName());
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		// Opening a row ignores the sel argument and goes through editConnection, which re-reads
		// the grid's current selection.
		options.setOpenHandler(sel -> editConnection());
		options.setRecordsPlural("Connections");
		options.setMenuHandler(mgr -> addMenuItems(mgr));

		options.addColumn("Name", DatatableColType.text, 300, 
				v -> v.getName(), v -> ImageProvider.getImage(v));
		options.addColumn("Username", DatatableColType.text, 300, 
				v -> v.getConnConfig().getUsername());
		options.addColumn("Auth Type", DatatableColType.text, 75, 
				v -> v.getConnConfig().getAuthType());
		options.addColumn("Version", DatatableColType.text, 75, 
				v -> Utils.getEffectiveVersion(v.getConnConfig().getVersion()));

		options.addColumn("Org Id", DatatableColType.text, 150, 
				v -> v.getConnConfig().getOrgId());
		options.addColumn("Org Name", DatatableColType.text, 150, 
				v -> v.getConnConfig().getOrgName());
		options.addColumn("Org Type", DatatableColType.text, 75, 
				v -> v.getConnConfig().getOrgType());
		
		options.addColumn("User Id", DatatableColType.text, 150, 
				v -> v.getConnConfig().getUserId());
		options.addColumn("User Name", DatatableColType.text, 150, 
				v -> v.getConnConfig().getUserName());
		options.addColumn("User Type", DatatableColType.text, 150, 
				v -> v.getConnConfig().getUserType());
		options.addColumn("Timezone", DatatableColType.text, 100, 
				v -> v.getConnConfig().getTimezone());
		options.addColumn("Instance Url", DatatableColType.text, 200, 
				v -> v.getConnConfig().getInstanceUrl());
		
		options.addColumn("Namespace", DatatableColType.text, 75, 
				v -> v.getConnConfig().getNamespace());

		// Converts the stored last-connect time with TypeUtils.toDateTime so the datetime column
		// receives a date-time value instead of the raw stored form.
		options.addColumn("Last Connected At", DatatableColType.datetime, 150, 
				v -> TypeUtils.toDateTime(v.getConnConfig().getLastConnectTime()));

		options.addColumn("Hidden", DatatableColType.boolean_, 75, 
				v -> v.getConnConfig().isHidden());

		grid = new DatatableGrid<>(container, options);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add("Hide", () -> toggleHide(true));
		mgr.add("Unhide", () -> toggleHide(false));
	}

	/**
	 * Sets the hidden flag directly on each selected connection's config and redraws the grid
	 * without reloading it from ConnectionService. It then publishes Connections_Updated so
	 * subscribers to that event see the change; with no selection the loop does nothing, but the
	 * refresh and the event still happen.
	 */
	private void toggleHide(boolean hide) {
		grid.getSelections().forEach(c -> c.getConnConfig().setHidden(hide));
		grid.refresh();
		EventService.instance.publish(Events.Connections_Updated);
	}

	/**
	 * Only the single current selection is deleted; with none, an error goes to the toolbar
	 * status. The helper gets setInput as its callback, so the grid reloads from ConnectionService
	 * when that callback is run.
	 */
	protected void deleteConnection() {
		Connection conn = grid.getSelection();
		if (conn == null) {
			tb.setStatusError("Please select a connection and try again.");
			return;
		}
		
		ConnectionUtils.deleteConnection(conn, () -> setInput());
	}
	
	private void setInput() {
		grid.setInput(ConnectionService.INSTANCE.getConnections());
	}

	/**
	 * Uses the same selection guard as deleteConnection, and the helper receives setInput as a
	 * reload callback.
	 */
	protected void editConnection() {
		Connection conn = grid.getSelection();
		if (conn == null) {
			tb.setStatusError("Please select a connection and try again.");
			return;
		}
		
		ConnectionUtils.editConnection(conn, () -> setInput());
	}

	/**
	 * The grid is reloaded only when the editor dialog closes with OK; a cancelled dialog leaves
	 * it unchanged.
	 */
	protected void addConnection() {
		ConnectionEditorDialog dialog = new ConnectionEditorDialog(getShell());
		if (Utils.isOk(dialog.open())) {
			setInput();
		}
	}

	/**
	 * Returns quietly when the file dialog yields an empty path, and reports an error status when
	 * the JSON maps to null or has a null or empty connection list.
	 */
	protected void importConnections() {
		String importFile = Utils.openFileOpenDialog("connections.json", "json");
    	if (StringUtils.isEmpty(importFile)) {
    		return;
    	}
    	
    	String json = Dtils.readFile(importFile);
    	ExportConnections importConns = JsonMapper.INSTANCE.toObject(json, ExportConnections.class);
    	if (importConns == null || importConns.getConnections() == null || importConns.getConnections().isEmpty()) {
			tb.setStatusError("There are no connections in the file " + importFile);
    		return;
    	}
    	
    	// Ask master password if there are saved passwords in the file
    	PasswordEncryptor encr = null;
    	// The master-password prompt appears only when the file carries both a salt and a sample
    	// password; without either, encr stays null.
    	if (!StringUtils.isEmpty(importConns.getPasswordSalt()) && !StringUtils.isEmpty(importConns.getSamplePassword())) {
            EnterMasterPasswordDialog dialog = new EnterMasterPasswordDialog(Utils.getMainShell(), 
            		"Enter Import File Master Password", "Enter the password to decrypt the saved passwords in the import file.", null);
            // Reopens the same dialog until the entered password, combined with the file's salt,
            // decrypts the sample password without an exception, which is taken to mean the
            // password is right; a failure shows an error message and loops again.
            while (true) {
                if (Utils.isOk(dialog.open())) {
                	encr = new PasswordEncryptor(dialog.getPassword(), importConns.getPasswordSalt());
                	try {
                		encr.decrypt(importConns.getSamplePassword());
                		break;
                	}
                	catch (Exception e) {
                		dialog.setErrorMessage("Invalid Password");
                	}
                }
                else {
                	// Cancelling clears encr, so a PasswordEncryptor built from an earlier wrong
                	// attempt is not kept.
                	encr = null;
                	break;
                }
            }
    	}
    	
    	int imported = 0;
    	
    	tb.setStatus("Successfully imported " + imported + " connection of total " + importConns.getConnections().size() + " connections.");
	}

	protected void exportConnections() {
    	// Export stops with an error when ConnectionService holds no connections, before any
    	// question or file dialog is shown.
    	if (ConnectionService.INSTANCE.getConnections().isEmpty()) {
			tb.setStatusError("There are no connections to export!");
			return;
    	}
    	
    	boolean exportPasswords = false;
    	if (Utils.openQuestion("Export Passwords?", "Do you want to export any saved passwords as well?\n\n"
    			+ " Master password will NOT be included in exported file but only the encrypted passwords.")) {
    		exportPasswords = true;
    	}
    	
    	String exportFile = Utils.openFileSaveDialog("connections.json", Dtils.listOf("json"));
    	if (StringUtils.isEmpty(exportFile)) {
    		return;
    	}
    	
    	ExportConnections export = new ExportConnections();
    	
    	// Salt and sample password are copied from SettingsService only when the user agreed to
    	// export passwords, so importing a file without them skips the master-password prompt.
    	if (exportPasswords) {
        	export.setPasswordSalt(SettingsService.INSTANCE.getPasswordSalt());
        	export.setSamplePassword(SettingsService.INSTANCE.getSamplePassword());
    	}
    	
    	tb.setStatus("Connections exported to " + exportFile);
	}
}
