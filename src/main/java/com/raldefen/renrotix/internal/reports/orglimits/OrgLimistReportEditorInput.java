/*
 * Editor input for the org limits report: it holds the connection list and single-connection flag
 * from its constructor. When the editor asks for content, it builds an OrgLimitsWidget from them
 * and initialises it before returning it.
 */
package com.raldefen.renrotix.internal.reports.orglimits;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OrgLimistReportEditorInput extends WidgetedEditorInput {
  private List<Connection> conns;
  private boolean singleConn;

  public OrgLimistReportEditorInput(List<Connection> conns, boolean singleConn) {
    this.conns = conns;
    this.singleConn = singleConn;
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
    OrgLimitsWidget widget = new OrgLimitsWidget(comp, conns, singleConn);
    // The widget's constructor only stores fields, so without this call the returned composite
    // would have no toolbar, table or first load.
    widget.init();
    return widget;
  }

  @Override
  public String getName() {
    return "Org Limits Report";
  }
}
