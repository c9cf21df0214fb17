/*
 * Lets the user paste a JSON version-check response and start an update from it instead of
 * querying the server. On OK, the text is parsed into a CheckVersionResponse. Only a parse that
 * succeeds schedules a RenrotixUpdateJob and closes the dialog; otherwise an error message is
 * shown and the dialog stays open for editing.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class UpdateFromConfigDialog extends RfeTitleAreaDialog {
  /**
   * Assigned in createDialogArea, which therefore has to run before okPressed reads from it.
   */
  private CodeViewerWidget widget;

  public UpdateFromConfigDialog(Shell parentShell) {
    super(parentShell, UpdateFromConfigDialog.class.getSimpleName(), true);
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(800, 600);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle("Update Renrotix (from Config)");
    setMessage("Enter the json contents given by the support team below and click Ok");

    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    widget = new CodeViewerWidget(container, false, false, false, CodeLanguage.json);
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // OK is the default button, so pressing Enter triggers okPressed.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void okPressed() {
    // Blank input gets its own message instead of a JSON parse error.
    if (Dtils.isBlank(widget.getText())) {
      setErrorMessage("Please enter the json contents given by the support team and try again");
      return;
    }

    CheckVersionResponse resp = null;
    try {
      resp = JsonMapper.INSTANCE.toObject(widget.getText(), CheckVersionResponse.class);
    } catch (Exception e) {
      // The root cause is shown because wrapping exceptions can hide the actual parse error.
      // Returning without calling super keeps the dialog open.
      setErrorMessage("Error parsing the json ["+Throwables.getRootCause(e).getMessage()+"]. Please re-enter the contents and try again");
      return;
    }

    // The job runs in the background, so the dialog closes at once without waiting for the
    // downloads.
    Utils.scheduleJob(new RenrotixUpdateJob(resp));
    super.okPressed();
  }

}
