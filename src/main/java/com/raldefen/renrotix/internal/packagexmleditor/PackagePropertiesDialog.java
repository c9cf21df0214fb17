/*
 * Shows a Package's full name, description, namespace prefix and version in four labelled text
 * fields, and writes edits back only on OK. createDialogArea builds the fields and fills them from
 * pkg through syncModelToUI. okPressed copies the fields back through syncUIToModel before the
 * dialog closes, and getPackage then hands the model to the caller. Cancel never calls
 * syncUIToModel, so edits typed into the fields never reach pkg.
 */
package com.raldefen.renrotix.internal.packagexmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.sforce.soap.metadata.Package;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PackagePropertiesDialog extends RfeTitleAreaDialog {

    private Package pkg;
    private Text txtName;
    private Text txtDesc;
    private Text txtNs;
    private Text txtVer;

    public PackagePropertiesDialog(Shell parentShell, Package pkg) {
        super(parentShell, "PackagePropertiesDialog", true);

        // A new Package is built on every call as the fallback argument, even when a pkg is
        // passed; the field is then read without a null check in syncModelToUI and syncUIToModel.
        this.pkg = Dtils.firstNotNull(pkg, new Package());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Package Properties");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        // Two columns: a right-aligned label, then a text field that takes the spare width, so
        // each label and field pair forms one row.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblFullName = new Label(container, SWT.NONE);
        lblFullName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFullName.setText("Full Name");

        txtName = new Text(container, SWT.BORDER);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblDescription = new Label(container, SWT.NONE);
        lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblDescription.setText("Description");

        txtDesc = new Text(container, SWT.BORDER);
        txtDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblNamespace = new Label(container, SWT.NONE);
        lblNamespace.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNamespace.setText("Namespace");

        txtNs = new Text(container, SWT.BORDER);
        txtNs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblVersion = new Label(container, SWT.NONE);
        lblVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblVersion.setText("Version");

        txtVer = new Text(container, SWT.BORDER);
        txtVer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Must run after all four Text fields exist, since syncModelToUI writes to each of them.
        syncModelToUI();
        return area;
    }

    private void syncModelToUI() {
        txtName.setText(Dtils.emptyIfNull(pkg.getFullName()));
        txtDesc.setText(Dtils.emptyIfNull(pkg.getDescription()));
        txtNs.setText(Dtils.emptyIfNull(pkg.getNamespacePrefix()));
        txtVer.setText(Dtils.emptyIfNull(pkg.getVersion()));
    }

    private void syncUIToModel() {
        pkg.setDescription(Dtils.nullIfEmpty(txtDesc.getText()));
        pkg.setFullName(Dtils.nullIfEmpty(txtName.getText()));
        pkg.setNamespacePrefix(Dtils.nullIfEmpty(txtNs.getText()));
        pkg.setVersion(Dtils.nullIfEmpty(txtVer.getText()));
    }

    @Override
    protected void okPressed() {
        // The fields are read before super.okPressed, which closes the dialog and disposes the
        // Text widgets; reading them afterwards would fail.
        syncUIToModel();

        super.okPressed();
    }

    /**
     * After OK this is pkg with the edited field values written in; after Cancel it is as it was
     * after construction.
     */
    public Package getPackage() {
        return this.pkg;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK and Cancel are offered; OK is the default button, so pressing Enter in a field
        // confirms the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        // Initial width 450 and height 300, handed to the base dialog.
        return new Point(450, 300);
    }
}
