/*
 * Editor input that opens the object limits report for a connection and an object name; its
 * content is only created when createWidget is called.
 */
package com.raldefen.renrotix.internal.reports.objectlimits;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ObjectLimistReportEditorInput extends WidgetedConnectionEditorInput {
  private String sobject;

  public ObjectLimistReportEditorInput(Connection conn, String sobject) {
    super(conn, "Object Limits Report");
    this.sobject = sobject;
  }

  @Override
  public Image getImage() {
    // The argument carries two icon paths separated by a semicolon, resolved by UIResources.
    return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite comp) {
    // Passes true so the widget draws the connection color frame; a blank sobject puts the widget
    // in multi-object mode.
    return new ObjectLimitsWidget(comp, conn, sobject, true);
  }
}
