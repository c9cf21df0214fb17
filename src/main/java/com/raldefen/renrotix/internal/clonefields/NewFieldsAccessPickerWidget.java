/*
 * Composite holding an access level combo (No Access, Read or Edit) and a picker of profiles and
 * permission sets. The owning dialog calls setConnection to load a connection's prosets. It then
 * reads getAccess and getProsets when building field permissions for deployment.
 */
package com.raldefen.renrotix.internal.clonefields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.ProsetPickerText;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class NewFieldsAccessPickerWidget extends Composite {

    private KeyValueCombo cboAccessType;
    private ProsetPickerText prosetPicker;

    /**
     * Create the composite.
     */
    public NewFieldsAccessPickerWidget(Composite parent, int style) {
        super(parent, style);
        setLayout(Utils.newGridLayout(1, 0, 0));
        setLayoutData(Utils.newGridDataFillingHorizontal());

        Composite compAccess = new RfeFillingComposite(this, SWT.NONE, 3);
        compAccess.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        // Maps each key to its label, and Edit is preselected.
        cboAccessType = new KeyValueCombo(compAccess, Dtils.mapOf("no_access", "No Access", "read", "Read", "edit", "Edit"), "edit");

        Label lblProfilePermSets = new Label(compAccess, SWT.NONE);
        lblProfilePermSets.setText("Profiles/Permsets");

        prosetPicker = new ProsetPickerText(compAccess);
        prosetPicker.setLayoutData(Utils.newGridDataFillingHorizontal());
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Each call replaces both the available and the selected prosets with those of the given
     * connection. Only system admin prosets are preselected, and conn must not be null.
     */
    public void setConnection(Connection conn) {
        if (prosetPicker != null) {
            prosetPicker.setAvailableItems(conn.getProsetHandler().getProsets());
            prosetPicker.setSelectedItems(conn.getProsetHandler().getProsets().stream()
                    .filter(p -> p.isSystemAdmin()).collect(Collectors.toList()));
        }
    }

    public String getAccess() {
        // The dialog compares this value with "no_access" and "edit" to decide what access to
        // grant.
        return cboAccessType.getText();
    }

    public List<Proset> getProsets() {
        // Returns the picker's current selection, which the dialog uses as the profiles and
        // permission sets that receive access.
        return prosetPicker.getSelection();
    }

}
