/*
 * Dialog for editing the SOQL used to preview data for one sobject on one connection. It loads the
 * query saved in preferences for that pair, or a default that selects id and name when the saved
 * query is blank. OK writes the editor's text back to preferences; Cancel saves nothing.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ViewDataPreviewSoql extends RfeTitleAreaDialog {
  private Connection conn;
  private String sobjName;
  private CodeViewerWidget widget;

  public ViewDataPreviewSoql(Shell parentShell, Connection conn, String sobjName) {
    super(parentShell, ViewDataPreviewSoql.class.getSimpleName(), true);
    this.conn = conn;
    this.sobjName = sobjName;
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(800, 600);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle("Preview Data Soql for " + sobjName + " (" + conn.getName() + ")");

    Composite area = (Composite) super.createDialogArea(parent);

    Composite container = new RfeMarginComposite(area);
    widget = new CodeViewerWidget(container);

    String soql = Preferences.getViewDataPreviewSoql(conn, sobjName);

    // A blank saved query shows the default, e.g. sobjName Invoice gives select id, name from
    // Invoice.
    if (Dtils.isBlank(soql)){
      soql = "select id, name from " + sobjName;
    }

    widget.setText(CodeLanguage.sfsql, soql);
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void okPressed() {
    // Saves the text as shown, even when unchanged, so the default becomes the saved query once OK
    // is pressed.
    Preferences.setViewDataPreviewSoql(conn, sobjName, widget.getText());

    super.okPressed();
  }
}
