/*
 * Shows database records for chosen hierarchy nodes in closable tabs. setInput first checks
 * whether a node's id already has a tab, and if so only selects it. Otherwise buildSoqls turns the
 * node into pairs of object name and predicate, and each pair becomes a SoqlDatagrid tab that runs
 * the full-record query. The tab folder is created on the first setInput call, replacing whatever
 * the inner composite held. buildSoqls gathers record ids per object and child-relationship
 * expressions per object, then ORs them into one predicate per object, in sorted object-name
 * order.
 */
package com.raldefen.renrotix.internal.clonehierarchy;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyBase;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyChild;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyChildren;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyParents;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyRecord;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchyRoot;
import com.raldefen.renrotix.internal.clonehierarchy.model.CloneHierarchySobject;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

public class CloneHierarchyDetailsWidget extends RfeFillingComposite {

    private Connection conn;
    private RfeTabFolder tabs;
    /**
     * Inner composite that holds the tab folder once it exists.
     */
    private Composite comp;

    public CloneHierarchyDetailsWidget(Composite parent, Connection conn) {
        super(parent);
        this.conn = conn;
        comp = new RfeFillingComposite(this);
    }

    public void setInput(List<CloneHierarchyBase> items) {

        // Only the first call disposes the composite's children and creates the folder; later
        // calls reuse it, so open tabs survive.
        if (tabs == null) {
            Utils.disposeChildren(comp);
            tabs = new RfeTabFolder(comp);
            comp.layout();
        }

        // Map already open tabs by their item id.
        Map<String, CTabItem> idToTabMap = new HashMap<>();
        for (CTabItem tabitem : tabs.getItems()) {
            // Tabs without an "id" value are skipped and can never be matched to an item.
            if (tabitem.getData("id") == null)
                continue;
            idToTabMap.put(String.valueOf(tabitem.getData("id")), tabitem);

        }
        for (CloneHierarchyBase item : items) {
            // A node that already has a tab is only brought to the front, and its query is not run
            // again.
            if (idToTabMap.containsKey(item.getId())) {
                tabs.setSelection(idToTabMap.get(item.getId()));
            } else {
                // buildSoqls gets a one-item list, so each group of tabs belongs to a single node.
                // A root node yields no pairs and gets no tab.
                List<Pair<String, String>> pairs = buildSoqls(Dtils.listOf(item));
                if (pairs.isEmpty())
                    continue;
                for (Pair<String, String> pair : pairs) {
                    SoqlDatagrid grid = new SoqlDatagrid(tabs, null, true);
                    grid.setNewInput(conn, ExecutionUtils.getViewFullRecordsSoql(conn.getSobjectInProgress(pair.getLeft()), pair.getRight()));

                    // Add new tab
                    CTabItem tabItem = tabs.addTab(pair.getLeft(), "object_standard.png", null, grid);

                    tabItem.setShowClose(true);
                    // Each tab made for this node carries the node's id. When there are several
                    // pairs, the map keeps only the last tab, because put overwrites.
                    tabItem.setData("id", item.getId());

                    tabs.setSelection(tabItem);
                    idToTabMap.put(item.getId(), tabItem);
                }
            }
        }

    }

    /**
     * Example: a record node for Account with id X gives ("Account", "id in " plus the in-clause
     * of [X]). A child node for Contact with field AccountId and parent id P gives ("Contact",
     * "AccountId = 'P'").
     */
    private List<Pair<String, String>> buildSoqls(List<CloneHierarchyBase> items) {
        MultiMap<String, String> idsMap = new MultiMap<>();
        MultiMap<String, String> whereExprMap = new MultiMap<>();

        for (CloneHierarchyBase item : items) {

            // The root contributes no ids and no expressions.
            if (item instanceof CloneHierarchyRoot) {
                continue;
            }

            // These checks are separate ifs with no else, so a node matching several types
            // contributes to each map.
            if (item instanceof CloneHierarchySobject) {
                idsMap.putAll(((CloneHierarchySobject) item).getSobjName(), ((CloneHierarchySobject) item).getIds());
            }

            if (item instanceof CloneHierarchyRecord) {
                idsMap.put(((CloneHierarchyRecord) item).getEffectiveSobjName(), ((CloneHierarchyRecord) item).getRecord().getId());
            }

            // Add parents to id map for that object
            if (item instanceof CloneHierarchyParents) {
                // Children here must be CloneHierarchyRecord nodes, as the cast requires. A null
                // children list, meaning nothing has been loaded, adds nothing.
                List<CloneHierarchyBase> children = item.getChildren();
                if (children != null) {
                    for (CloneHierarchyBase child : children) {
                        idsMap.put(((CloneHierarchyRecord) child).getEffectiveSobjName(), ((CloneHierarchyRecord) child).getRecord().getId());
                    }
                }
            }

            // Add where expression for childs
            if (item instanceof CloneHierarchyChild) {
                CloneHierarchyChild childRec = (CloneHierarchyChild) item;
                // The parent id is placed between single quotes exactly as it is returned.
                whereExprMap.put(childRec.getChildSobject(), childRec.getFieldInChild() + " = '" + childRec.getParentId() + "'");
            }

            // Add where expression for childs
            if (item instanceof CloneHierarchyChildren) {
                // Each child must be a CloneHierarchyChild, and each adds one equality expression
                // under its own child object.
                List<CloneHierarchyBase> children = item.getChildren();
                if (children != null) {
                    for (CloneHierarchyBase child : children) {
                        CloneHierarchyChild childRec = (CloneHierarchyChild) child;
                        whereExprMap.put(childRec.getChildSobject(), childRec.getFieldInChild() + " = '" + childRec.getParentId() + "'");
                    }
                }
            }
        }

        List<Pair<String, String>> predicatesList = new ArrayList<>();

        // Prepare predicate for each objects
        Set<String> sobjList = new TreeSet<>();
        sobjList.addAll(idsMap.keySet());
        sobjList.addAll(whereExprMap.keySet());

        for (String sobject : sobjList) {
            List<String> predicates = new ArrayList<>();
            // The id clause and the expressions are ORed together. For example, ids [a, b] and "F
            // = 'p'" give "id in" plus the clause for a and b, then " or F = 'p'".
            if (idsMap.containsKey(sobject) && idsMap.get(sobject) != null) {
                predicates.add("id in " + Dtils.joinAsInClause(idsMap.get(sobject)));
            }

            if (whereExprMap.containsKey(sobject)) {
                predicates.add(Dtils.join(whereExprMap.get(sobject), " or "));
            }

            // An object with no predicate produces no pair.
            if (!predicates.isEmpty()) {
                predicatesList.add(new Pair<>(sobject, Dtils.join(predicates, " or ")));
            }
        }

        return predicatesList;
    }

}
