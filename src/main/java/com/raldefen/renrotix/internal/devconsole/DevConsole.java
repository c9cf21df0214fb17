/*
 * Embeds a browser pointed at the connection's Apex developer console page, placed inside a
 * ConnectionColorComposite built for the same connection.
 */
package com.raldefen.renrotix.internal.devconsole;

import com.raldefen.renrotix.internal.common.widgets.RfeBrowser;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;

import org.eclipse.swt.widgets.Composite;

public class DevConsole extends RfeFillingComposite {
	private Connection conn;

	public DevConsole(Composite parent, Connection conn) {
		super(parent);
		this.conn = conn;

		Composite comp = new ConnectionColorComposite(this, conn);
		createBrowser(comp);
	}

	private void createBrowser(Composite comp) {
		RfeBrowser browser = new RfeBrowser(comp, false);
		// Only a path is given here; getSalesforcePath turns it into the page address for this
		// connection.
		browser.setUrl(conn.getSalesforcePath("/_ui/common/apex/debug/ApexCSIPage"));
	}

}
