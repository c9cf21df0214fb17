/*
 * Editor input carrying a connection, a REST request as JSON text and a flag asking for the
 * request to run on open. It stands for no real resource: exists returns false and getPersistable
 * returns null, so the workbench cannot restore it later.
 */
package com.raldefen.renrotix.ui.editor.restexp;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class RestExplorerInput implements IEditorInput, ConnectionProvider {
	private boolean executeOnInit = false; // Indicates whether the Rest Explorer should be executed on initialization.
	private Connection connection;
	private String restReqJson;

	public RestExplorerInput(Connection connection, String restReqJson) {
		this(connection, restReqJson, false);
	}

	public RestExplorerInput(Connection connection, String restReqJson, boolean executeOnInit) {
		// A null connection falls back to the connection that is current when the input is built.
		this.connection = Dtils.firstNotNull(connection, ConnectionService.INSTANCE.getCurrentConnection());
		this.restReqJson = restReqJson;
		setExecuteOnInit(executeOnInit);
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return UIResources.getImageDescriptor("icons2/http_requests_run_configuration.png");
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	public RestRequest getRestRequest() {
		// Parses the JSON anew on every call, and any exception from the mapper ends as null
		// instead of being thrown, so callers must handle a null request.
		return Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(restReqJson, RestRequest.class)).orElse(null);
	}

	public boolean isExecuteOnInit() {
		return executeOnInit;
	}

	/**
	 * Returns this so the flag can be set in a chain after construction.
	 */
	public RestExplorerInput setExecuteOnInit(boolean executeOnInit) {
		this.executeOnInit = executeOnInit;
		return this;
	}
}
