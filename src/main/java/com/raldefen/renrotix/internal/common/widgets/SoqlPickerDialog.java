/*
 * A dialog that hosts a SoqlPickerWidget for one connection, seeded with an existing query and the
 * include-deleted flag. Pressing OK reads the query from the widget. A blank query shows an error
 * and keeps the dialog open. getSoql returns the constructor value until OK is pressed, and
 * afterwards the last value read.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SoqlPickerDialog extends RfeTitleAreaDialog {
    private Connection conn;
    private SoqlPickerWidget widget;
    private boolean includeDeletedRecords;
    private String soql;
    
    public SoqlPickerDialog(Shell parentShell, Connection conn, boolean includeDeletedRecords, String soql) {
        super(parentShell, "SoqlPickerDialog", true);
        this.conn = conn;
        this.includeDeletedRecords = includeDeletedRecords;
        this.soql = soql;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // conn must be non-null: its name is read for the title, and it colours the container.
        var area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));

        var container = new ConnectionColorComposite(area, conn);

        widget = new SoqlPickerWidget(container, conn, soql, this);
        widget.setIncludeDeleted(includeDeletedRecords);
        
        setTitle("Enter/Build Soql - " + conn.getName());
        
        return area;
    }

    // Create the ok / cancel buttons
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The field is overwritten before validation. A rejected blank attempt therefore replaces
        // the seed value even if the user then cancels.
        soql = widget.getQuery();
        if (Dtils.isBlank(soql)) {
            // Returning without calling super keeps the dialog open so the query can be corrected.
            setErrorMessage("Please specify a valid soql");
            return;
        }
        super.okPressed();
    }

    public String getSoql() {
        return soql;
    }
    
    @Override
    protected Point getRfeInitialSize() {
        // Initial size is 800 by 600 pixels.
        return new Point(800, 600);
    }
}
