/*
 * Builds a title-area dialog form for a database account. createDialogArea adds a container
 * beneath the title area that holds the account name row and a group with the engine type combo
 * and the connection text fields, keeping each text field in an instance field.
 * createButtonsForButtonBar then adds OK and Cancel to the button bar.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for database connection details: name, engine type, host, port, instance, username and
 * password.
 */
public class DatabaseAccountDialog extends RfeTitleAreaDialog {
    /**
     * Declared as SWT Text while the others use RfeText, so RfeText must be a Text subclass for
     * the assignment below to compile.
     */
    private Text txtPort;
    private RfeText txtInstance;
    private RfeText txtName;
    private RfeText txtHost;
    private RfeText txtUsername;
    private RfeText txtPassword;

    public DatabaseAccountDialog(Shell parentShell) {
        super(parentShell, DatabaseAccountDialog.class.getSimpleName(), true);
    }

    @Override
    protected Point getRfeInitialSize() {
        // Point takes width first, then height, so the dialog starts 600 wide and 400 high.
        return new Point(600, 400);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Database Account");
        // The superclass result is cast to Composite so that children can be added to it, and the
        // title is set just before it is built.
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        // Two columns, so each label sits to the left of its field.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        new RfeLabel(container, "Data Account Name", "Short name for this Database Account. For ex., prd-oracle or dev-01");
        txtName = new RfeText(container);

        Group grpDatabaseDetails = new Group(container, SWT.NONE);
        grpDatabaseDetails.setText("Database Details");
        GridLayout gl_grpDatabaseDetails = new GridLayout(2, false);
        // Zero margins keep the group from adding an inset around its fields.
        gl_grpDatabaseDetails.marginHeight = 0;
        gl_grpDatabaseDetails.marginWidth = 0;
        grpDatabaseDetails.setLayout(gl_grpDatabaseDetails);
        // The group spans both container columns and grows in both directions.
        grpDatabaseDetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        new RfeLabel(grpDatabaseDetails, "Database Type", "Type of the database engine");
        // Unlike the text fields, this combo is not kept in a field. Its entries come from
        // getDatabaseTypes, and the last argument is an empty string.
        new KeyValueCombo(grpDatabaseDetails, getDatabaseTypes(), "");

        new RfeLabel(grpDatabaseDetails, "Database Host", "The server ip address where this database is running");
        txtHost = new RfeText(grpDatabaseDetails);

        new RfeLabel(grpDatabaseDetails, "Database Port", "The server port number");
        // The port is entered as free text, and nothing in this method checks that it is numeric.
        txtPort = new RfeText(grpDatabaseDetails);

        new RfeLabel(grpDatabaseDetails, "Database Instance", "Some databases needs instance name. For ex., PostgreSQL");
        txtInstance = new RfeText(grpDatabaseDetails);

        new RfeLabel(grpDatabaseDetails, "Database Username", "Username to connect the database with");
        txtUsername = new RfeText(grpDatabaseDetails);

        new RfeLabel(grpDatabaseDetails, "Database Password", "Password for username specified above");
        txtPassword = new RfeText(grpDatabaseDetails);
        // The outer area from the superclass is returned rather than container, since
        // createDialogArea returns the dialog area control.
        return area;
    }

    /**
     * mapOf takes alternating key/value arguments: engine id first, then the label shown in the
     * combo.
     */
    private Map<String, String> getDatabaseTypes() {
        return Dtils.mapOf("postgresql", "PostgresSQL", "mysql", "MySql", "oracle", "Oracle", "sqlserver",
                "SQL Server");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The trailing true makes OK the shell's default button, so pressing Enter selects it.
        // Cancel is not the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    public DataAccount getDataAccount() {
        return null;
    }

}
