/*
 * Editor input for a connection that builds a CustomLabelsWidget when asked, titled "Dev Console"
 * with a pie-chart icon and no tooltip.
 */
package com.raldefen.renrotix.internal.customlabels;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CustomLabelsWidgetInput extends WidgetedConnectionEditorInput {
    public CustomLabelsWidgetInput(Connection conn) {
        super(conn, "Dev Console");
    }

    @Override
    public Image getImage() {
        // The argument lists two icon paths separated by a semicolon, the second carrying a _dark
        // suffix.
        return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite comp) {
        // conn here is the inherited field filled by the super constructor.
        return new CustomLabelsWidget(comp, conn);
    }
}
