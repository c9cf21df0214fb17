/*
 * Opens a titled dialog holding a PredicateBuilder for the named sObject, with OK and Cancel
 * buttons. The builder's joined where clause is stored when OK is pressed and can be read through
 * getPredicate after the dialog closes.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PredicateBuilderDialog extends RfeTitleAreaDialog {

    private String predicate;
    private Connection conn;
    private String sobject;
    private PredicateBuilder widget;

    /**
     * Create the dialog.
     * @param parentShell
     * @param conn 
     * @param sobject 
     */
    public PredicateBuilderDialog(Shell parentShell, Connection conn, String sobject) {
        super(parentShell, "PredicateBuilderDialog", true);
        this.conn = conn;
        this.sobject = sobject;
    }
    /**
     * Create contents of the dialog.
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(Utils.newGridLayout());
        area.setLayoutData(Utils.newGridDataFilling());
        
        Composite container = new RfeMarginComposite(area);
        
        // Resolves the sObject name to its details, which the builder and the title need.
        SobjectDetails sobj = conn.getSobjectInProgress(sobject);
        // No update callback is given. The clause is read only on OK. setSobject then shows the
        // And/Or radios and adds the first row.
        widget = new PredicateBuilder(container, conn, sobj, null);
        widget.setSobject(sobj);
        setTitle("Where Clause Builder - "+sobj.getUILabel());
        
        return area;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }
    @Override
    protected void okPressed() {
        // Read before super.okPressed, since closing the dialog disposes the widgets this text
        // comes from.
        predicate = widget.getPredicate();
        super.okPressed();
    }
    /**
     * Stays null unless the dialog was closed with OK.
     */
    public String getPredicate() {
        return this.predicate;
    }
}
