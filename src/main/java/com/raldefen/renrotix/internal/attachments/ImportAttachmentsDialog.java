/*
 * Asks for a folder of attachments to upload and whether same-named attachments should be
 * overwritten. okPressed calls validate, which needs an existing folder that lists at least one
 * entry. Only then are the path and checkbox state copied into fields for the getters, before the
 * dialog closes.
 */
package com.raldefen.renrotix.internal.attachments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for importing attachments - read the folder in which attachments are stored
 */
public class ImportAttachmentsDialog extends RfeTitleAreaDialog {
  
  /**
   * Folder chooser; validate reads its live value, and okPressed copies it into path.
   */
  private PathPicker pathPicker;
  private Text txtFolderHelp;
  private Text txtOverwriteHelp;
  private String title;
  private Button btnOverwriteIfFile;
  
  /**
   * Set only when OK succeeds, so it is null if the dialog was cancelled.
   */
  private String path;
  private boolean overwriteFiles;

  public ImportAttachmentsDialog(Shell parentShell, String title) {
    super(parentShell, "ImportAttachmentsDialog", true);
    this.title = title;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle(Dtils.firstNotBlank(title, "Import Attachments"));

    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(2, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label lblFolder = new Label(container, SWT.NONE);
    lblFolder.setText("Folder");
    
    pathPicker = new PathPicker(container, 
        new PathPickerOptions().setMode(PathMode.open).setType(PathType.folder));
    pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    new Label(container, SWT.NONE);
    txtFolderHelp = new Text(container, SWT.WRAP);
    txtFolderHelp.setText("This is the folder, which contains all attachments, which needs to be uploaded");
    txtFolderHelp.setBackground(UIResources.getColorWidgetBg());
    txtFolderHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
    Label lblSeparator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
    // The separator spans both columns. The empty Label after it fills column one of the next row,
    // so the checkbox lands in column two.
    lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    new Label(container, SWT.NONE);
    
    btnOverwriteIfFile = new Button(container, SWT.CHECK);
    btnOverwriteIfFile.setText("Overwrite if File Name Matches");
    // Checked by default, so overwriting is chosen unless the user clears it.
    btnOverwriteIfFile.setSelection(true);
    
    new Label(container, SWT.NONE);
    txtOverwriteHelp = new Text(container, SWT.WRAP);
    txtOverwriteHelp.setText("If checked, existing attachment will be overwritten with new content if File Name matches. If unchecked, then new attachment will be created with same name.");
    txtOverwriteHelp.setBackground(UIResources.getColorWidgetBg());
    txtOverwriteHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(600, 400);
  }

  @Override
  protected void okPressed() {
    // A failed check keeps the dialog open with its error, and path and overwriteFiles are left
    // untouched.
    if ( !validate()) return;

    // Read before super.okPressed(), which closes the dialog and disposes the widgets.
    path = pathPicker.getPath(); 
    overwriteFiles = btnOverwriteIfFile.getSelection();
    super.okPressed();
  }

  private boolean validate() {
    // This local shadows the field, so validation never changes the stored path.
    String path = pathPicker.getPath();
    
    if ( Dtils.isBlank(path)) {
      setErrorMessage("Please specify the directory containing attachments");
      pathPicker.setFocus();
      return false;
    }
    
    File pathFile = new File(path);
    // listFiles() is null when the path is not a readable directory
    File[] files = pathFile.listFiles();
    // A path to a plain file gives null from listFiles, and an empty folder gives length 0; both
    // fail here. A folder holding only subfolders passes, because listFiles also returns
    // directories.
    if (  !pathFile.exists() || files == null || files.length == 0) {
      setErrorMessage("Specified path doesn't exist or doesn't contain any files");
      pathPicker.setFocus();
      return false;
    }
    
    return true;
  }

  /**
   * Null unless OK was pressed with a valid folder.
   */
  public String getPath() {
    return path;
  }

  public boolean isOverwriteFiles() {
    return overwriteFiles;
  }
}
