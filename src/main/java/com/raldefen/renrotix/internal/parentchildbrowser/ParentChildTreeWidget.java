/*
 * Shows a tree of records, picked by id, together with their related objects, and passes opened or
 * selected nodes to the caller's details consumer. setInput builds a ParentChildRoot that is bound
 * to the connection and viewer, then hands it to the DataTree. setInput skips the rebuild when the
 * joined id string has not changed. refresh clears that cached string so the same ids rebuild the
 * tree. setSoql runs a query in the background and feeds the ids of the returned records into
 * setInput. Context-menu actions act on the current tree selections.
 */
package com.raldefen.renrotix.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatree.DataTree;
import com.raldefen.renrotix.internal.common.datatree.DataTreeOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildRecord;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildRoot;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildSobject;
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

public class ParentChildTreeWidget extends RfeFillingComposite {

	private Connection conn;
	private List<String> ids = new ArrayList<>();
	private DataTree<ParentChildBase> tree;
	/**
	 * Joined form of the last applied ids; setInput compares against it to skip identical input.
	 */
	private String currentIdsString;
	private Consumer<List<ParentChildBase>> detailsViewer;
	private Refresher refresher = new Refresher();

	public ParentChildTreeWidget(Composite parent, Connection conn, Consumer<List<ParentChildBase>> detailsViewer) {
		super(parent);
		this.conn = conn;
		this.detailsViewer = detailsViewer;
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		DataTreeOptions<ParentChildBase> options = new DataTreeOptions<>();
		// The calculator answers true only for nodes whose children list is already loaded
		// (non-null).
		options.setSearchExpandCalculator((obj) -> canSearchInside((ParentChildBase) obj));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setShowFilter(true);

		// Content and labels come from two separate provider instances built on the same
		// connection.
		options.setContentProvider(new ParentChildBrowserDataProvider(conn));
		options.setLabelProvider(new ParentChildBrowserDataProvider(conn));

		tree = new DataTree<>(comp, options);
	}

	private boolean canSearchInside(ParentChildBase obj) {
		if (obj.getChildrenWithoutCheck() != null)
			return true;
		return false;
	}

	private void openItems(List<ParentChildBase> items) {
		detailsViewer.accept(items);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		// With nothing selected the menu gets no entries at all.
		if (tree.getSelections().isEmpty())
			return;
		mgr.add("View Records", () -> openItems(tree.getSelections()));
		mgr.addMenu("Open Other", null, x -> x.add("Open Object", () -> openObjects(tree.getSelections())));
		mgr.addMenu("Open Salesforce UI", null, x -> x.add("View Page", () -> openSfdcUI(tree.getSelections())));

		mgr.separator();
		mgr.add("Refresh", () -> refreshItems());

		mgr.separator();
		MenuProvider.addMenuItems(tree.getViewer(), mgr, tree.getSelection(), Utils.filter(tree.getSelections(), Object.class), null);
	}

	/**
	 * Collects the object names of the selections and drops nulls, such as the loading
	 * placeholder's. It also drops repeats, so two selected Contact records open the Contact
	 * object once.
	 */
	private void openObjects(List<ParentChildBase> selections) {
		selections.stream().map(sel -> sel.getSobjName())
				.filter(Objects::nonNull)
				.distinct()
				.forEach(obj -> ActionsManager.instance.openSobject(conn, obj));
	}

	/**
	 * Object nodes open the object home page and record nodes open by record id; other node kinds
	 * are ignored.
	 */
	private void openSfdcUI(List<ParentChildBase> sels) {
		for (ParentChildBase base : sels) {
			if (base instanceof ParentChildSobject) {
				conn.openObjectHomePage(Dtils.listOf(((ParentChildSobject) base).getSobjName()));
			} else if (base instanceof ParentChildRecord) {
				conn.openSalesforceId(((ParentChildRecord) base).getRecord().getId());
			}
		}
	}

	private void refreshItems() {
		// Selections are captured before the background job starts, so later selection changes do
		// not affect it.
		List<ParentChildBase> sels = tree.getSelections();
		refresher.runInExecutingWidget(this, "Refreshing Details...", monitor -> {
			for (ParentChildBase base : sels) {
				// Clearing first is required because fetchDetails returns at once when children
				// are already present.
				base.clearChildren();
				base.fetchDetails(monitor);
			}
		});
	}

	/**
	 * Null and an empty list both compare as empty, so switching between them changes nothing.
	 * Otherwise a new root replaces the tree input and the tree is expanded to three levels.
	 */
	public void setInput(List<String> ids) {
		String newIds = ids == null ? null : Dtils.join(ids);
		if (Dtils.emptyIfNull(newIds).equals(Dtils.emptyIfNull(currentIdsString)))
			return;

		this.ids = ids;
		currentIdsString = Dtils.join(ids);
		ParentChildRoot root = new ParentChildRoot(ids);
		root.setConn(conn);
		root.setViewer(tree.getViewer());
		tree.setInput(root);
		tree.expandToLevel(3);
	}

	public void refresh() {
		// Forgetting the cached string makes setInput treat the same ids as new and rebuild the
		// root.
		currentIdsString = null;
		setInput(ids);
	}

	public void setSoql(String soql) {
		// The query runs inside the refresher, and the ids of the returned records become the new
		// input.
		refresher.runInExecutingWidget(this, "Fetching Details...", monitor ->
				setInput(conn.executeSoql(new SoqlQueryState(conn, soql), monitor).getRecords().stream()
						.map(rec -> rec.getId())
						.collect(Collectors.toList())));
	}

}
