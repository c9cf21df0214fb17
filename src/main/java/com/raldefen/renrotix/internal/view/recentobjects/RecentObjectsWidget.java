/*
 * Shows the recent objects list as a searchable table with object, connection and last-accessed
 * columns, or an edition notice on the free license. The table is filled from the shared service's
 * content and reloaded whenever RecentObjects_Updated is published. Opening a row goes through
 * ActionsManager for its connection. Removals ask for confirmation, and the service then saves and
 * publishes an update, which refreshes this table in turn.
 */
package com.raldefen.renrotix.internal.view.recentobjects;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class RecentObjectsWidget extends RfeMarginComposite {
    private RfeToolBar toolBar;
    private Datatable<RecentObjectEntry> datatable;

    private RecentObjectsService service = RecentObjectsService.instance;
    private EventSubscriptions subs = new EventSubscriptions();

    public RecentObjectsWidget(Composite parent) {
        super(parent);
        // A parent's disposal releases this widget without calling dispose(); this listener still runs.
        addDisposeListener(e -> subs.unsubscribe());

        if (LicenseLimits.instance.isFree()) {
            new ErrorText(this, "Recent Objects feature is available in Essential+ editions");
            // Returning here leaves toolBar and datatable unset and skips the update subscription.
            return;
        }

        createToolBar(this);
        createGrid(this);

        subs.subscribe(Events.RecentObjects_Updated, e -> handleObjectsUpdated());
    }

    @Override
    public void dispose() {
        subs.unsubscribe();
        super.dispose();
    }

    private void handleObjectsUpdated() {
        // The reload runs through Utils.syncExec and is skipped once the table is disposed, since
        // an update can arrive after the widget is gone.
        Utils.syncExec(() -> {
            if (Utils.isDisposed(datatable)) return;
            setInput();
        });
    }

    private void createToolBar(Composite parent) {
        toolBar = new RfeToolBar(parent);
        toolBar.addSearch(val -> filter());
    }

    private void createGrid(Composite parent) {
        DatatableOptions<RecentObjectEntry> options = new DatatableOptions<>();
        options.setTableId(getClass().getSimpleName());
        options.setOpenHandler(this::openObjects);
        options.setMenuHandler(this::addMenuItems);
        // The table's own filter is hidden because the toolbar search drives row filtering through
        // filter.
        options.setShowFilter(false);

        options.addColumn("Object", DatatableColType.text, 275, v -> v.getSobjectLabel() + " (" + v.getSobjectName() + ")",
                v -> UIResources.getImage("object_standard.png"));

        // Connection name and color are looked up on each render, which is why publishing an
        // update is enough to show a renamed connection.
        DatatableCol<RecentObjectEntry> col1 = options.addColumn("Connection", DatatableColType.text, 200, v -> ConnectionService.INSTANCE.getConnectionNameById(v.getConnectionId()));
        col1.setFgColorProvider(v -> ConnectionService.INSTANCE.getConnectionColorById(v.getConnectionId()));

        options.addColumn("Last Accessed", DatatableColType.datetime, 200, v -> v.getAccessedAt());

        datatable = new Datatable<>(parent, options);
        setInput();
    }

    private void setInput() {
        // Entries whose connection id no longer resolves are hidden here, though they stay in the
        // service's list.
        datatable.setInput(service.getContent().getEntries().stream().filter(i -> ConnectionService.INSTANCE.getConnectionById(i.getConnectionId()) != null).collect(Collectors.toList()));
    }

    private void openObjects(List<RecentObjectEntry> val) {
        for (RecentObjectEntry item : val) {
            Connection conn = ConnectionService.INSTANCE.getConnectionById(item.getConnectionId());
            // Entries for removed connections are skipped, and the rest are still opened.
            if (conn == null) continue;

            ActionsManager.instance.openSobject(conn, item.getSobjectName());
        }
    }

    private void addMenuItems(RfeMenuManager mgr) {
        // The selection is read when the menu is built, and the actions act on that captured list.
        List<RecentObjectEntry> sels = datatable.getSelections();

        if (!sels.isEmpty()) mgr.add("Open", () -> openObjects(sels));

        if (!sels.isEmpty()) {
            mgr.separator();
            mgr.add("Remove", () -> remove(sels));
        }

        // Offered even with an empty list or no selection.
        mgr.add("Remove All", () -> removeAll());
    }

    private void removeAll() {
        // The prompt counts every stored entry, including those hidden because their connection is
        // gone.
        if (!Utils.openQuestion("Remove All Entries", "Remove all " + service.getContent().getEntries().size() + " Recent objects from the list?")) return;

        service.removeAll();
    }

    private void remove(List<RecentObjectEntry> sels) {
        if (!Utils.openQuestion("Remove Entries", "Remove selected " + sels.size() + " Recent objects from the list?")) return;

        service.remove(sels);
    }

    private void filter() {
        datatable.setSearchRows(toolBar.getSearchQuery());
    }

    @Override
    protected void checkSubclass() {

    }

    @Override
    public boolean setFocus() {
        return Utils.setFocus(datatable);
    }
}
