/*
 * Opens a REST explorer editor after a license check, for the connection given at construction or
 * none.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.restexp.RestExplorerInput;

public class NewRestExplorerHandler extends RfeHandler {

	/**
	 * Null when built with the no-arg constructor, and then passed as null into RestExplorerInput.
	 */
	private Connection conn;

	public NewRestExplorerHandler() {
		this(null);
	}

	public NewRestExplorerHandler(Connection conn) {
		this.conn = conn;
	}

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseLimits.instance.ensureCanOpenRestExplorer();
		
		Utils.activateLastEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
		Utils.activateLastEditor("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor");
		// The REST explorer id is activated last of the three, after the Apex and query editor
		// ids.
		Utils.activateLastEditor("com.raldefen.renrotix.ui.editor.restexp.RestExplorer");
	
		Utils.openEditor("com.raldefen.renrotix.ui.editor.restexp.RestExplorer", new RestExplorerInput(this.conn, null));
	}

}
