/*
 * Fills its parent with a connection-coloured composite holding an embedded browser, which opens
 * the page at path /_ui/common/apex/debug/ApexCSIPage as resolved by the Connection.
 */
package com.raldefen.renrotix.internal.customlabels;

import com.raldefen.renrotix.internal.common.widgets.RfeBrowser;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;

import org.eclipse.swt.widgets.Composite;

public class CustomLabelsWidget extends RfeFillingComposite {
    private Connection conn;

    public CustomLabelsWidget(Composite parent, Connection conn) {
        super(parent);
        this.conn = conn;

        Composite comp = new ConnectionColorComposite(this, conn);
        // conn is assigned before createBrowser runs because the browser URL is built from it.
        createBrowser(comp);
    }

    private void createBrowser(Composite comp) {
        RfeBrowser browser = new RfeBrowser(comp, false);
        browser.setUrl(conn.getSalesforcePath("/_ui/common/apex/debug/ApexCSIPage"));
    }
}
