/*
 * Builds the explorer tree and keeps it in step with connection, object and metadata events.
 * createPartControl builds the toolbar, filter tree, providers, drag support and context menu,
 * then subscribes to events and sets the static instance last. Event handlers find the affected
 * node through ExplorerService, clear its cached label or reload its children, then redraw through
 * inUi. Jobs reload children off the UI thread. Settings dialogs and style menus write
 * preferences, clear labels or children, and refresh the tree. dispose removes every subscription
 * and clears the instance.
 */
package com.raldefen.renrotix.ui.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.ExplorerObjectsSettingsDialog;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerDataProvider;
import com.raldefen.renrotix.internal.view.explorer.ExplorerDndProvider;
import com.raldefen.renrotix.internal.view.explorer.ExplorerFilterTree;
import com.raldefen.renrotix.internal.view.explorer.ExplorerFilterer;
import com.raldefen.renrotix.internal.view.explorer.ExplorerMetadataSettingsDialog;
import com.raldefen.renrotix.internal.view.explorer.ExplorerSearchSettingsDialog;
import com.raldefen.renrotix.internal.view.explorer.ExplorerService;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The explorer tree of connections with their favorites, objects, fields and metadata. The tree
 * nodes come from ExplorerService and load themselves in jobs; this view keeps the tree in step
 * with the events those loads and the connections publish.
 */
public class ExplorerView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.ui.view.ExplorerView";

	/** How objects and fields are named in the tree. */
	public enum LabelStyleType {
		/**
		 * setStyle stores a constant by its name(), so renaming a constant changes the preference
		 * value it matches.
		 */
		label, api, label_api, api_label
	}

	/** How much of the counts the tree labels show. */
	public enum StatsStyleType {
		/**
		 * brief is shown as "Short" and full as "Long" in the Stats menu.
		 */
		none, brief, full;

		public boolean isNone() {
			return this == none;
		}

		public boolean isLong() {
			return this == full;
		}
	}

	/**
	 * Set at the end of createPartControl and cleared in dispose only by the view that set it, so
	 * it is null until a view has been built.
	 */
	private static ExplorerView instance;

	private TreeViewer viewer;
	private ExplorerDataProvider dataProvider;
	/**
	 * Collects every subscription made in subscribe, so dispose can remove them in one call.
	 */
	private EventSubscriptions subs = new EventSubscriptions();

	/**
	 * The explorer sits in the perspective but is built lazily; a caller that comes first gets it
	 * created here. Null only when no workbench page is available.
	 */
	public static ExplorerView getDefault() {
		// VIEW_CREATE creates the view without activating it. runQuietly discards a failure, and
		// instance then stays null.
		if (instance == null) {
			Utils.syncExec(() -> Dtils.runQuietly(() -> Utils.getWorkbenchPage().showView(ID, null, IWorkbenchPage.VIEW_CREATE)));
		}
		return instance;
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite comp = new RfeMarginComposite(parent);
		createToolBar(comp);

		// The filterer needs the tree it filters, but the tree is built with the filterer, so
		// setTree links them once the viewer exists.
		ExplorerFilterer filterer = new ExplorerFilterer(this);
		ExplorerFilterTree tree = new ExplorerFilterTree(comp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, filterer, true);
		tree.setLayoutData(Utils.newGridDataFilling());
		viewer = tree.getViewer();
		filterer.setTree(viewer.getTree());

		// The provider registers the double-click handler that opens the selected nodes.
		dataProvider = new ExplorerDataProvider(viewer);
		// Hash lookup lets refresh(element) and update(element) find a node's item without walking
		// the tree, which the event handlers rely on.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(dataProvider);
		viewer.setLabelProvider(dataProvider);
		ColumnViewerToolTipSupport.enableFor(viewer);
		// Drags carry the nodes as text; ExplorerDndProvider supplies that text.
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() },
				new ExplorerDndProvider(viewer));
		createContextMenu();
		getSite().setSelectionProvider(viewer);

		// The roots always come from the service; the input only has to be non-null.
		viewer.setInput(ExplorerService.instance);
		// Subscribing comes after the viewer is set up, because the handlers touch it, and
		// instance is set last so getDefault returns only a finished view.
		subscribe();
		instance = this;
	}

	private void createToolBar(Composite comp) {
		RfeToolBar tb = new RfeToolBar(comp);
		tb.addMenu(null, "icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png",
				mgr -> MenuProvider.addNewQuickConnectionMenus(mgr, false)).setToolTipText("Add new Connection");
		tb.button("icons2/collapseall.png;icons2/collapseall_dark.png", "Collapse All", () -> viewer.collapseAll());
		tb.buttonRefreshNoLabel(this::refreshAll);
		// The boolean passed to each check action is ignored; each item writes its own fixed
		// value.
		tb.addMenu(null, "icons2/gearPlain.png", this::addSettingsMenu).setToolTipText("Explorer Settings");
	}

	private void addSettingsMenu(RfeMenuManager mgr) {
		mgr.add("Search Settings", this::editSearchSettings);
		mgr.add("Objects Settings", this::editObjectSettings);
		mgr.addProPlus("Metadata Settings", this::editMetadataSettings);
		mgr.separator();
		RfeMenuManager labels = mgr.addMenu("Labels");
		LabelStyleType label = Preferences.getExplorerLabelStyle();
		// Each check item stores one style under the given preference key and then relabels the
		// whole tree.
		labels.addCheck("Label", label == LabelStyleType.label, b -> setStyle("explorer.labelStyle", LabelStyleType.label));
		labels.addCheck("Api", label == LabelStyleType.api, b -> setStyle("explorer.labelStyle", LabelStyleType.api));
		labels.addCheck("Label (Api)", label == LabelStyleType.label_api, b -> setStyle("explorer.labelStyle", LabelStyleType.label_api));
		labels.addCheck("Api (Label)", label == LabelStyleType.api_label, b -> setStyle("explorer.labelStyle", LabelStyleType.api_label));
		RfeMenuManager stats = mgr.addMenu("Stats");
		StatsStyleType stat = Preferences.getExplorerStatsStyle();
		stats.addCheck("None", stat.isNone(), b -> setStyle("explorer.statsStyle", StatsStyleType.none));
		stats.addCheck("Short", stat == StatsStyleType.brief, b -> setStyle("explorer.statsStyle", StatsStyleType.brief));
		stats.addCheck("Long", stat.isLong(), b -> setStyle("explorer.statsStyle", StatsStyleType.full));
	}

	private void createContextMenu() {
		MenuManager mgr = new MenuManager();
		// Rebuilt on every opening from the current selection.
		mgr.setRemoveAllWhenShown(true);
		mgr.addMenuListener(manager -> {
			try {
				// Errors are caught so that a failing menu builder is reported instead of breaking
				// the menu.
				MenuProvider.addMenuItems(viewer, new RfeMenuManager(manager), Utils.getSelection(viewer), Utils.getSelections(viewer));
			} catch (Exception e) {
				Utils.handleException("Exception while showing the explorer menu. Error: " + e, e);
			}
		});
		viewer.getControl().setMenu(mgr.createContextMenu(viewer.getControl()));
	}

	private void subscribe() {
		// Event data is the node itself, so only that node and its subtree are refreshed.
		subs.subscribe(Events.Explorer_EntityUpdate, e -> inUi(() -> viewer.refresh(e.getData())));
		subs.subscribe(Events.Explorer_Expand, e -> inUi(() -> {
			// Expands one level below the node, then scrolls it into view.
			viewer.expandToLevel(e.getData(), 1);
			viewer.reveal(e.getData());
		}));
		// Label changes of nodes found by their source: connections, favorites, objects.
		subs.subscribe(List.of(Events.Entity_Updated, Events.Entity_Refreshed, Events.Connection_StatsUpdated), this::handleEntityUpdate);
		subs.subscribe(Events.Sobject_Refreshed, e -> {
			SobjectDetails details = (SobjectDetails) e.getData();
			// findObject gives null when the connection's objects are not loaded, and updateLabel
			// then does nothing.
			updateLabel(findObject(details.getConnection(), details.getName()));
		});
		subs.subscribe(List.of(Events.Connection_Connected, Events.Connection_Disconnected), this::handleConnectionState);
		subs.subscribe(Events.SobjectList_Refreshed, this::handleSobjectListRefreshed);
		subs.subscribe(Events.MetadataList_Refreshed, this::handleMetadataListRefreshed);
		subs.subscribe(Events.Connection_Added, e -> {
			// getConnections runs before handleConnectionAdded, and the whole tree is redrawn
			// because the root list changed.
			ExplorerService.instance.getConnections();
			ExplorerService.instance.handleConnectionAdded((Connection) e.getData());
			inUi(() -> viewer.refresh());
		});
		subs.subscribe(Events.Connection_Removed, e -> {
			ExplorerService.instance.getConnections();
			ExplorerService.instance.handleConnectionRemoved((Connection) e.getData());
			inUi(() -> viewer.refresh());
		});
		subs.subscribe(List.of(Events.Connections_Updated, Events.Connection_Updated, Events.Connection_Renamed), e -> handleConnectionsUpdated());
	}

	/**
	 * A null result from getExplorerEntity, meaning no node for the data, is ignored by
	 * updateLabel.
	 */
	private void handleEntityUpdate(Event e) {
		updateLabel(ExplorerService.instance.getExplorerEntity(e.getData()));
	}

	private void handleConnectionState(Event e) {
		ExplorerConnection econn = ExplorerService.instance.getExplorerConnection(e.getData());
		// Events for connections with no node are ignored.
		if (econn == null) {
			return;
		}
		// The label is cleared off the UI thread, before the redraw, so the refresh builds it
		// again with the new state.
		econn.clearLabel();
		inUi(() -> {
			// A disconnected connection keeps no expanded children.
			if (!econn.getConnection().isConnected()) {
				viewer.collapseToLevel(econn, TreeViewer.ALL_LEVELS);
			}
			viewer.refresh(econn);
		});
	}

	/**
	 * Only connections whose children were already loaded are reloaded; others build their
	 * children when first expanded.
	 */
	private void handleSobjectListRefreshed(Event e) {
		ExplorerConnection econn = getLoadedConnection(e.getData());
		if (econn != null) {
			Utils.runInJob("Refreshing Explorer Objects...", monitor -> {
				econn.reinitObjects(monitor);
				inUi(() -> viewer.refresh(econn));
			});
		}
	}

	/**
	 * Metadata type nodes already shown reload from the refreshed list.
	 */
	private void handleMetadataListRefreshed(Event e) {
		// Nothing happens unless the connection node, its metadata node and the metadata node's
		// children are all loaded.
		ExplorerConnection econn = getLoadedConnection(((MetadataListResult) e.getData()).getConnection());
		if (econn == null || econn.getMetadata() == null || econn.getMetadata().getChildrenWithoutCheck() == null) {
			return;
		}
		Utils.runInJob("Refreshing Explorer Metadata...", monitor -> {
			for (ExplorerBase type : Dtils.listOf(econn.getMetadata().getChildrenWithoutCheck())) {
				// Only types that were expanded before, and so have children, reload; the rest
				// load when first opened.
				if (type.getChildrenWithoutCheck() != null) {
					type.refreshDetails(monitor);
				}
			}
		});
	}

	/**
	 * Data that is not a ConnectionProvider gives null.
	 */
	private ExplorerConnection getLoadedConnection(Object data) {
		// a list or a result names its connection; only the connection itself resolves to its node
		ExplorerConnection econn = data instanceof ConnectionProvider
				? ExplorerService.instance.getExplorerConnection(((ConnectionProvider) data).getConnection()) : null;
		// A node whose children were never built counts as not loaded and gives null.
		return econn != null && econn.getChildrenWithoutCheck() != null ? econn : null;
	}

	private void updateLabel(ExplorerBase entity) {
		if (entity != null) {
			entity.clearLabel();
			// update with null properties redraws only this item's label and icon, not its
			// children.
			inUi(() -> viewer.update(entity, null));
		}
	}

	/**
	 * Runs on the UI thread while the tree is alive; events can arrive after the view is closed.
	 */
	private void inUi(Runnable runnable) {
		Utils.syncExec(() -> {
			// The disposed check runs on the UI thread itself, so a view closed while the call
			// waited is skipped.
			if (!Utils.isDisposed(viewer)) {
				runnable.run();
			}
		});
	}

	/**
	 * Names, colours and sort orders only need new labels; when the set of shown connections
	 * changed (hidden flags) the roots are rebuilt, which collapses them.
	 */
	private void handleConnectionsUpdated() {
		// Ids of the connections the tree shows now.
		List<String> shown = ExplorerService.instance.getConnections().stream().map(c -> c.getConnection().getId())
				.collect(Collectors.toList());
		// Ids of the connections that are not hidden, by the service's sort.
		List<String> visible = ConnectionService.INSTANCE.sortConnections().stream().filter(c -> !c.getConnConfig().isHidden())
				.map(Connection::getId).collect(Collectors.toList());
		// The two lists are compared as sets, in both directions. For example, shown [a, b]
		// against visible [b, a] keeps the cache, but against visible [a] the second test fails
		// and the roots are rebuilt.
		if (!shown.containsAll(visible) || !visible.containsAll(shown)) {
			ExplorerService.instance.clearCache();
		}
		// Labels are cleared in either case, since names, colours and order may have changed.
		ExplorerService.instance.clearConnectionLabels();
		inUi(() -> viewer.refresh());
	}

	private void refreshAll() {
		// Drops the cached roots and their children, so every node loads again on expand.
		ExplorerService.instance.clearCache();
		ExplorerService.instance.clearConnectionLabels();
		inUi(() -> viewer.refresh());
	}

	private void editSearchSettings() {
		ExplorerSearchSettingsDialog dialog = new ExplorerSearchSettingsDialog(Utils.getMainShell(), Preferences.getExplorerSearchSettings());
		// Cancelling leaves the preference unchanged; saving needs no reload.
		if (Utils.isOk(dialog.open())) {
			Preferences.setJson("explorer.searchSettings", dialog.getSettings());
		}
	}

	private void editObjectSettings() {
		ExplorerObjectsSettingsDialog dialog = new ExplorerObjectsSettingsDialog(Utils.getMainShell(), Preferences.getExplorerObjectSettings());
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		Preferences.setJson("explorer.objectSettings", dialog.getObjectFilters());
		// Objects rebuild with no progress monitor inside the job that reloadConnections starts.
		reloadConnections(econn -> econn.reinitObjects(null));
	}

	private void editMetadataSettings() {
		ExplorerMetadataSettingsDialog dialog = new ExplorerMetadataSettingsDialog(Utils.getMainShell(), true, false,
				Preferences.getExplorerMetadataSettings());
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		Preferences.setJson("explorer.metadataSettings", dialog.getFilters());
		reloadConnections(econn -> {
			// A connection without a metadata node is skipped.
			if (econn.getMetadata() != null) {
				econn.getMetadata().clearDetails(null);
			}
		});
	}

	/**
	 * Applies the change to every connection whose children are shown, then redraws them.
	 */
	private void reloadConnections(Consumer<ExplorerConnection> reloader) {
		Utils.runInJob("Applying Explorer Settings...", monitor -> {
			// Only connected connections that already show children are changed. After the loop,
			// one refresh redraws them all.
			for (ExplorerConnection econn : ExplorerService.instance.getConnectedConnections()) {
				if (econn.getChildrenWithoutCheck() != null) {
					reloader.accept(econn);
				}
			}
			inUi(() -> viewer.refresh());
		});
	}

	private void setStyle(String key, Enum<?> style) {
		// Only the name is stored; the enum constant itself is not kept.
		Preferences.setString(key, style.name());
		// Every cached label below the loaded connections depends on the style.
		ExplorerService.instance.getConnections().forEach(econn -> econn.getChildrenDeep().forEach(ExplorerBase::clearLabel));
		ExplorerService.instance.clearConnectionLabels();
		// refresh(true) asks the viewer to update labels of existing items, not only to rebuild
		// the structure.
		inUi(() -> viewer.refresh(true));
	}

	private ExplorerObject findObject(Connection conn, String name) {
		// A null connection, or one with no node, gives null.
		ExplorerConnection econn = conn == null ? null : ExplorerService.instance.getExplorerConnection(conn);
		if (econn == null || econn.getObjects() == null || econn.getObjects().getChildrenWithoutCheck() == null) {
			return null;
		}
		// Names match ignoring case, so "account" finds the node for Account. The first match
		// wins, and the search runs only over objects already loaded.
		return (ExplorerObject) econn.getObjects().getChildrenWithoutCheck().stream()
				.filter(obj -> ((ExplorerObject) obj).getSobjectName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/**
	 * Selects the object's node when the objects of its connection are shown.
	 */
	public void selectObject(SobjectDetails object) {
		// A null object, or one whose node is not loaded, selects nothing.
		ExplorerObject node = object == null ? null : findObject(object.getConnection(), object.getName());
		if (node != null) {
			// The second argument scrolls the tree so the selected node is visible.
			inUi(() -> viewer.setSelection(new StructuredSelection(node), true));
		}
	}

	public ExplorerDataProvider getDataProvider() {
		return dataProvider;
	}

	public Object getSelectedObject() {
		return Utils.getSelection(viewer);
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	@Override
	public void setFocus() {
		LoggerService.INSTANCE.trackPage(getClass());
		// Records the page view, then gives keyboard focus to the tree.
		Utils.setFocus(viewer.getControl());
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		// Another view may already have replaced instance; only this view's own reference is
		// cleared.
		if (instance == this) {
			instance = null;
		}
		super.dispose();
	}
}
