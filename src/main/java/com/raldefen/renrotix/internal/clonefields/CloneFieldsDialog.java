/*
 * Copies custom field definitions from an object on one Salesforce connection to an object on
 * another, and can grant field access to chosen profiles and permission sets. createDialogArea
 * builds the source and target pickers, the multi-select field list and the access widget, then
 * fills them from the constructor's connection, object name and fields. Changing the source
 * connection refills the source object list, and changing the source object refills the field
 * list. okPressed validates the input and confirms any overwrite, then runs cloneFields as a task:
 * it retrieves the fields from the source, renames them, saves them under the target object, adds
 * access entries, deploys to the target and removes its temporary directories.
 */
package com.raldefen.renrotix.internal.clonefields;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.PermissionSet;
import com.sforce.soap.metadata.PermissionSetFieldPermissions;
import com.sforce.soap.metadata.Profile;
import com.sforce.soap.metadata.ProfileFieldLevelSecurity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CloneFieldsDialog extends RfeTitleAreaDialog {

    private ComboConns connSource;
    private ComboConns connTarget;
    private ComboObjectPicker sourceObjectPicker;
    private ComboObjectPicker targetObjectPicker;
    private ListSelectionWidget<SobjectField> fieldsPicker;
    private NewFieldsAccessPickerWidget accessWidget;

    /**
     * Runs the copy as a progress task inside the dialog area; see okPressed.
     */
    private Refresher refresher = new Refresher();
    private Composite container;
    private Composite area;
    /**
     * Preset source connection, object name and fields; they are applied once, in
     * createDialogArea.
     */
    private Connection conn;
    private String sobjName;
    private List<SobjectField> fields;

    public CloneFieldsDialog(Shell parentShell, Connection conn, String sobjName, List<SobjectField> fields) {
        super(parentShell, CloneFieldsDialog.class.getCanonicalName(), true, true);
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

        setMessage("Select Source/Target connection details and then select list of fields to be cloned. You can also selection list of options available for copying.");
        setTitle("Bulk Clone Fields");

        area = (Composite) super.createDialogArea(parent);

        container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblSource = new Label(container, SWT.NONE);
        lblSource.setText("Source");

        connSource = new ComboConns(container);
        connSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Each source connection change rebuilds the source object list; the object callback below
        // then rebuilds the field list.
        connSource.setConnectionChangeCallback((conn) -> handleSourceConnChange(conn));

        sourceObjectPicker = new ComboObjectPicker(container, null, null, null, (sobj) -> {
            handleSourceObjectChange(sobj);
        });
        sourceObjectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblTarget = new Label(container, SWT.NONE);
        lblTarget.setText("Target");

        connTarget = new ComboConns(container);
        connTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        connTarget.setConnectionChangeCallback((conn) -> handleTargetConnChange(conn));

        // The target picker has no change callback, because okPressed reads the chosen target
        // object only when the copy starts.
        targetObjectPicker = new ComboObjectPicker(container, null, null, null, null);
        targetObjectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblFields = new Label(container, SWT.NONE);
        lblFields.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblFields.setText("Fields");

        ListSelectionOptions<SobjectField> options = new ListSelectionOptions<>();
        options.setMulti(true);
        options.setSimpleButtonsLayout(true);
        options.setLabelProvider(fld -> {
            return fld.getLabel() + " (" + fld.getName() + " - " + fld.getTypeExtended() + ")";
        });
        options.setSearchMessage("Search Fields");
        fieldsPicker = new ListSelectionWidget<SobjectField>(container, options);
        fieldsPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        Label lblAccess = new Label(container, SWT.NONE);
        lblAccess.setText("Access");

        accessWidget = new NewFieldsAccessPickerWidget(container, SWT.NONE);
        accessWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Fills the source object list for whatever connection the combo holds when created,
        // before the preset connection is applied.
        handleSourceConnChange(connSource.getConnection());
        connSource.setConnection(conn);
        if (Dtils.isNotBlank(sobjName)) {
            // The object is set before the preset fields are selected because
            // handleSourceObjectChange clears the field selection.
            sourceObjectPicker.setSobject(sobjName);
        }
        fieldsPicker.setSelectedItems(Utils.initList(fields));
        if (fields != null && !fields.isEmpty()) {
            fieldsPicker.showSelected();
        }

        // Fills the target object list; the access widget gets prosets only when this connection
        // is non-null.
        handleTargetConnChange(connTarget.getConnection());

        return area;
    }

    private void handleSourceObjectChange(SobjectSummary sobj) {
        // Loads the object's fields from the source connection and offers only custom ones,
        // because cloneFields retrieves each pick as CustomField metadata.
        List<SobjectField> fields = connSource.getConnectedConnection().getSobjectInProgress(sobj.getName()).getFields().stream()
                .filter(fld -> fld.isCustom())
                .collect(Collectors.toList());
        // Clears the selection before swapping the list, so fields picked on the previous object
        // do not carry over.
        fieldsPicker.clearSelection();
        fieldsPicker.setAvailableItems(fields);
    }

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

    private void handleTargetConnChange(Connection conn) {
        if (conn == null) {
            targetObjectPicker.setAvailableSobjects(new ArrayList<>());
        } else {
            targetObjectPicker
                    .setAvailableSobjects(conn.getSobjects(false).getSobjects().stream()
                            .filter(sobj -> sobj.isCustomFieldable())
                            .collect(Collectors.toList()));
            // Only in the non-null branch, so clearing the target connection leaves the widget's
            // proset list from the last connection.
            accessWidget.setConnection(conn);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button starts the copy; okPressed never calls super.okPressed, so the dialog
        // stays open for further copies.
        createButton(parent, IDialogConstants.OK_ID, "Copy Fields", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void okPressed() {
        List<SobjectField> fields = fieldsPicker.getSelectedItems();
        // An empty selection shows an error and keeps the dialog open.
        if (fields.isEmpty()) {
            setErrorMessage("Please select one or more Fields and try again.");
            return;
        }

        Connection sourceConn = connSource.getConnectedConnection();
        Connection targetConn = connTarget.getConnectedConnection();
        SobjectSummary sourceObj = sourceObjectPicker.getSobject();
        SobjectSummary targetObj = targetObjectPicker.getSobject();
        if (targetObj == null) {
            setErrorMessage("Please select a Target Object and try again.");
            return;
        }
        // Target object details, used only to detect selected fields that already exist there.
        SobjectDetails targetObjDetails = targetConn.getSobjectInProgress(targetObj.getName());

        // Names are normalized the way they will be deployed; a source field ns__Amount__c is
        // checked as Amount__c on the target.
        List<SobjectField> targetFields = fieldsPicker.getSelectedItems().stream()
                .filter(fld -> targetObjDetails.isValidField(getFieldName(fld.getName())))
                .collect(Collectors.toList());

        // Asks only when some fields already exist; declining aborts the whole copy, not just
        // those fields.
        if (!targetFields.isEmpty() && !Utils.openQuestion("Some Fields Exists",
                "Following selected fields already exists in target Object " + targetObj.getUILabel() +
                        ". Are you sure you want to overwrite them?" + "\n\n" +
                        Dtils.join(Dtils.mapValues(targetFields, (fld) -> fld.getName()), "\n"))) {
            return;
        }

        // The access level and profile/permset choices are read here and passed to the task as
        // plain values.
        String access = accessWidget.getAccess();
        List<Proset> prosets = accessWidget.getProsets();

        // The same selected list is both copied and counted in the progress and completion
        // messages.
        refresher.runInExecutingWidget(area, "Copying " + fields.size() + " Fields...", monitor -> {
            cloneFields(sourceConn, sourceObj, targetConn, targetObj, fields, prosets, access, monitor);
            Utils.showInfo(fields.size() + " Field(s) copied",
                    fields.size() + " Field(s) have been copied over to " + targetObj.getName()
                            + ". You can select new object/fields to be copied over or click on Close to close the dialog.");
        });
    }

    private void cloneFields(Connection sourceConn, SobjectSummary sourceObj, Connection targetConn,
            SobjectSummary targetObj, List<SobjectField> fields, List<Proset> prosets, String access, IProgressMonitor monitor) {

        // Names each field as Object.Field, so selecting Amount__c on Account retrieves
        // Account.Amount__c.
        MetadataPackage pkg = new MetadataPackage();
        for (SobjectField fld : fields) {
            pkg.add(MetadataType.CustomField, sourceObj.getName() + "." + fld.getName());
        }
        // A retrieve directory is created; the outer finally always releases it through
        // result.cleanup, even when the copy fails.
        RetrieveResult result = sourceConn.getMetadataHandler().retrieve(pkg, monitor);
        try {
            if (!result.isSuccess()) {
                throw new BusinessException("Could not retrieve metadata from Source Connection " + sourceConn.getName()
                        + " - " + result.getMessage());
            }
            MetadataPackage targetPkg = new MetadataPackage();
            try {
                // Retrieved fields come back inside CustomObject files, so each file is read and
                // its fields are taken from it.
                List<File> files = MetadataUtils.listFiles(result.getRetrieveDir(), MetadataType.CustomObject);
                for (File file : files) {
                    CustomObject obj = MetadataUtils.readFile(file, CustomObject.class);
                    for (CustomField fld : obj.getFields()) {
                        // Strips any namespace prefix, so ns__Amount__c is deployed as Amount__c
                        // under the target object.
                        fld.setFullName(getFieldName(fld.getFullName()));
                        targetPkg.add(MetadataType.CustomField, targetObj.getName() + "." + fld.getFullName());
                    }
                    // Each read object is saved under the target object's file name, so deploy
                    // applies its renamed fields to the target object.
                    targetPkg.save(MetadataType.CustomObject, MetadataUtils.getFileName(MetadataType.CustomObject, targetObj.getName()), obj);
                }

                // Any level except no_access adds profile and permission set entries to the same
                // deploy package.
                if (!access.equalsIgnoreCase("no_access")) {
                    setAccess(targetObj, fields, prosets, access, targetPkg);
                }

                DeployResult deployResult = targetConn.getMetadataHandler().deploy(targetPkg, monitor);
                // A failed deploy raises the deployment error details; the finally blocks still
                // clean up both directories.
                if (!deployResult.isSuccess()) {
                    throw new BusinessException(deployResult.getErrorDetails());
                }
            } finally {
                // Removes the generated deploy package directory, even when the deploy or file
                // handling throws.
                Dtils.deleteDirQuietly(targetPkg.getDir());
            }
        } finally {
            result.cleanup();
        }
        // Reached only when retrieve and deploy both succeeded; it re-fetches the target object's
        // details, passing true.
        targetConn.getSobject(targetObj.getName(), true, monitor);
    }

    private void setAccess(SobjectSummary targetObj, List<SobjectField> fields, List<Proset> prosets, String access,
            MetadataPackage targetPkg) {
        // Each proset adds a Profile entry, a PermissionSet entry or both, holding field
        // permissions only, one per selected field.
        for (Proset proset : prosets) {
            if (proset.isProfile()) {
                Profile profile = new Profile();
                profile.setFullName(proset.getName());
                profile.setFieldPermissions(fields.stream().map(fld -> {
                    ProfileFieldLevelSecurity sec = new ProfileFieldLevelSecurity();
                    // Uses the renamed field name, so the permission points at the deployed target
                    // field rather than the source's prefixed name.
                    sec.setField(targetObj.getName() + "." + getFieldName(fld.getName()));
                    // Only edit grants read and edit; any other level, such as read, grants read
                    // only.
                    if (access.equalsIgnoreCase("edit")) {
                        sec.setEditable(true);
                        sec.setReadable(true);
                    } else {
                        sec.setReadable(true);
                    }
                    return sec;
                }).toArray(i -> new ProfileFieldLevelSecurity[i]));
                targetPkg.add(MetadataType.Profile, profile);
            }
            if (proset.isPermset()) {
                PermissionSet permset = new PermissionSet();
                permset.setFullName(proset.getName());
                permset.setFieldPermissions(fields.stream().map(fld -> {
                    PermissionSetFieldPermissions sec = new PermissionSetFieldPermissions();
                    sec.setField(targetObj.getName() + "." + getFieldName(fld.getName()));
                    if (access.equalsIgnoreCase("edit")) {
                        sec.setEditable(true);
                        sec.setReadable(true);
                    } else {
                        sec.setReadable(true);
                    }
                    return sec;
                }).toArray(i -> new PermissionSetFieldPermissions[i]));
                targetPkg.add(MetadataType.PermissionSet, permset);
            }
        }
    }

    // Drops any namespace prefix and returns the field name with a "__c" suffix.
    private String getFieldName(String fld) {
        // Example: ns__Amount__c becomes ns__Amount, then Amount, and is returned as Amount__c;
        // Amount__c is returned unchanged. Only the text up to the first "__" is removed.
        String name = StringUtils.removeEnd(fld, "__c");
        if (name.contains("__")) {
            name = StringUtils.substringAfter(name, "__");
        }
        return name + "__c";
    }
}
