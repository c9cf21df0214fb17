/*
 * Titled dialog that shows a message in a LongText, with an icon chosen by severity and the error
 * colour for errors. Optional details, such as a stack trace, replace the message in the same text
 * area when the user toggles them. Buttons come from RfeMessageAction entries, and a press records
 * its id for getButtonId, then runs the matching action's runner. With no actions, a single Close
 * button ends the dialog.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfeMessageDialog extends RfeTitleAreaDialog {

  public RfeMessageDialog(Shell parentShell, RfeMessageType type, String title, String message,
      Throwable exception, List<RfeMessageAction> buttons) {
    // The exception's full stack trace becomes the details text; without an exception, details
    // stay null and no details button is created.
    this(parentShell, type, title, getMessage(message, exception),
        exception == null ? null : Throwables.getStackTraceAsString(exception), buttons);
  }
  
  private static String getMessage(String message, Throwable exception) {
    if(exception == null)
      return message;

    // A non-blank message wins; otherwise a BusinessException shows its own message and other
    // exceptions show toString, which also names their class.
    return Dtils.firstNotBlank(message,
        exception instanceof BusinessException ? exception.getMessage() : exception.toString());
  }

  public RfeMessageDialog(Shell parentShell, RfeMessageType type, String title, String message) {
    // The cast picks the overload that takes a details string rather than the one that takes a
    // Throwable.
    this(parentShell, type, title, message, (String)null, null);
  }

  public RfeMessageDialog(Shell parentShell, RfeMessageType type, String title, String message,
      String details, List<RfeMessageAction> buttons) {
    super(parentShell, RfeMessageDialog.class.getSimpleName(), true);
    this.type = type;
    this.title = title;
    this.message = message;
    this.details = details;
    this.buttons = Utils.initList(buttons);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    setTitleImage(getImage());
    setTitle(title);

    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    longText = new LongText(container, true, true, false);
    longText.setBackground(UIResources.getColorWidgetBg());
    if(type == RfeMessageType.error)
      longText.setForeground(UIResources.getColorErrorFg());

    longText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    longText.setText(message);

    return area;
  }

  private Image getImage() {
    // Info and success share the same icon.
    switch (type) {
    case warning:
      return UIResources.getImage("wiz_warning.png");
    case error:
      return UIResources.getImage("wiz_error.png");
    case info:
      return UIResources.getImage("wiz_action.png");
    case success:
      return UIResources.getImage("wiz_action.png");
    default:
      return null;
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(RfeMessageDialog.class);

  /**
   * Kept apart from the action ids, which start at 500, so buttonPressed can tell the details
   * toggle from an action.
   */
  private static final int TOGGLE_DETAILS_BTN_ID = 999;
  
  private String title;
  private String message;
  private List<RfeMessageAction> buttons;
  /**
   * Holds the id given to each action, in list order, so buttonPressed maps an id back to its
   * action by index.
   */
  private List<Integer> buttonIds = new ArrayList<>();
  private int buttonId;

  private RfeMessageType type;
  private String details;
  
  private boolean showDetails;
  
  private LongText longText;
  
  private Button btnDetails;

  protected void createButtonsForButtonBar(Composite parent) {
    if(buttons == null || buttons.isEmpty()) {
      createButton(parent, IDialogConstants.OK_ID, "Close", true);
    }
    else {
      // Three actions get ids 500, 501 and 502. This local shadows the field, which only
      // buttonPressed sets.
      int buttonId = 500;
      for(RfeMessageAction button: buttons) {
        createButton(parent, buttonId, button.getLabel(), button.isDefaultAction());
        buttonIds.add(buttonId);
        buttonId++;
      }
    }
    
    // The details button exists only when details are non-blank, so toggleDetails never runs while
    // btnDetails is null.
    if(Dtils.isNotBlank(details))
      btnDetails = createButton(parent, TOGGLE_DETAILS_BTN_ID, "Show Details", false);
  }
  
  private void toggleDetails() {
    if(showDetails) {
      showDetails = false;
      btnDetails.setText("Show Details");
    }
    else {
      showDetails = true;
      btnDetails.setText("Hide Details");
    }
    
    showMessage();
  }
  
  private void showMessage() {
    if(showDetails && Dtils.isNotBlank(details)) {
      longText.setText(details);
    }
    else {
      longText.setText(message);
    }
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(600, 300);
  }

  @Override
  protected void buttonPressed(int buttonId) {
    // Recorded before any handling, so getButtonId also reports the details toggle or a press the
    // runner vetoed.
    this.buttonId = buttonId;

    if(buttonId == TOGGLE_DETAILS_BTN_ID) {
      toggleDetails();
    }
    else {
      // With no actions, the only other button is Close, which ends the dialog at once.
      if(buttons.isEmpty()) {
        super.okPressed();
      }
      else {
        // Pressing id 501 gives index 1, the second action. A runner returning false, or no runner
        // at all, leaves the dialog open.
        int actionIndex = buttonIds.indexOf(buttonId);
        RfeMessageAction action = buttons.get(actionIndex);
        if(action != null && action.getRunner() != null) {
          Boolean result = action.getRunner().apply(action);
          if(result)
            super.okPressed();
        }
      }
    }
  }

  public int getButtonId() {
    return buttonId;
  }

  
}
