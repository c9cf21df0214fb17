/*
 * A modal, resizable confirmation dialog that shows a title, a warning image and a message in dark
 * red on white. When a connection is given, the message sits inside a ConnectionColorComposite for
 * it; otherwise it sits in a plain composite. The buttons are "Yes, Continue" (OK) and "No"
 * (Cancel). The caller reads the choice from the open() return code.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class SfdcWarningDialog extends RfeTitleAreaDialog {
    private String message;
    private String title;
    private Connection conn;

    public SfdcWarningDialog(Shell parentShell, Connection conn, String title, String message) {
        super(parentShell, "DataloadWarningDialog", false);
        this.conn = conn;
        this.title = title;
        this.message = message;
        // APPLICATION_MODAL blocks input to the application's other windows until this dialog
        // closes.
        setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(UIResources.getImage("wiz_warning.png"));
        setTitle(title);
        // The dialog area is wrapped in two nested margin composites, and the inner one is
        // returned.
        var area = new RfeMarginComposite(new RfeMarginComposite((Composite) super.createDialogArea(parent)));

        // A null connection falls back to a plain composite, so the dialog also works without one.
        Composite composite = conn != null ? new ConnectionColorComposite(area, conn) : new Composite(area, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        var txtMessage = new LongText(composite, true, true, false, false);
        txtMessage.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
        txtMessage.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        txtMessage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        txtMessage.setText(message);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so Enter confirms.
        createButton(parent, IDialogConstants.OK_ID, "Yes, Continue", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "No", false);
    }

    @Override
    protected Point getRfeInitialSize() {
        // Initial size is 550 by 300 pixels.
        return new Point(550, 300);
    }
}
