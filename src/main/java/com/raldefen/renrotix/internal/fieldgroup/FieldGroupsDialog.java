/*
 * Wraps a FieldGroupsWidget in a titled dialog for managing the custom field groups of one
 * connection and object. The widget does the listing, the context-menu actions and its own refresh
 * on field group events. The dialog adds only the title, the message and a single close button.
 */
package com.raldefen.renrotix.internal.fieldgroup;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FieldGroupsDialog extends RfeTitleAreaDialog {
    private String sobject;
    private Connection conn;
    private FieldGroupsWidget widget;

    public FieldGroupsDialog(Shell parentShell, Connection conn, String sobject) {
        super(parentShell, "FieldGroupsDialog", true);
        this.conn = conn;
        this.sobject = sobject;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        this.setTitle("Manage Field Groups");
        this.setMessage("You can manage Field Groups from this dalog. Right click on the grid to create or edit Field Groups");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new RfeMarginComposite(area, SWT.NONE);

        // The widget refreshes itself from service events, so the dialog does not reload it after
        // edits.
        widget = new FieldGroupsWidget(container, conn, sobject);

        return area;

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button uses the OK id with a Close label, so closing the dialog goes through
        // the normal OK path.
        createButton(parent, IDialogConstants.OK_ID,
            IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }
}
