/*
 * Shows the records behind the selected tree nodes as closable tabs, each holding a SOQL data
 * grid. setInput creates the tab folder on first use and indexes the existing tabs by the node id
 * stored in their data. For each node it then either selects that node's tab or opens one grid tab
 * per object. buildSoqls produces those objects and their WHERE predicates by collecting record
 * ids and child lookup expressions per object name and joining them with or.
 */
package com.raldefen.renrotix.internal.parentchildbrowser;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildChild;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildChildren;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildParents;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildRecord;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildRoot;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildSobject;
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

public class ParentChildDetailsWidget extends RfeFillingComposite {

	private Connection conn;
	private Composite comp;
	private RfeTabFolder tabs;

	public ParentChildDetailsWidget(Composite parent, Connection conn) {
		super(parent);
		this.conn = conn;
		// Placeholder container; its children are cleared once, when the tab folder is first
		// created.
		comp = new RfeFillingComposite(this);
	}

	public void setInput(List<ParentChildBase> items) {
		if (tabs == null) {
			Utils.disposeChildren(comp);
			tabs = new RfeTabFolder(comp);
			comp.layout();
		}

		// Rebuilt on each call from the tabs still open, so a tab the user closed no longer counts
		// as shown.
		Map<String, CTabItem> idToTabMap = new HashMap<>();
		for (CTabItem tabitem : tabs.getItems()) {
			if (tabitem.getData("id") != null) {
				idToTabMap.put(String.valueOf(tabitem.getData("id")), tabitem);
			}
		}

		for (ParentChildBase item : items) {
			if (idToTabMap.containsKey(item.getId())) {
				// A node that is already shown just gets its tab selected, with no new query.
				tabs.setSelection(idToTabMap.get(item.getId()));
				continue;
			}

			// Each node is built on its own, so several selected nodes never share one query.
			var pairs = buildSoqls(Dtils.listOf(item));
			if (pairs.isEmpty()) {
				continue;
			}

			for (var pair : pairs) {
				var grid = new SoqlDatagrid(tabs, null, true);
				// The grid is given the object's description and the predicate, which
				// getViewFullRecordsSoql combines into the query the grid runs.
				grid.setNewInput(conn, ExecutionUtils.getViewFullRecordsSoql(conn.getSobjectInProgress(pair.getLeft()), pair.getRight()));

				var tabItem = tabs.addTab(pair.getLeft(), "object_standard.png", null, grid);
				tabItem.setShowClose(true);
				// When a node spans several objects, all their tabs carry the same id, and later
				// lookups select the last one mapped.
				tabItem.setData("id", item.getId());
				tabs.setSelection(tabItem);
				idToTabMap.put(item.getId(), tabItem);
			}
		}
	}

	/**
	 * Returns pairs of object name and predicate, ordered by object name through the TreeSet.
	 */
	private List<Pair<String, String>> buildSoqls(List<ParentChildBase> items) {
		MultiMap<String, String> idsMap = new MultiMap<>();

		MultiMap<String, String> whereExprMap = new MultiMap<>();

		for (ParentChildBase item : items) {
			// Root nodes contribute nothing to the query.
			if (item instanceof ParentChildRoot) {
				continue;
			}
			if (item instanceof ParentChildSobject) {
				idsMap.putAll(((ParentChildSobject) item).getSobjName(), ((ParentChildSobject) item).getIds());
			}
			if (item instanceof ParentChildRecord) {
				// A record node contributes its own id under its effective object name.
				idsMap.put(((ParentChildRecord) item).getEffectiveSobjName(), ((ParentChildRecord) item).getRecord().getId());
			}
			if (item instanceof ParentChildParents) {
				var children = item.getChildren();
				if (children != null) {
					for (ParentChildBase child : children) {
						// Each child of a parents group is cast to ParentChildRecord, so other
						// child types would throw here.
						idsMap.put(((ParentChildRecord) child).getEffectiveSobjName(), ((ParentChildRecord) child).getRecord().getId());
					}
				}
			}
			if (item instanceof ParentChildChild) {
				var childRec = (ParentChildChild) item;
				// Builds an equality on the lookup field; for example, field AccountId and parent
				// id P give AccountId = 'P'.
				whereExprMap.put(childRec.getChildSobject(), childRec.getFieldInChild() + " = '" + childRec.getParentId() + "'");
			}
			if (item instanceof ParentChildChildren) {
				var children = item.getChildren();
				if (children != null) {
					for (ParentChildBase child : children) {
						var childChild = (ParentChildChild) child;
						whereExprMap.put(childChild.getChildSobject(), childChild.getFieldInChild() + " = '" + childChild.getParentId() + "'");
					}
				}
			}
		}

		List<Pair<String, String>> predicatesList = new ArrayList<>();

		// The TreeSet merges both key sets without duplicates and sorts them.
		Set<String> sobjList = new TreeSet<>();
		sobjList.addAll(idsMap.keySet());
		sobjList.addAll(whereExprMap.keySet());

		for (String sobject : sobjList) {
			List<String> predicates = new ArrayList<>();
			if (idsMap.containsKey(sobject) && idsMap.get(sobject) != null) {
				predicates.add("id in " + Dtils.joinAsInClause(idsMap.get(sobject)));
			}
			if (whereExprMap.containsKey(sobject)) {
				predicates.add(Dtils.join(whereExprMap.get(sobject), " or "));
			}
			if (!predicates.isEmpty()) {
				// For example, an object with ids and the two expressions X and Y gets the
				// predicate id in (ids) or X or Y.
				predicatesList.add(new Pair<>(sobject, Dtils.join(predicates, " or ")));
			}
		}

		return predicatesList;
	}
}
