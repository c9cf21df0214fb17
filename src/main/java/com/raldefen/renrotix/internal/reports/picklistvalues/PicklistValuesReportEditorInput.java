/*
 * Opens the picklist values report as an editor on one connection, titled through the parent
 * constructor and shown with the pie-chart icon. The report is created with no starting object, so
 * it opens empty until objects are picked from its toolbar.
 */
package com.raldefen.renrotix.internal.reports.picklistvalues;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PicklistValuesReportEditorInput extends WidgetedConnectionEditorInput {
  public PicklistValuesReportEditorInput(Connection conn) {
    super(conn, "Picklist Values Report");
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
    return new PicklistValuesReport(comp, conn, null);
  }
}
