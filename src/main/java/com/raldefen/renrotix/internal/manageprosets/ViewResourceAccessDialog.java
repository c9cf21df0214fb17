/*
 * Shows which profiles and permission sets grant access to a list of objects or fields on one
 * connection, in a read-only grid. createDialogArea builds the toolbar and grid into a shared
 * container and then calls refresh, which the toolbar's refresh button can also trigger again.
 * refresh runs getAccess through the Refresher. getAccess picks a SOQL query by resource type and
 * maps every returned record to one ProsetAccess row. The rows, or on failure the error message,
 * are then pushed to the grid or toolbar on the UI thread.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetAccess;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection, resource type and resource names are fixed at construction. Every refresh reruns
 * the same query against them, so new data needs only a refresh, not a new dialog.
 */
public class ViewResourceAccessDialog extends RfeTitleAreaDialog {
    private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.editor.objecteditor.ViewFieldAccessDialog");
    private RfeToolBar tb;
    /**
     * Runs each fetch as a task attached to the container widget, labelled with a progress
     * message.
     */
    private Refresher refresher = new Refresher();
    private Composite container;
    private DatatableGrid<ProsetAccess> grid;
    /**
     * Used twice: joined into the dialog title and turned into the IN clause of whichever query
     * getAccess chooses.
     */
    private List<String> resources;
    private Connection conn;
    private ProsetResourceType type;

    public ViewResourceAccessDialog(Shell parentShell, Connection conn, ProsetResourceType type, List<String> resources) {
        super(parentShell, ViewResourceAccessDialog.class.getSimpleName(), true, true);
        this.conn = conn;
        this.type = type;
        this.resources = resources;
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed starting size of 800 by 600, returned for every instance regardless of how many
        // resources are passed.
        return new Point(800, 600);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        setTitle("Access for " + Dtils.toSpacedCsv(resources));

        Composite area = (Composite) super.createDialogArea(parent);
        // Parent of both the toolbar and the grid, and the widget the refresher runs against, so
        // it must exist before createToolbar and refresh.
        container = new RfeMarginComposite(area);

        // The toolbar is made before the grid because the grid's status consumer writes to tb.
        // refresh runs last, since it fills both.
        createToolbar();

        createGrid();

        refresh();

        return area;
    }

    private void createGrid() {
        DatatableOptions<ProsetAccess> options = new DatatableOptions<>();
        // The table id comes from the class name, so every instance of this dialog shares one id
        // whatever resources it shows.
        options.setTableId(getClass().getCanonicalName());
        options.setShowFilter(false);
        // The lambda reads tb when a status message arrives, not when the options are built.
        options.setStatusConsumer(msg -> tb.setStatus(msg));
        options.setRecordsPlural("Resources");
        // Each column reads one public field of ProsetAccess. The same four columns serve both
        // object and field rows.
        options.addColumn("Resource", DatatableColType.text, 200, r -> r.resourceName);
        options.addColumn("Profile/Permset", DatatableColType.text, 300, r -> r.name);
        options.addColumn("Type", DatatableColType.text, 75, r -> r.type);
        options.addColumn("Access", DatatableColType.text, 400, r -> r.access);

        grid = new DatatableGrid<>(container, options);

    }

    private void createToolbar() {
        tb = new RfeToolBar(container);
        tb.buttonRefresh(() -> refresh());
        // grid is still null here; the lambda only dereferences it when the user searches, by
        // which time createGrid has assigned it.
        tb.addSearchRows(val -> grid.setSearchRows(val));
        tb.addStatus();
    }

    private void refresh() {
        // Widget updates go through Utils.syncExec because SWT widgets may only be touched on the
        // UI thread.
        refresher.runInExecutingWidget(container, "Fetching Access...", monitor -> {
            try {
                // The monitor handed to the refresher callback is passed through to the SOQL call.
                List<ProsetAccess> access = getAccess(monitor);
                Utils.syncExec(() -> grid.setInput(access));
            } catch (Exception e) {
                // On failure the grid keeps whatever rows it showed before; only the toolbar
                // status changes.
                logger.error("Error getting field acccess", e);
                Utils.syncExec(() -> tb.setStatusError(e.getMessage()));
            }
        });
    }

    private List<ProsetAccess> getAccess(IProgressMonitor monitor) {
        // A null type makes this switch throw NullPointerException, which refresh's catch block
        // turns into a status error like any other failure.
        switch (type) {
        case Object:
            return getObjectAccess(monitor);
        case Field:
            return getFieldAccess(monitor);
        default:
            // Only Object and Field are supported. Any other type fails here, and refresh shows
            // the message in the toolbar status.
            throw new BusinessException("View Access is not implemented for " + type);
        }

    }

    /**
     * Entries in resources are matched against SobjectType, so they must be object API names.
     */
    private List<ProsetAccess> getObjectAccess(IProgressMonitor monitor) {

        // @formatter:off
        String soql = "select PermissionsCreate, PermissionsDelete, PermissionsModifyAllRecords,"
                + " PermissionsEdit, Id, ParentId, PermissionsViewAllRecords,"
                + " PermissionsRead, SobjectType,"
                + "Parent.Name, Parent.IsOwnedByProfile, Parent.Profile.Name"
                + " from ObjectPermissions"
                + " where SobjectType in " + Dtils.joinAsInClause(resources);
        // @formatter:on

        SoqlQueryState result = conn.executeSoqlAllRows(soql, monitor);

        // Each ObjectPermissions record yields exactly one row, so an object granted by three
        // permission sets shows three rows.
        return result.getRecords().stream() //
                .map(rec -> {
                    // AccessUtils fills the row first. The name and type set just below replace
                    // whatever it put in those two fields, and the Parent fields it reads come
                    // from the select list above.
                    ProsetAccess access = AccessUtils.createObjectAccess(rec);

                    // Profiles own hidden permission sets, so the profile's name is shown for
                    // those rows instead of the permission set's.
                    boolean profile = rec.getBoolean("Parent.IsOwnedByProfile");
                    // Example: a record with Parent.IsOwnedByProfile true and Parent.Profile.Name
                    // "Sales" shows as name "Sales" with type "Profile".
                    if (profile) {
                        access.name = rec.getString("Parent.Profile.Name");
                        access.type = "Profile";
                    } else {
                        access.name = rec.getString("Parent.Name");
                        access.type = "Permset";
                    }

                    return access;
                }) //
                .filter(Objects::nonNull) //
                .collect(Collectors.toList());

    }

    /**
     * Entries in resources are matched against Field, which holds the qualified "Object.Field"
     * form.
     */
    private List<ProsetAccess> getFieldAccess(IProgressMonitor monitor) {

        // @formatter:off
        String soql = "select PermissionsEdit, Field, Id,"
                + " ParentId, Parent.Name, Parent.IsOwnedByProfile, Parent.Profile.Name, PermissionsRead, SobjectType"
                + " from FieldPermissions"
                + " where field in " + Dtils.joinAsInClause(resources);
        // @formatter:on

        SoqlQueryState result = conn.executeSoqlAllRows(soql, monitor);

        return result.getRecords().stream() //
                .map(rec -> {
                    // Unlike object rows, field rows are built entirely here, so changes to
                    // AccessUtils do not affect them.
                    ProsetAccess access = new ProsetAccess();
                    boolean profile = rec.getBoolean("Parent.IsOwnedByProfile");
                    if (profile) {
                        access.name = rec.getString("Parent.Profile.Name");
                        access.type = "Profile";
                    } else {
                        access.name = rec.getString("Parent.Name");
                        access.type = "Permset";
                    }

                    // Keeps the FieldPermissions record Id.
                    access.accesId = rec.getId();
                    access.resourceType = "Field";
                    // "Account.Name" becomes "Name". A value without a dot gives an empty name.
                    access.resourceName = StringUtils.substringAfter(rec.getString("Field"), ".");
                    // The object part stripped from resourceName is kept here from SobjectType, so
                    // "Account.Name" gives parent "Account".
                    access.parent = rec.getString("SobjectType");
                    // Edit wins over Read. A row with neither gets an empty string.
                    access.access = rec.getBoolean("PermissionsEdit") //
                            ? "Edit" //
                            : rec.getBoolean("PermissionsRead") //
                                    ? "Read" //
                                    : "";
                    return access;
                }) //
                .filter(Objects::nonNull) //
                .collect(Collectors.toList());

    }

    /**
     * Replaces the default OK and Cancel pair.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button is Close, mapped to the OK id, so closing never applies anything.
        createButton(parent, OK, IDialogConstants.CLOSE_LABEL, true);
    }

}
