/*
 * Shows the custom field groups of one connection and object in a datatable, with a context menu
 * to create, clone, edit, delete and copy fields between groups. Each action is delegated to
 * FieldGroupService. The table is refreshed by the Added, Updated and Removed events the service
 * publishes, not by the actions themselves. The widget subscribes to those events when built and
 * drops them on disposal. Opening a row edits the first selected group.
 */
package com.raldefen.renrotix.internal.fieldgroup;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldGroupsWidget extends RfeFillingComposite {
    /**
     * Holds all three event subscriptions so they can be cancelled together.
     */
    private EventSubscriptions subs = new EventSubscriptions();
    private Datatable<FieldGroup> datatableFieldGroups;
    private String sobject;
    private Connection conn;

    /**
     * Create the composite.
     */
    public FieldGroupsWidget(Composite parent, Connection conn, String sobject) {
        super(parent, SWT.NONE);
        // A parent's disposal releases this widget without calling dispose(); this listener still runs.
        addDisposeListener(e -> subs.unsubscribe());

        this.conn = conn;
        this.sobject = sobject;

        Composite comFieldGroups = this;

        DatatableOptions<FieldGroup> options = new DatatableOptions<>();
        options.setTableId(this.getClass().getCanonicalName());
        options.setMenuHandler(this::addFieldGroupsMenuItems);
        options.setOpenHandler(this::handleSelection);
        options.addColumn("Name", DatatableColType.text, 275, FieldGroup::getName,
            value -> ImageProvider.getViewerImage(value));
        options.addColumn("Reverse Match", DatatableColType.boolean_, 275, FieldGroup::isReverseMatch);
        options.addColumn("Fields", DatatableColType.text, 275,
            fieldGroup -> Dtils.toSpacedCsv(fieldGroup.getFields()));
        // The options must be complete before this call, since the table is built from them.
        datatableFieldGroups = new Datatable<>(comFieldGroups, options);

        subs.subscribe(Events.FieldGroup_Added, this::handleFieldGroupsChange);
        subs.subscribe(Events.FieldGroup_Updated, this::handleFieldGroupsChange);
        subs.subscribe(Events.FieldGroup_Removed, this::handleFieldGroupsChange);

        // Fills the table once here; later loads come only from events.
        setFieldGroupsInput();
    }

    private void handleSelection(List<FieldGroup> items) {
        // Opening with nothing selected does nothing; with several groups selected, only the first
        // is edited.
        if (items.isEmpty()) {
            return;
        }

        FieldGroupService.instance.editFieldGroup(conn, sobject, items.get(0));
    }

    @Override
    public void dispose() {
        // Covers a direct dispose() call; the dispose listener covers disposal through the parent.
        subs.unsubscribe();
        super.dispose();
    }

    private void handleFieldGroupsChange(Event event) {
        FieldGroup fg = (FieldGroup) event.getData();
        // Events for other connections or objects, and events that arrive after the table is
        // disposed, are ignored. The reload reads the cached groups again through the service.
        if (Utils.isDisposed(datatableFieldGroups)
            || !FieldGroupService.instance.isBelongsTo(conn, sobject, fg)) {
            return;
        }

        Utils.syncExec(() -> setFieldGroupsInput());
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    private void setFieldGroupsInput() {
        datatableFieldGroups
            .setInput(FieldGroupService.instance.getFieldGroups(conn, sobject));
    }

    // ------------
    // Field Group context menu
    // ------------

    private void addFieldGroupsMenuItems(RfeMenuManager mgr) {
        // The menu is built from the current selection each time; New is always offered and passes
        // no group.
        FieldGroup fg = datatableFieldGroups.getSelection();

        mgr.add(Utils.newAction("New", () -> FieldGroupService.instance.addNewFieldGroup(conn, sobject, null)));

        if (fg != null) {
            mgr.add(Utils.newAction("Clone", () -> FieldGroupService.instance.duplicateFieldGroup(conn, sobject, fg)));
            mgr.add(Utils.newAction("Edit", () -> FieldGroupService.instance.editFieldGroup(conn, sobject, fg)));
            mgr.add(Utils.newAction("Delete", () -> FieldGroupService.instance.deleteEditedFieldGroup(conn, sobject, fg)));

            mgr.add(new Separator());

            // Targets are the other custom groups, compared by id, so a group is never offered as
            // a target for itself.
            List<FieldGroup> otherFgs = FieldGroupService.instance.getFieldGroups(conn, sobject).stream()
                .filter((loopFg) -> !loopFg.getId().equals(fg.getId())).collect(Collectors.toList());
            // The submenu is added only when at least one other group exists.
            if (!otherFgs.isEmpty()) {
                MenuManager copyFields = new MenuManager("Copy Fields to");
                otherFgs.forEach(otherFg -> {
                    copyFields.add(Utils.newAction(otherFg.getName(),
                        () -> FieldGroupService.instance.copyFieldsToFieldGroup(conn, sobject, otherFg, fg)));
                });
                mgr.add(copyFields);
            }
        }
    }
}
