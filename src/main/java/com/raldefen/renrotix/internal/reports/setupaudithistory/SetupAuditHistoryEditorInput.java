/*
 * Editor input that opens the Setup Audit History report for one connection under a fixed title
 * and icon. Each call to createWidget builds a new SetupAuditHistoryWidget on the given parent.
 */
package com.raldefen.renrotix.internal.reports.setupaudithistory;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SetupAuditHistoryEditorInput extends WidgetedConnectionEditorInput {

    public SetupAuditHistoryEditorInput(Connection conn) {
        super(conn, "Setup Audit History");
    }
    
    @Override
    public Image getImage() {
        return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
    }

    @Override
    public Control createWidget(Composite comp) {
        // Passing true makes the widget wrap its content in a ConnectionColorComposite for this
        // connection.
        return new SetupAuditHistoryWidget(comp, conn, true);
    }
    
}
