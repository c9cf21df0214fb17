/*
 * A checkbox tree of the clone hierarchy, rooted at a CloneHierarchyRoot built from record ids,
 * with a filter, a context menu and an open handler. Opening nodes, or choosing "View Records",
 * passes the selected nodes to the detailsViewer consumer supplied by the owner. setInput skips
 * rebuilding when the joined id string is unchanged, and refresh clears that cached string to
 * force a rebuild. Refreshing selected nodes and running a SOQL query both happen in the
 * background through a Refresher bound to this widget.
 */
package com.raldefen.renrotix.internal.clonehierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyBase;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyRecord;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyRoot;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchySobject;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatree.DataTree;
import com.raldefen.renrotix.internal.common.datatree.DataTreeOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class CloneHierarchyTreeWidget extends RfeFillingComposite {

    private Connection conn;
    private DataTree<CloneHierarchyBase> tree;
    /**
     * The last id list given to setInput; refresh reuses it.
     */
    private List<String> ids = new ArrayList<>();
    /**
     * The joined form of the current ids, compared on each setInput call to detect unchanged
     * input.
     */
    private String currentIdsString;
    private Consumer<List<CloneHierarchyBase>> detailsViewer;
    private Refresher refresher = new Refresher();

    public CloneHierarchyTreeWidget(Composite parent, Connection conn, Consumer<List<CloneHierarchyBase>> detailsViewer) {
        super(parent);
        this.conn = conn;
        this.detailsViewer = detailsViewer;
        createGrid(this);
    }

    private void createGrid(Composite comp) {
        var options = new DataTreeOptions<CloneHierarchyBase>();

        options.setCheckboxTree(true);
        // The filter only searches inside nodes whose children list is already non-null.
        options.setSearchExpandCalculator(obj -> canSearchInside((CloneHierarchyBase) obj));
        options.setMenuHandler(this::addMenuItems);
        options.setOpenHandler(this::openItems);

        options.setShowFilter(true);

        // Assign content provider and label provider.
        options.setContentProvider(new CloneHierarchyBrowserDataProvider(conn));
        options.setLabelProvider(new CloneHierarchyBrowserDataProvider(conn));

        tree = new DataTree<>(comp, options);
    }

    private boolean canSearchInside(CloneHierarchyBase obj) {
        if (obj.getChildrenWithoutCheck() != null) {
            return true;
        }
        return false;
    }

    private void openItems(List<CloneHierarchyBase> items) {
        detailsViewer.accept(items);
    }

    private void addMenuItems(RfeMenuManager mgr) {
        // With nothing selected, no menu items are added.
        if (tree.getSelections().isEmpty()) {
            return;
        }

        mgr.add("View Records", () -> openItems(tree.getSelections()));

        mgr.addMenu("Open Other", null, othermgr -> {
            othermgr.add("Open Object", () -> openObjects(tree.getSelections()));
        });

        mgr.addMenu("Open Salesforce UI", null, sfdcMgr -> {
            sfdcMgr.add("View Page", () -> openSfdcUI(tree.getSelections()));
        });

        mgr.separator();
        mgr.add("Refresh", () -> refreshItems());

        mgr.separator();
        MenuProvider.addMenuItems(tree.getViewer(), mgr, tree.getSelection(), Utils.filter(tree.getSelections(), Object.class), null);
    }

    private void openObjects(List<CloneHierarchyBase> selections) {
        // Null object names are dropped and duplicates removed, so each object is opened once.
        selections.stream().map(sel -> sel.getSobjName()).filter(Objects::nonNull).distinct().forEach(obj -> {
            ActionsManager.instance.openSobject(conn, obj);
        });
    }

    private void openSfdcUI(List<CloneHierarchyBase> sels) {
        // Node types other than object and record nodes are ignored here.
        for (CloneHierarchyBase base : sels) {
            if (base instanceof CloneHierarchySobject) {
                conn.openObjectHomePage(Dtils.listOf(((CloneHierarchySobject) base).getSobjName()));
            } else if (base instanceof CloneHierarchyRecord) {
                conn.openSalesforceId(((CloneHierarchyRecord) base).getRecord().getId());
            }
        }
    }

    private void refreshItems() {
        // The selection is captured before the background task starts, so later clicks do not
        // change what gets refreshed.
        List<CloneHierarchyBase> sels = tree.getSelections();
        refresher.runInExecutingWidget(this, "Refreshing Details...", (monitor) -> {
            for (CloneHierarchyBase base : sels) {
                // Children are cleared first, so fetchDetails loads them again instead of keeping
                // the old list.
                base.clearChildren();
                base.fetchDetails(monitor);
            }
        });
    }

    public void setInput(List<String> ids) {
        var newIds = ids == null ? null : Dtils.join(ids);
        // A null id list is compared as an empty string. Identical joined ids return early without
        // rebuilding the tree.
        if (Dtils.emptyIfNull(newIds).equals(Dtils.emptyIfNull(currentIdsString)))
            return;

        this.ids = ids;
        currentIdsString = Dtils.join(ids);
        // A new root is built for each accepted input. It gets the connection and the viewer, and
        // expansion then opens three levels.
        CloneHierarchyRoot root = new CloneHierarchyRoot(ids);
        root.setConn(conn);
        root.setViewer(tree.getViewer());

        tree.setInput(root);
        tree.expandToLevel(3);
    }

    public void refresh() {
        // Clearing the cached string keeps the next call from treating the same ids as unchanged.
        currentIdsString = null;
        setInput(ids);
    }

    public void setSoql(String soql) {
        refresher.runInExecutingWidget(this, "Fetching Details...", (monitor) -> {
            // The query runs inside the background task, and only the record ids are passed on.
            var result = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);
            // The query runs in the background, and setInput touches widgets, so it goes through syncExec.
            Utils.syncExec(this::setInput, result.getRecords().stream().map(rec -> rec.getId()).collect(Collectors.toList()));
        });
    }
}
