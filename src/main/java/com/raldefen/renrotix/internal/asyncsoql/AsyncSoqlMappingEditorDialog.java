/*
 * Modal dialog that edits a list of async SOQL mapping rows through AsyncSoqlMappingEditorWidget,
 * and hands the caller's callback to the widget so it can fetch field lists. The constructor's
 * list goes to the widget. On OK, widget.validate(true) must pass before mapping switches to the
 * widget's list, so after Cancel getMapping still returns the list that was passed in. Callers
 * such as AsyncSoqlDialog read getMapping only after open returns OK.
 */
package com.raldefen.renrotix.internal.asyncsoql;

import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlMappingEntry;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.DialogSizes;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AsyncSoqlMappingEditorDialog extends RfeTitleAreaDialog {
  
  private AsyncSoqlMappingEditorWidget widget;
  private List<AsyncSoqlMappingEntry> mapping;
  private String title;
  private AsyncSoqlMappingCallback callback;
  
  public AsyncSoqlMappingEditorDialog(Shell parentShell, String title, List<AsyncSoqlMappingEntry> mapping, AsyncSoqlMappingCallback callback) {
    super(parentShell, AsyncSoqlMappingEditorDialog.class.getSimpleName(), true);
    this.title = title;
    this.mapping = mapping;
    this.callback = callback;
    // Turns on the help control in the dialog.
    setHelpAvailable(true);
  }
  
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    
    widget = new AsyncSoqlMappingEditorWidget(container, mapping, callback, this);
    widget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    setTitle(this.title);
    return area;
  }
  
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  /**
   * Uses the shared extra-large size, since the mapping table needs room.
   */
  protected Point getRfeInitialSize() {
    return DialogSizes.xlarge;
  }
  
  public List<AsyncSoqlMappingEntry> getMapping(){
    return mapping;
  }
  
  /**
   * A failed validation keeps the dialog open and leaves mapping unchanged.
   */
  @Override
  protected void okPressed() {
    if(!widget.validate(true)) {
      return;
    }
    this.mapping = widget.getMapping();
    super.okPressed();
  }
  
  
}
