/*
 * Dialog that starts a product update from an update file and an updater file chosen by the user.
 * On OK, validate checks the update path. initUpdate then builds a CheckVersionResponse and an
 * UpdateInfo from the two paths and passes them to UpdateStarter.initUpdate before the dialog
 * closes. The update path may be an existing local file or any text starting with http. The
 * updater path is not checked, and defaultUpdater is used when it is blank.
 */
package com.raldefen.renrotix.internal.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.license.common.update.CheckVersionResponseStatus;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.update.UpdateInfo;
import com.raldefen.renrotix.internal.update.UpdateStarter;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ManualProductUpdateDialog extends RfeTitleAreaDialog {
  
  /**
   * Used by initUpdate whenever the updater picker is blank.
   */
  private String defaultUpdater = "https://downloads.example/updater/product-updater-3.1.0.jar";
  private PathPicker txtUpdater;
  private PathPicker txtUpdate;
  
  public ManualProductUpdateDialog(Shell parentShell) {
    super(parentShell, RfeTitleAreaDialog.class.getSimpleName(), true);
    setHelpAvailable(false);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    setMessage("Specify the update and updater url you would have received from support team and click ok.");
    setTitle("Manual Product Update");
    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(2, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    
    Label lblUpdater = new Label(container, SWT.NONE);
    lblUpdater.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblUpdater.setText("Updater File");
    
    // Both pickers are set up in open mode for files.
    txtUpdater = new PathPicker(container, new PathPickerOptions().setMode(PathMode.open).setType(PathType.file));
    txtUpdater.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    Label lblUpdate = new Label(container, SWT.NONE);
    lblUpdate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblUpdate.setText("Update File");
    
    txtUpdate = new PathPicker(container, new PathPickerOptions().setMode(PathMode.open).setType(PathType.file));
    txtUpdate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    return area;
  }

  @Override protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  @Override
  protected Point getRfeInitialSize() {
    return new Point(700, 400);
  }
  
  /**
   * validate runs first. On failure it has already set an error message, and returning here keeps
   * the dialog open. The update is started before the dialog closes.
   */
  @Override protected void okPressed() {
    if (!validate()) {
      return;
    }
    initUpdate();
    super.okPressed();
  }
  
  private void initUpdate() {
    String updateFile = txtUpdate.getPath();
    // A blank or null updater path gives defaultUpdater.
    String updaterFile = Dtils.firstNotBlank(txtUpdater.getPath(), defaultUpdater);
    // The version is the text between the "renrotix-" marker and the next hyphen in the base name.
    // For example, base name renrotix-5.2.1-win64 gives 5.2.1. Without the marker or a following
    // hyphen, the version is null.
    String newVersion = StringUtils.substringBetween(FilenameUtils.getBaseName(updateFile), "renrotix-", "-");
    // The response is filled in as if a version check had reported a full release as available,
    // with both download URLs set to the chosen paths.
    CheckVersionResponse versionResp = new CheckVersionResponse();
    versionResp.setLatestVersion(newVersion);
    versionResp.setManualInstall(false);
    versionResp.setReleaseType("full");
    versionResp.setStatus(CheckVersionResponseStatus.available);
    versionResp.setUpdateDownloadUrl(updateFile);
    versionResp.setUpdaterDownloadUrl(updaterFile);

    UpdateInfo info = new UpdateInfo();
    info.setNewVersion(versionResp);
    info.setUpdateFile(new File(updateFile));
    info.setUpdaterFile(new File(updaterFile));
    info.setManual(false);
    
    UpdateStarter.initUpdate(info);
  }

  /**
   * Returns false with an error message when the update path is blank, or when it neither starts
   * with http nor names an existing file. For example, any value beginning with http passes
   * unchecked, while a local path to a deleted file fails.
   */
  private boolean validate() {
    if (Dtils.isBlank(txtUpdate.getPath())) {
      setErrorMessage("Please specify valid update file");
      return false;
    }
    if (!txtUpdate.getPath().startsWith("http") && !new File(txtUpdate.getPath()).exists()) {
      setErrorMessage("Specified update file doesn't exist");
      return false;
    }
    return true;
  }
  
}
