/*
 * A dialog that asks the user to pick a connection from a connection combo. OK stores the
 * selection for getConnection, but with nothing chosen it shows an error and stays open. It opens
 * at 500x200, or 700x280 on Windows, unless bounds were saved for it.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class SelectConnectionDialog extends RfeTitleAreaDialog {
    private ComboConns connectionWidget;
    private Connection connection;

    public SelectConnectionDialog(Shell parentShell) {
        // Uses the modal constructor variant.
        super(parentShell, "SelectConnectionDialog", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Select the Connection to complete the Operation");
        setTitle("Select Connection");

        setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/connection_wiz.gif"));

        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        this.connectionWidget = new ComboConns(container);
        connectionWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so pressing Enter also runs the selection check in okPressed.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(500, 200);
    }

    /**
     * Returns null until OK is pressed with a connection selected.
     */
    public Connection getConnection() {
        return connection;
    }

    @Override
    protected void okPressed() {
        // With no selection the dialog stays open. The error appears in the header and clears
        // itself after a minute.
        if (this.connectionWidget.getConnection() == null) {
            setErrorMessage(
                    "Please select a connection or if there are no connections, create one from Manage Connections screen.");
            return;
        }

        this.connection = this.connectionWidget.getConnection();
        super.okPressed();
    }
}
