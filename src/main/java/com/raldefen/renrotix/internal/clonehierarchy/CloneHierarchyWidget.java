/*
 * The top-level clone hierarchy view: a toolbar above a sash, with the tree on one side and the
 * details area on the other. Starting ids come from the constructor, the ids picker dialog or the
 * SOQL picker. setInput caps them at maxRootRecords and reports the count in the toolbar status.
 * The tree's open handler is viewDetails, which replaces the placeholder label with a details
 * widget the first time it runs.
 */
package com.raldefen.renrotix.internal.clonehierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyBase;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.SoqlPickerDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.IdsPickerDialog;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CloneHierarchyWidget extends ConnectionColorComposite {

    /**
     * The most root records handed to the tree at once; any extra ids are not shown.
     */
    private int maxRootRecords = 500;

    private RfeToolBar tb;
    private Connection conn;
    private CloneHierarchyTreeWidget treeWidget;
    private List<String> ids = new ArrayList<>();
    private Refresher refresher = new Refresher();
    private Composite compSoql;
    private CloneHierarchyDetailsWidget soqlWidget;
    private RfeSash sash;
    private String soql;

    public CloneHierarchyWidget(Composite parent, Connection conn, List<String> ids) {
        super(parent, conn);
        this.conn = conn;
        this.ids = Utils.initList(ids);

        createToolBar(this);
        createTabs(this);
        // init runs after the toolbar and tree exist, because setInput uses both.
        init();
    }

    private void init() {
        if (Dtils.isNotBlank(ids)) {
            setInput();
        }

    }

    private void createTabs(Composite comp) {
        sash = new RfeSash(comp, SWT.HORIZONTAL);
        treeWidget = new CloneHierarchyTreeWidget(sash, conn, this::viewDetails);

        compSoql = new RfeMarginComposite(sash);
        var text = new Label(compSoql, SWT.NONE);
        text.setText("No details to show. Please double click any of the tree node or select 'View Records' from context menu");
        text.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

        // The tree and the details area share the sash width in a ratio of 1 to 2.
        sash.setSizes(1, 2);
    }

    private void viewDetails(List<CloneHierarchyBase> items) {
        initSoqlWidget().setInput(items);
        compSoql.layout();
    }

    /**
     * The first call disposes the placeholder label and creates the details widget. Later calls
     * reuse it, so its open tabs persist.
     */
    private CloneHierarchyDetailsWidget initSoqlWidget() {
        if (soqlWidget == null) {
            Utils.disposeChildren(compSoql);
            soqlWidget = new CloneHierarchyDetailsWidget(compSoql, conn);
        }
        return soqlWidget;

    }

    private void createToolBar(Composite comp) {
        tb = new RfeToolBar(comp);

        tb.addMenu("Select Records", "Allows you to select the starting records", mgr -> {
            mgr.add("By Ids", () -> selectIds());
            mgr.add("By Soql", () -> selectSoql());
        });

        tb.buttonRefresh(() -> {
            refresh();
        });

        tb.separator();
        tb.addMenu("Settings", "icons2/gearPlain.png", mgr -> {
            mgr.add("Manage Preview Fields", () -> manageFields());
        });

        tb.separator();
        tb.addStatus();
    }

    private void manageFields() {
    }

    private void selectSoql() {
        // The previous query is passed in, so the dialog opens with the last SOQL.
        var dialog = new SoqlPickerDialog(Utils.getMainShell(), conn, false, soql);
        // Cancelling leaves both the ids and the query unchanged.
        if (!Utils.isOk(dialog.open())) {
            return;
        }
        soql = dialog.getSoql();
        refresher.runInExecutingWidget(this, "Fetching Details...", (monitor) -> {
            var result = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);
            // Records with blank ids are dropped before they become root ids.
            ids = result.getRecords().stream().filter(rec -> Dtils.isNotBlank(rec.getId())).map(rec -> rec.getId()).collect(Collectors.toList());
            // The query finishes off the UI thread, so setInput is run through syncExec.
            Utils.syncExec(this::setInput);
        });

    }

    private void setInput() {
        // Partitioning an empty list yields no partitions
        List<String> selectedIds = ids.isEmpty() ? ids : Lists.partition(ids, maxRootRecords).get(0);
        treeWidget.setInput(selectedIds);

        if (selectedIds.size() != ids.size()) {
            tb.setStatus("Showing " + selectedIds.size() + " of " + ids.size() + " root Records");
        } else {
            tb.setStatus("Showing " + ids.size() + " root Records");
        }
    }

    private void refresh() {
        // Rebuilds the tree from the ids it last received, which are the already capped list.
        treeWidget.refresh();
    }

    private void selectIds() {
        // The dialog opens with the current ids, one per line.
        IdsPickerDialog dialog = new IdsPickerDialog(Utils.getMainShell(), conn, Dtils.join(ids, "\n"));
        if (!Utils.isOk(dialog.open())) {
            return;
        }
        ids = dialog.getIds();
        setInput();
    }

}
