/*
 * Editor input that opens the actions toggler for one connection: it sets the title, supplies the
 * icon, returns no tooltip text, and builds an ActionsTogglerWidget bound to that connection as
 * its content.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ActionsTogglerInput extends WidgetedConnectionEditorInput {

  public ActionsTogglerInput(Connection conn) {
    super(conn, "Actions Toggler");
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("det_pane_under.gif");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite comp) {
    return new ActionsTogglerWidget(comp, conn);
  }
}
