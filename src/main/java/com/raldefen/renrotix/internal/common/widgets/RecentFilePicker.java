/*
 * Modal dialog that lists RecentFilesService file names, narrows them as the user types a pattern,
 * and on OK keeps the one selected name for getSelection. The list is rebuilt from the service on
 * every text change, and double-clicking an entry acts like OK. getSelection stays null unless OK
 * succeeded, so callers check the dialog result first, as PathPicker does.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RecentFilePicker extends Dialog {
  private Text txtPattern;
  private List list;
  private String selectedFile;

  /**
   * Create the dialog.
   * @param parentShell
   */
  public RecentFilePicker(Shell parentShell) {
    super(parentShell);
    setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
  }

  /**
   * Create contents of the dialog.
   * @param parent
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    container.setLayout(new GridLayout(1, false));

    txtPattern = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
    txtPattern.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Down arrow moves focus from the search field to the list, so entries can be chosen from
        // the keyboard.
        if (e.keyCode == SWT.ARROW_DOWN) {
          list.setFocus();
        }
      }
    });
    txtPattern.addModifyListener(e -> {
        setFiles(txtPattern.getText());
    });
    txtPattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    txtPattern.setMessage("Enter search pattern");

    list = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    list.addMouseListener(Utils.mouseDoubleClick(event -> okPressed()));
    list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    list.setFont(Utils.getGridTextFont());

    // A null pattern lists every recent file when the dialog opens.
    setFiles(null);
    return container;
  }

  private void setFiles(String pattern) {
    Stream<String> files = RecentFilesService.INSTANCE.getFileNames().stream();
    if (StringUtils.isNotBlank(pattern)) {
      // The typed text is wrapped in asterisks before WildCardCompare.matches, so ab is tested as
      // *ab*.
      files = files.filter(file -> WildCardCompare.matches(file, "*" + pattern + "*"));
    }

    // Null names are dropped before the array goes to the list.
    list.setItems(files.filter(Objects::nonNull).toArray((int i) -> new String[i]));
  }

  /**
   * Create contents of the button bar.
   * @param parent
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  /**
   * Return the initial size of the dialog.
   */
  @Override
  protected Point getInitialSize() {
    return new Point(700, 500);
  }

  @Override
  protected void okPressed() {
    // The list is created without SWT.MULTI, so the count is 0 or 1. With nothing selected, an
    // error goes to the status line and the dialog stays open.
    if (list.getSelectionCount() != 1) {
      Utils.setStatusError("Please select a file and try again");
      return;
    }

    selectedFile = list.getSelection()[0];
    super.okPressed();
  }

  public String getSelection() {
    return selectedFile;
  }

}
