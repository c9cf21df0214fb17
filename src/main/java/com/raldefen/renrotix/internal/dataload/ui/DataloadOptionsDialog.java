/*
 * Lays out the Dataload Settings dialog: a one-column container holding a two-column Notification
 * Settings group, where each row pairs a right-aligned label with a text field for emails or a
 * Slack webhook. The text fields stretch across the row, while the group fills the dialog in both
 * directions. Only OK and Cancel buttons are shown, and the dialog opens at a fixed size.
 */
package com.raldefen.renrotix.internal.dataload.ui;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DataloadOptionsDialog extends RfeTitleAreaDialog {
    /**
     * Null until createDialogArea runs, since that method creates both text widgets.
     */
    private Text txtEmails;
    private Text txtSlackWebhook;

    public DataloadOptionsDialog(Shell parentShell) {
        super(parentShell, "DataloadOptionsDialog", false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Dataload Settings");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // The group grabs extra space both ways, so it grows with the dialog, while each text
        // field grows only horizontally.
        Group grpNotificationSettings = new Group(container, SWT.NONE);
        grpNotificationSettings.setLayout(new GridLayout(2, false));
        grpNotificationSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        grpNotificationSettings.setText("Notification Settings");
        
        Label lblNotificationEmails = new Label(grpNotificationSettings, SWT.NONE);
        lblNotificationEmails.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblNotificationEmails.setText("Emails");

        txtEmails = new Text(grpNotificationSettings, SWT.BORDER);
        txtEmails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lblSlackWebhook = new Label(grpNotificationSettings, SWT.NONE);
        lblSlackWebhook.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblSlackWebhook.setText("Slack Webhook");

        txtSlackWebhook = new Text(grpNotificationSettings, SWT.BORDER);
        txtSlackWebhook.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so Enter triggers it.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed starting size of 600 by 400.
        return new Point(600, 400);
    }

}
