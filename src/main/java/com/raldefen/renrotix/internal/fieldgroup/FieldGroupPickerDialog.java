/*
 * Shows a multi-select list of field groups for one connection and object and records what the
 * user picks. createDialogArea fills the list with the standard groups followed by the custom
 * groups that FieldGroupService loads for this connection and object. Pressing OK or
 * double-clicking runs okPressed, which stores the selection and closes only when getSelections
 * returns something. Callers read the result through getFieldGroups after the dialog closes; it
 * stays null if okPressed never stored a selection.
 */
package com.raldefen.renrotix.internal.fieldgroup;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListContentProvider;
import com.raldefen.renrotix.internal.common.RfeDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FieldGroupPickerDialog extends RfeDialog {
    private List<FieldGroup> fieldGroups;
    private Connection conn;
    private String sobject;
    private ListViewer listViewer;

    public FieldGroupPickerDialog(Shell parentShell, Connection conn, String sobject) {
        super(parentShell);
        this.conn = conn;
        this.sobject = sobject;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        // SWT.MULTI lets several groups be picked at once, which is why the result is a list.
        listViewer = new ListViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        org.eclipse.swt.widgets.List list = listViewer.getList();
        // A double-click acts like OK, so it goes through the same empty-selection check in
        // okPressed.
        list.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                okPressed();
            }
        });
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        listViewer.setContentProvider(new ListContentProvider());
        listViewer.setLabelProvider(Utils.newLabelProvider(obj -> ((FieldGroup) obj).getName()));

        // Standard groups come first, then the custom groups, which the service binds to conn and
        // reads from the workspace file only on first use.
        List<FieldGroup> fgs = Dtils.listOf(FieldGroupService.instance.getStandardFieldGroups());
        fgs.addAll(FieldGroupService.instance.getFieldGroups(conn, sobject));
        listViewer.setInput(fgs);

        return container;
    }

    @Override
    protected void okPressed() {
        Object selection = Utils.getSelections(listViewer);
        // When getSelections returns null, the method returns before super.okPressed, so the
        // dialog stays open and fieldGroups keeps its earlier value.
        if (selection == null) {
            return;
        }

        // The cast assumes getSelections returns a List of the FieldGroup items fed to the viewer.
        this.fieldGroups = (List<FieldGroup>) selection;

        super.okPressed();
    }

    public List<FieldGroup> getFieldGroups() {
        return fieldGroups;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(500, 300);
    }

}
