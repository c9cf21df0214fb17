/*
 * Editor input that opens the Bulk Assigner tool for a connection, supplying its icon and building
 * a BulkAssignerWidget as its content.
 */
package com.raldefen.renrotix.internal.bulkassigner;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Input class for Bulk Assigner tool
 */
public class BulkAssignerInput extends WidgetedConnectionEditorInput {

  public BulkAssignerInput(Connection conn) {
    super(conn, "Bulk Assigner");
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("assigner.png");
  }

  @Override
  public String getToolTipText() {
    // Returns no tooltip text.
    return null;
  }

  @Override
  public Control createWidget(Composite comp) {
    // Uses the connection held by the superclass, so every widget built from this input shares
    // that connection.
    return new BulkAssignerWidget(comp, conn);
  }
}
