/*
 * Titled dialog that shows an object and an Id in two read-only text fields above a bordered
 * scrolling area, with OK and Cancel buttons that carry icons. The layout is a two-column grid:
 * labels sit right-aligned in the first column, text fields stretch across the second, and the
 * scrolling area spans both columns and takes the remaining height. The starting size comes from
 * getRfeInitialSize, and the constructor passes a fixed dialog id string to the base class.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.ui.model.ObjectComponent;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class InsertUpdateRecordDialog extends RfeTitleAreaDialog {
    private Text txtObject;
    private Text txtId;
    private ObjectComponent object = null;
    private DMLMode mode = null;

    public InsertUpdateRecordDialog(Shell parentShell) {
        super(parentShell, "InsertUpdateRecordDialog", false);
        // Turns help off right after the base constructor, so the dialog offers no help control.
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Sets the title image, message and title on the dialog's title area before the content
        // area is built.
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/insert_update.png"));
        setMessage("Insert Update Message");
        setTitle("Insert Update Title");
        Composite area = (Composite) super.createDialogArea(parent);
        // An inner composite carries the grid so the base area's own layout is left alone, and
        // FILL_BOTH lets it grow with the dialog.
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblObject = new Label(container, SWT.NONE);
        lblObject.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblObject.setText("Object");

        txtObject = new Text(container, SWT.BORDER);
        // Not editable, so both text fields only display values.
        txtObject.setEditable(false);
        txtObject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblId = new Label(container, SWT.NONE);
        lblId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblId.setText("Id");

        txtId = new Text(container, SWT.BORDER);
        txtId.setEditable(false);
        txtId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        ScrolledComposite fieldsComposite = new ScrolledComposite(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        fieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // Expanding both ways makes any content placed in the scrolled area fill its visible
        // region.
        fieldsComposite.setExpandHorizontal(true);
        fieldsComposite.setExpandVertical(true);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so pressing Enter in the dialog triggers it.
        Button btnOk = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        btnOk.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/accept.png"));

        Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        btnCancel.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/delete.png"));
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed starting size in pixels, returned through the base class's size hook instead of
        // getInitialSize.
        return new Point(570, 417);
    }
}
