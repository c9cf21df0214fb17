/*
 * Collects a target folder, a file name pattern and an overwrite flag for an attachment export.
 * createDialogArea lays the inputs out in a two-column grid, with each input row followed by a
 * help row. okPressed runs validate and copies the widget values into plain fields only when
 * validation passes, so callers should read the getters after open() reports OK. Until then
 * getSaveToDir is null, isOverwriteFiles is false and getFileNamePattern still returns the
 * constructor value.
 */
package com.raldefen.renrotix.internal.attachments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.ui.UIResources;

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
 * A dialog to get user input for exporting attachments
 */
public class ExportAttachmentsDialog extends RfeTitleAreaDialog {
  /**
   * Folder chooser in open/folder mode; its path is read on OK.
   */
  private PathPicker pathPicker;
  private String title;
  private boolean overwriteFiles;
  private String saveToDir;
  private Text txtFileNamePattern;
  /**
   * Starts as the constructor argument and is used to pre-fill the text field, then is replaced by
   * the field's text when OK succeeds.
   */
  private String fileNamePattern;
  private Button btnOverwriteFiles;

  public ExportAttachmentsDialog(Shell parentShell, String title, String fileNamePattern) {
    super(parentShell, "ImportAttachmentsDialog", true);
    this.title = title;
    this.fileNamePattern = fileNamePattern;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // Passes the caller's title with a fixed text as the second argument.
    setTitle(Dtils.firstNotBlank(title, "Import Attachments"));

    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    // Column one holds the labels and column two the inputs. Each help row puts an empty Label in
    // column one so its text sits under the input.
    container.setLayout(new GridLayout(2, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label lblFolder = new Label(container, SWT.NONE);
    lblFolder.setText("Folder");
    
    pathPicker = new PathPicker(container, 
        new PathPickerOptions().setMode(PathMode.open).setType(PathType.folder));
    pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    new Label(container, SWT.NONE);
    Text lblSaveToDir = new Text(container, SWT.WRAP);
    lblSaveToDir.setText("Attachments will be exported to this folder");
    // Gives the wrapping Text the widget background so it reads as help text rather than as an
    // input box.
    lblSaveToDir.setBackground(UIResources.getColorWidgetBg());
    lblSaveToDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            
    
    Label lblFileName = new Label(container, SWT.NONE);
    lblFileName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblFileName.setText("File Name Pattern");
    
    txtFileNamePattern = new Text(container, SWT.BORDER);
    txtFileNamePattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    txtFileNamePattern.setText(Dtils.emptyIfNull(fileNamePattern));
    
    new Label(container, SWT.NONE);
    Text lblFileNamePattern = new Text(container, SWT.WRAP);
    // The variables named here are only shown to the user; this class does not expand them.
    lblFileNamePattern.setText("The pattern to use to construct the file names. You can use variables ${parent_id}, ${attachment_id} and ${file_name} to construct the pattern");
    lblFileNamePattern.setBackground(UIResources.getColorWidgetBg());
    lblFileNamePattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
    Label lblOverwriteFiles = new Label(container, SWT.NONE);
    lblOverwriteFiles.setText("Overwrite Files");
    
    // No initial selection is set, so the flag stays false unless the user ticks it.
    btnOverwriteFiles = new Button(container, SWT.CHECK);
  
    new Label(container, SWT.NONE);
    Text lblOverwrite = new Text(container, SWT.WRAP);
    lblOverwrite.setText("If checked, file will be overwritten if an existing file already exists in the directory");
    lblOverwrite.setBackground(UIResources.getColorWidgetBg());
    lblOverwrite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    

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
    // On failure the dialog stays open showing the error, and no fields are changed.
    if ( !validate()) return;

    // Values must be copied before super.okPressed(), which closes the dialog and disposes these
    // widgets.
    saveToDir = pathPicker.getPath(); 
    fileNamePattern = txtFileNamePattern.getText(); 
    overwriteFiles = btnOverwriteFiles.getSelection();
    super.okPressed();
  }

  /**
   * The folder is checked before the pattern, and the first blank one gets the message and the
   * focus. For example, with both fields empty, only the folder error is shown.
   */
  private boolean validate() {
    if ( Dtils.isBlank(pathPicker.getPath())) {
      setErrorMessage("Please specify the directory containing attachments");
      pathPicker.setFocus();
      return false;
    }
    
    if ( Dtils.isBlank(txtFileNamePattern.getText())) {
      setErrorMessage("Please specify the File Name Pattern");
      txtFileNamePattern.setFocus();
      return false;
    }

    return true;
  }

  /**
   * Null until OK succeeds.
   */
  public String getSaveToDir() {
    return saveToDir;
  }
  
  public String getFileNamePattern() {
    return this.fileNamePattern;
  }

  public boolean isOverwriteFiles() {
    return overwriteFiles;
  }
}
