/*
 * Editor input for an Apex editor: a file store plus the connection to run against and a flag
 * asking for execution on open. The two text-based constructors first create a new file store from
 * the apex text.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.handler.NewApexEditorHandler;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class ApexEditorInput extends FileStoreEditorInput {

	private boolean executeOnInit = false;
	private Connection connection;

	/**
	 * Creates the file store without prompting for a name and leaves execute-on-open off.
	 */
	public ApexEditorInput(Connection connection, String apex) {
		this(connection, apex, false, false);
	}

	public ApexEditorInput(Connection connection, String apex, boolean executeOnInit, boolean promptForName) {
		this(connection, NewApexEditorHandler.createNewFileStore(apex, promptForName));
		this.executeOnInit = executeOnInit;
	}

	/**
	 * A null connection falls back to ConnectionService's current connection here; setConnection
	 * applies no such fallback.
	 */
	public ApexEditorInput(Connection connection, IFileStore fileInput) {
		super(fileInput);

		this.connection = connection;

		if (this.connection == null) {
			this.connection = ConnectionService.INSTANCE.getCurrentConnection();
		}
	}

	public boolean isExecuteOnInit() {
		return executeOnInit;
	}

	public void setExecuteOnInit(boolean executeOnInit) {
		this.executeOnInit = executeOnInit;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return UIResources.getImageDescriptor("icons2/as.png");
	}

}
