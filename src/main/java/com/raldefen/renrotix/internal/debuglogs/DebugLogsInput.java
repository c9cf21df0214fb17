/*
 * Editor input that opens a "Debug Logs" view for one connection, supplying its icon and building
 * a DebugLogsWidget bound to that connection.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DebugLogsInput extends WidgetedConnectionEditorInput {

    public DebugLogsInput(Connection conn) {
        super(conn, "Debug Logs");
    }

    @Override
    public Image getImage() {
        // Both icon paths go to UIResources together as one semicolon-separated string.
        return UIResources.getImage("icons2/startDebugger.png;icons2/startDebugger_dark.png");
    }

    @Override
    public Control createWidget(Composite parent) {
        // Each call builds a new widget under the given parent, using the connection field
        // inherited from the superclass.
        return new DebugLogsWidget(parent, conn);
    }
}
