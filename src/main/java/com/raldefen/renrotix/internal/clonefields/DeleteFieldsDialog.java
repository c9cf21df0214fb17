/*
 * Deletes the chosen custom fields of one object through one metadata delete call on the
 * connection picked in the source combo. Picking a connection fills the object list with objects
 * that accept custom fields, and picking an object replaces the field list with that object's
 * custom fields. On confirmation the selection is sorted, confirmed and handed with the purge flag
 * to a task run by Refresher. That task deletes the fields, reloads the object, then rebuilds the
 * list and clears the selection on the UI thread.
 */
package com.raldefen.renrotix.internal.clonefields;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Deletes chosen custom fields from one object on a single connection through a metadata delete,
 * with an option to purge them.
 */
public class DeleteFieldsDialog extends RfeTitleAreaDialog {

    /**
     * Each connection change rebuilds the object list through handleSourceConnChange.
     * getConnectedConnection on this combo supplies the connection for field lookups and for the
     * delete.
     */
    private ComboConns connSource;
    /**
     * Its selection callback rebuilds the field list, so the fields shown always belong to the
     * object picked here.
     */
    private ComboObjectPicker sourceObjectPicker;
    private ListSelectionWidget<SobjectField> fieldsPicker;

    /**
     * Runs the delete task against the dialog area through runInExecutingWidget.
     */
    private Refresher refresher = new Refresher();
    private Composite container;
    private Composite area;
    /**
     * Preset connection, applied once in createDialogArea. sobjName and fields are the preset
     * object and field selection applied there too.
     */
    private Connection conn;
    private Label lblOptions;
    private Composite compOptions;
    /**
     * Read once in okPressed; its state becomes the purge flag of the delete options.
     */
    private Button btnPurgeFields;
    private List<SobjectField> fields;
    private String sobjName;

    /**
     * Only stores the presets, since the widgets that use them are built later in
     * createDialogArea.
     */
    public DeleteFieldsDialog(Shell parentShell, Connection conn, String sobjName, List<SobjectField> fields) {
        super(parentShell, DeleteFieldsDialog.class.getCanonicalName(), true, true);
        this.conn = conn;
        this.sobjName = sobjName;
        this.fields = fields;
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 600);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        setMessage("Select Source Connection/Object and then select list of fields to be deleted.");
        setTitle("Bulk Delete Fields");

        area = (Composite) super.createDialogArea(parent);

        container = new Composite(area, SWT.NONE);
        // Three columns: a label, then controls. The field picker and the options panel each span
        // two columns so their rows line up with the combo rows.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblSource = new Label(container, SWT.NONE);
        lblSource.setText("Source");

        connSource = new ComboConns(container);
        connSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        connSource.setConnectionChangeCallback((conn) -> handleSourceConnChange(conn));

        sourceObjectPicker = new ComboObjectPicker(container, null, null, null, (sobj) -> {
            handleSourceObjectChange(sobj);
        });
        sourceObjectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblFields = new Label(container, SWT.NONE);
        lblFields.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblFields.setText("Fields");

        ListSelectionOptions<SobjectField> options = new ListSelectionOptions<>();
        options.setMulti(true);
        options.setSimpleButtonsLayout(true);
        // Each field appears as label, then name and extended type in brackets, so fields with the
        // same label can still be told apart.
        options.setLabelProvider(fld -> {
            return fld.getLabel() + " (" + fld.getName() + " - " + fld.getTypeExtended() + ")";
        });
        options.setSearchMessage("Search Fields");
        fieldsPicker = new ListSelectionWidget<SobjectField>(container, options);
        fieldsPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        lblOptions = new Label(container, SWT.NONE);
        lblOptions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblOptions.setText("Options");

        compOptions = new Composite(container, SWT.NONE);
        GridLayout gl_compOptions = new GridLayout(1, false);
        // Zero margins keep the checkbox aligned with the other controls in the outer grid.
        gl_compOptions.marginWidth = 0;
        gl_compOptions.marginHeight = 0;
        compOptions.setLayout(gl_compOptions);
        compOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        btnPurgeFields = new Button(compOptions, SWT.CHECK);
        btnPurgeFields.setText("Purge Fields");

        // Fields are selected after the object because handleSourceObjectChange clears the field
        // selection.
        connSource.setConnection(conn);
        // A blank or null object name leaves no object chosen, so the field list keeps whatever
        // the connection handling left in it.
        if (Dtils.isNotBlank(sobjName)) {
            sourceObjectPicker.setSobject(sobjName);
        }
        // The preset list goes through Utils.initList before it is selected; the scroll below
        // happens only for a non-empty preset.
        fieldsPicker.setSelectedItems(Utils.initList(fields));
        if (fields != null && !fields.isEmpty()) {
            fieldsPicker.showSelected();
        }

        return area;
    }

    /**
     * Reads the object's fields from the connected source connection and keeps only custom ones.
     * The selection is cleared before new items are set, so it never holds fields of a different
     * object.
     */
    private void handleSourceObjectChange(SobjectSummary sobj) {
        List<SobjectField> fields = connSource.getConnectedConnection().getSobjectInProgress(sobj.getName()).getFields().stream()
                .filter(fld -> fld.isCustom())
                .collect(Collectors.toList());
        fieldsPicker.clearSelection();
        fieldsPicker.setAvailableItems(fields);
    }

    /**
     * getSobjects(false) supplies the object summaries; only those that accept custom fields are
     * offered.
     */
    private void handleSourceConnChange(Connection conn) {
        if (conn == null) {
            sourceObjectPicker.setAvailableSobjects(new ArrayList<>());
        } else {
            sourceObjectPicker
                    .setAvailableSobjects(conn.getSobjects(false).getSobjects().stream()
                            .filter(sobj -> sobj.isCustomFieldable())
                            .collect(Collectors.toList()));
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is relabelled to start the delete, and Cancel carries the Close label.
        createButton(parent, IDialogConstants.OK_ID, "Delete Fields", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void okPressed() {
        List<SobjectField> fields = fieldsPicker.getSelectedItems();
        // Sorted by label before the empty check; the confirmation lists the fields in this order.
        Collections.sort(fields, TypeUtils.compare(v -> v.getUILabel()));

        // Stops before any prompt or task starts, leaving the error in the title area.
        if (fields.isEmpty()) {
            setErrorMessage("Please select one or more Fields and try again.");
            return;
        }

        Connection sourceConn = connSource.getConnectedConnection();
        SobjectSummary sourceObj = sourceObjectPicker.getSobject();

        // Declining leaves the dialog open with nothing deleted.
        if (!Utils.openQuestion("Delete Fields?",
                "Are you sure you want to delete following fields from " + sourceObj.getName() + "\n\n"
                        + Dtils.join(Dtils.mapValues(fields, v -> v.getName()), "\n"))) {
            return;
        }

        // Checkbox state and count are captured before the task starts, so the task does not read
        // widgets for them.
        boolean purge = btnPurgeFields.getSelection();
        // The same count feeds the progress text and the final message; with 3 fields the progress
        // reads "Deleting 3 Fields...".
        int fieldsSize = fields.size();

        refresher.runInExecutingWidget(area, "Deleting " + fieldsSize + " Fields...", monitor -> {
            // A failed delete throws here, so the list refresh and the success message below do
            // not run.
            deleteFields(sourceConn, sourceObj, fields, purge, monitor);
            // The field list refresh and selection clear go through syncExec because they touch
            // widgets from inside the task.
            Utils.syncExec(() -> {
                // Rebuilds the choices from the object reloaded by deleteFields, so the removed
                // fields drop out of the list.
                handleSourceObjectChange(sourceObjectPicker.getSobject());
                fieldsPicker.clearSelection();
            });
            // With fieldsSize 2 and an object labelled Invoice, the title reads "2 Field(s)
            // Deleted" and the message names Invoice.
            Utils.showInfo(fieldsSize + " Field(s) Deleted",
                    fieldsSize + " Field(s) have been deleted from " + sourceObj.getUILabel()
                            + ". You can select new Fields to be Deleted or click on Close button to close the dialog.");
        });

    }

    /**
     * Runs inside the task and gets every input as a parameter rather than reading widgets. It
     * throws BusinessException when the delete fails.
     */
    private void deleteFields(Connection sourceConn, SobjectSummary sourceObj, List<SobjectField> fields,
            boolean purgeFields, IProgressMonitor monitor) {
        // Metadata full names take the form "Object.Field".
        List<String> fullNames = fields.stream().map(fld -> sourceObj.getName() + "." + fld.getName()).collect(Collectors.toList());
        DeployOptions options = new DeployOptions();
        // Rollback on error plus a single package make the delete all-or-nothing. If any field
        // fails, none are removed, and BusinessException carries the error details.
        options.setRollbackOnError(true);
        options.setSinglePackage(true);
        // With purge set, deleted fields skip the recycle bin and cannot be restored from it.
        options.setPurgeOnDelete(purgeFields);
        // All names go in one request, e.g. "Invoice__c.Amount__c" and "Invoice__c.Status__c" for
        // two fields, under the options set above.
        DeployResult deployResult = sourceConn.getMetadataHandler().deleteMetadata(MetadataType.CustomField, fullNames, options,
                monitor);
        if (!deployResult.isSuccess()) {
            throw new BusinessException(deployResult.getErrorDetails());
        }
        // Reloads the object so the refreshed field list no longer shows the deleted fields.
        sourceConn.getSobject(sourceObj.getName(), true, monitor);
    }
}
