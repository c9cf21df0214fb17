/*
 * Shows the open-resource picker: a toolbar with a filter menu, an alphabetical-sort toggle, a
 * connection combo, a search box and a status label, above a flat tree of ResourceItem rows. A
 * blank query lists recent objects and metadata from the history services right away; a non-blank
 * one runs OpenResourceService.search in a background job. Results go into matches, then setInput
 * optionally sorts them into sortedMatches, shows them, selects the first row and updates the
 * status. searchSeq lets only the latest search publish its results, and opening runs onOpenRunner
 * before dispatching each item by type to ActionsManager.
 */
package com.raldefen.renrotix.internal.openresource;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConnOptions;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.openresource.model.OpenResourceSettings;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recentmetadata.RecentMetadataService;
import com.raldefen.renrotix.internal.view.recentmetadata.model.RecentMetadataEntry;
import com.raldefen.renrotix.internal.view.recentobjects.RecentObjectsService;
import com.raldefen.renrotix.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class OpenResourceWidget extends RfeFillingComposite {

	private ActionsManager actions = ActionsManager.instance;
	private RfeToolBar tb;
	/**
	 * Current results in the order they were produced; Enter opens its first entry even when
	 * alphabetical sorting shows a different first row.
	 */
	private List<ResourceItem> matches = new ArrayList<>();
	/**
	 * What the viewer shows; the same list object as matches when alphabetical sorting is off.
	 */
	private List<ResourceItem> sortedMatches = new ArrayList<>();
	private OpenResourceService service = OpenResourceService.instance;
	/**
	 * Last query searched; blank means the list shows history instead of search results.
	 */
	private String query;
	/**
	 * Bumped on every search; a background job publishes only if its captured value still equals
	 * this.
	 */
	private int searchSeq;
	private Text txtSearch;
	private ComboConns conns;
	private TreeViewer viewer;
	private RfeMenuManager mgr;
	private Runnable onOpenRunner;

	private OpenResourceSettings settings = Preferences.getOpenResourceSettings();
	private boolean sortAlpha = Preferences.getBoolean("openResource.sortAlpha");
	/**
	 * Last connection seen by handleConnChange, kept only to detect a change; search reads the
	 * combo directly.
	 */
	private Connection conn;

	public OpenResourceWidget(Composite parent, Runnable onOpenRunner) {
		super(parent);
		this.onOpenRunner = onOpenRunner;
		new RfeLabel(this, "Search for Objects/Metadata Files", "Help", true);
		// The toolbar must come first because txtSearch and conns are created there and are used
		// by setFocus and search below; the list must exist before search fills it.
		this.createToolbar();
		this.createList();
		this.txtSearch.setFocus();
		this.search();
		subs.subscribe(Events.RecentObjects_Updated, evt -> handleRecentChange());
	}

	private void handleRecentChange() {
		// Only the history view is refreshed, so an active query's results are not replaced when
		// recent objects change.
		if (Dtils.isBlank(this.query))
			search();
	}

	private void createList() {
		viewer = new TreeViewer(this,
				SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.VIRTUAL);
		// A flat list: the input is a List whose items become top-level rows with no children.
		viewer.setContentProvider(new ITreeContentProvider() {

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return ((List) inputElement).toArray();
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return null;
			}

		});

		viewer.setLabelProvider(new OpenResourceLabelProvider());
		viewer.setInput(new ArrayList<>());
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Sized to show 15 rows.
		gd.heightHint = viewer.getTree().getItemHeight() * 15;
		viewer.getTree().setLayoutData(gd);
		viewer.addDoubleClickListener(event -> {
			openItems(null);
		});

		// Context Menu
		mgr = addMenuItems();
		MenuManager menuManager = (MenuManager) mgr.getMenuManager();
		Tree tree = viewer.getTree();
		Menu menu = menuManager.createContextMenu(tree);
		tree.setMenu(menu);
	}

	private RfeMenuManager addMenuItems() {
		RfeMenuManager mgr = new RfeMenuManager((String) null, (String) null);
		mgr.add("Open", () -> openItems(null));
		mgr.separator();
		mgr.add("Copy", () -> copyAsIs());
		mgr.addMenu("Copy Other", cmgr -> {
			cmgr.add("Copy Names", () -> copyNames());
		});
		return mgr;
	}

	private void copyNames() {
		// Copies the raw names of the selected rows, one per line.
		List<ResourceItem> list = viewer.getStructuredSelection().toList();
		Utils.copyToClipboard(list.stream().map(it -> it.name).collect(Collectors.joining("\n")));
	}

	private void copyAsIs() {
		// Copies the text the tree shows for each selected row, which comes from the label
		// provider rather than the name.
		Utils.copyToClipboard(Arrays.asList(viewer.getTree().getSelection()).stream().map(it -> it.getText())
				.collect(Collectors.joining("\n")));
	}

	void openItems(List<ResourceItem> items) {
		// Null means act on the tree selection; onOpenRunner runs before any item is opened.
		items = items == null ? viewer.getStructuredSelection().toList() : items;
		if (onOpenRunner != null)
			this.onOpenRunner.run();
		items.forEach(item -> {
			if (item.type == ResourceType.metadata) {
				actions.openMetadataFiles(item.conn, Dtils.listOf(item.name));
			} else if (item.type == ResourceType.sobject) {
				actions.openSobject(item.conn, item.name);
			}
		});
	}

	private void updateStatus() {
		String status = null;
		if (Dtils.isBlank(this.query)) {
			status = "Showing Recent Resources";
		} else {
			// The no-connections message appears only when nothing matched and nothing is
			// connected.
			if (matches.isEmpty() && ConnectionService.INSTANCE.getConnectedConnections().isEmpty()) {
				status = "No connected connections!";
			} else {
				status = matches.size() + " Matches";
			}
		}
		this.tb.setStatus(status);
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		// Each setter result is passed to handleFilterChange, which stores, persists and re-runs
		// the search.
		tb.addMenu(null, "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("Search Objects", settings.isSearchObjects(),
					val -> handleFilterChange(settings.setSearchObjects(val)));
			mgr.addCheck("Search Metadata", settings.isSearchMetadata(),
					val -> handleFilterChange(settings.setSearchMetadata(val)));
		});
		tb.buttonToggle("icons2/sorted.png;icons2/sorted_dark.png", null, "Sort items alphabetically", sortAlpha,
				"openResource.sortAlpha", val -> {
					this.sortAlpha = val;
					setInput();
				});
		// The blank entry stands for all connected connections and yields a null connection, which
		// the service treats as search everywhere.
		conns = tb.addConnections(null, new ComboConnOptions().setBlankConnectionLabel("All Connected").setShowConnectedOnly(true));
		conns.setConnectionChangeCallback(conn -> handleConnChange(conn));
		txtSearch = tb.addSearch("data", "Search Resource", "", val -> {
			search(val);
		});
		// Enter opens the top match; Down moves focus into the tree, but only when there is
		// something to select.
		txtSearch.addKeyListener(Utils.newKeyPressedAdapter(e -> {
			if (Utils.isEnterKey(e)) {
				openResource();
			}
			else if (Utils.isDownKey(e) && !matches.isEmpty()) {
				viewer.getTree().setFocus();
			}
		}));
		this.tb.addStatus();
	}

	private void handleConnChange(Connection conn) {
		// A null connection maps to "", so picking the blank entry twice in a row, or the same id
		// in any case, does not search again.
		String oldConnId = this.conn == null ? "" : this.conn.getId();
		String newConnId = conn == null ? "" : conn.getId();
		if (oldConnId.equalsIgnoreCase(newConnId))
			return;
		this.conn = conn;
		search();
	}
	
	private void setInput() {
		if (sortAlpha) {
			sortedMatches = matches.stream().sorted(TypeUtils.compare(v -> v.getUILabel())).collect(Collectors.toList());
		} else {
			sortedMatches = matches;
		}
		Utils.syncExec(() -> {
			// The widget can be disposed before a background search returns.
			if (Utils.isDisposed(viewer.getTree()))
				return;
			viewer.setInput(new ArrayList<>());
			viewer.setInput(sortedMatches);
			if (!sortedMatches.isEmpty()) {
				viewer.setSelection(new StructuredSelection());
				viewer.setSelection(new StructuredSelection(sortedMatches.get(0)));
			}
			updateStatus();
		});
	}

	private void openResource() {
		if (matches != null && matches.size() > 0) {
			openItems(Dtils.listOf(matches.get(0)));
		}
	}

	private void search() {
		search(query);
	}

	private void handleFilterChange(OpenResourceSettings settings) {
		this.settings = settings;

		// At least one kind stays enabled: turning both off switches both back on before saving.
		if (!settings.isSearchMetadata() && !settings.isSearchObjects()) {
			settings.setSearchMetadata(true);
			settings.setSearchObjects(true);
		}
		Preferences.setOpenResourceSettings(settings);

		this.search();
	}

	private void search(String val) {
		query = val;
		// Example: typing "ac" then "acc" starts jobs with seq 1 and 2; when job 1 finishes
		// searchSeq is 2, so its results are dropped.
		int seq = ++searchSeq;
		Connection conn = conns.getConnection();		

		if (Dtils.isBlank(query)) {
			// History is loaded on the calling thread; only real searches go to a job.
			this.matches = getHistoryItems(conn);
			setInput();
		} else {
			this.tb.setStatus("Searching...");
			Utils.runInJob("Open Resource Search", monitor -> {
				List<ResourceItem> results = service.search(conn, val, settings, monitor);
				Utils.syncExec(() -> {
					if (seq != searchSeq)
						return;
					this.matches = results;
					setInput();
				});
			});
		}
	}

	private List<ResourceItem> getHistoryItems(Connection conn) {
		// Up to 25 recent objects, then up to 25 recent metadata files, each limited to the
		// selected connection or all when connId is null. These rows keep sortOrder 0 and stay in
		// this order unless alphabetical sorting is on.
		List<ResourceItem> recentItems = new ArrayList<>();

		String connId = conn == null ? null : conn.getId();
		if (settings.isSearchObjects()) {
			List<RecentObjectEntry> objects = RecentObjectsService.instance.getRecent(connId, 25);
			recentItems.addAll(objects.stream().map(entry -> new ResourceItem(
					ConnectionService.INSTANCE.getConnectionById(entry.getConnectionId()), ResourceType.sobject,
					entry.getSobjectName(), entry.getSobjectLabel())).collect(Collectors.toList()));
		}
		if (settings.isSearchMetadata()) {
			List<RecentMetadataEntry> metadata = RecentMetadataService.instance.getRecent(connId, 25);
			recentItems.addAll(metadata.stream()
					.map(entry -> new ResourceItem(
							ConnectionService.INSTANCE.getConnectionById(entry.getConnectionId()), ResourceType.metadata,
							entry.getFileName(), null))
					.collect(Collectors.toList()));
		}
		return recentItems;
	}

	@Override
	public boolean setFocus() {
		return this.txtSearch.setFocus();
	}
}
