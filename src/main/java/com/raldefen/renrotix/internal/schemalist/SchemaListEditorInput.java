/*
 * Describes the Schema List editor for a connection: its title, an icon given as two paths joined
 * by a semicolon, no tooltip, and a body built by createWidget.
 */
package com.raldefen.renrotix.internal.schemalist;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.schemareport.SchemaReportHtmlWidget;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SchemaListEditorInput extends WidgetedConnectionEditorInput {
  public SchemaListEditorInput(Connection conn) {
    super(conn, "Schema List");
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite comp) {
    // The editor body is a SchemaReportHtmlWidget on the same connection, not the SchemaListWidget
    // in this package.
    return new SchemaReportHtmlWidget(comp, conn);
  }
}
