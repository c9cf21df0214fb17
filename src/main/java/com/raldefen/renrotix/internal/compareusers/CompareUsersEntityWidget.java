/*
 * A composite that shows one kind of user comparison, chosen by the type passed to the
 * constructor, as a data grid. init builds the toolbar and a hint text once. refresh asks the
 * handler for a model inside the refresher task, then builds the grid through syncExec. The
 * toolbar's searches and filter menu change viewMode and entityQuery, which are applied to the
 * current model and again to each new model in createGrid. The user list starts empty, so refresh
 * only reports an error until setUsers is called.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.objects.ObjectSecurityUtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.ErrorInfo;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CompareUsersEntityWidget extends RfeMarginComposite implements Initable {
	/**
	 * Content area below the toolbar; its children are disposed and replaced by the hint text, an
	 * error text or the grid.
	 */
	private Composite comp;
	
	private CompareUsersRowProvider rowProvider;
	private CompareUsersColumnProvider colProvider;
	private CompareUsersDataProvider dataProvider;
	private CompareUsersModel model;
	private Datagrid grid;

	private RfeToolBar tb;
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private CompareUsersHandler handler = new CompareUsersHandler();
	/**
	 * Starts as all, so a new grid shows every entity until another mode is checked in the filter
	 * menu.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private Refresher refresher = new Refresher();
	/**
	 * Stays null until the entity search first fires, and that null is what the model receives on
	 * the first grid build.
	 */
	private String entityQuery;
	private boolean highlightDifferences = true;
	/**
	 * Guards init so that repeated calls do not add a second toolbar and content area.
	 */
	private boolean initDone;
	private CompareUsersEntityType type;
	/**
	 * Passed to the handler together with the users; it stays null until setObjects is called or
	 * the object dialog returns a selection.
	 */
	private List<SobjectSummary> selectedSobjects;
	/**
	 * Selection results go to handleObjectsSelection and error messages go to the toolbar status;
	 * tb is read only when a callback runs, after the toolbar exists.
	 */
	private CompareUsersObjectSelectionHandler objectsSelectionHandler 
			= new CompareUsersObjectSelectionHandler(objs -> handleObjectsSelection(objs), msg -> tb.setStatusError(msg));
	
	public CompareUsersEntityWidget(Composite parent, CompareUsersEntityType type) {
		super(parent, SWT.NONE);
		this.type = type;
		setLayout(Utils.newGridLayout(1, 3, 5));
	}

	@Override
	public void init() {
		if (!initDone) {
			createControls();
			initDone = true;
		}
	}

	private void createControls() {
		createToolBar();
		comp = new RfeFillingComposite(this);
		createInitialText();
		layout();
	}
	
	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh to fetch details for selected users and show the comparision");
	}

	private void createToolBar() {
		tb = new RfeToolBar(this);
		// Only the Objects and Fields types get the button that opens the object selection dialog.
		if (type == CompareUsersEntityType.Objects || type == CompareUsersEntityType.Fields) {
			tb.button(null, "Select Objects", "Select one or more objects to compare permissions", () -> selectObjects());
		}
		tb.buttonRefresh(this::refresh);
		tb.separator();
		// The entity search passes the raw text, which filterEntities lowercases; the user search
		// text is passed unchanged.
		tb.addSearch("entities", "Search " + type.getLabel(), "Search for User object fields", val -> filterEntities(val));
		tb.addSearch("users", "Filter Users", "Search users by name, username or email", this::filterUsers);
		tb.separator();
		// Each check mark is computed from viewMode when this lambda runs, and every item routes
		// through changeViewMode.
		tb.addMenu("", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all, checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference, checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same, checked -> changeViewMode(ProsetCompareViewMode.same));
			// Setup entities and the assignment-style types get Assigned/Unassigned; the other
			// types get mode filters specific to Fields, Tabs or Objects, and any remaining type
			// gets only the three common modes.
			if (type.isSetupEntity() || type ==  CompareUsersEntityType.Permsets || type == CompareUsersEntityType.PermsetGroups 
					|| type == CompareUsersEntityType.PublicGroups || type == CompareUsersEntityType.Queues
					|| type == CompareUsersEntityType.PermsetLicenses) {
				mgr.addCheck("Assigned", viewMode == ProsetCompareViewMode.assigned, checked -> changeViewMode(ProsetCompareViewMode.assigned));
				mgr.addCheck("Unassigned", viewMode == ProsetCompareViewMode.unassigned, checked -> changeViewMode(ProsetCompareViewMode.unassigned));
			} else {
				if (type == CompareUsersEntityType.Fields) {
					mgr.addCheck("Read", viewMode == ProsetCompareViewMode.read, checked -> changeViewMode(ProsetCompareViewMode.read));
					mgr.addCheck("Edit", viewMode == ProsetCompareViewMode.edit, checked -> changeViewMode(ProsetCompareViewMode.edit));
				} else if (type == CompareUsersEntityType.Tabs) {
					mgr.addCheck("Default On", viewMode == ProsetCompareViewMode.defaulton, checked -> changeViewMode(ProsetCompareViewMode.defaulton));
					mgr.addCheck("Default Off", viewMode == ProsetCompareViewMode.defaultoff, checked -> changeViewMode(ProsetCompareViewMode.defaultoff));
					mgr.addCheck("Hidden", viewMode == ProsetCompareViewMode.hidden, checked -> changeViewMode(ProsetCompareViewMode.hidden));
				} else if (type == CompareUsersEntityType.Objects) {
					mgr.addCheck("With No Access", viewMode == ProsetCompareViewMode.noaccess, checked -> changeViewMode(ProsetCompareViewMode.noaccess));
					mgr.addCheck("With Any Access", viewMode == ProsetCompareViewMode.anyaccess, checked -> changeViewMode(ProsetCompareViewMode.anyaccess));
					mgr.addCheck("With Create Access", viewMode == ProsetCompareViewMode.create, checked -> changeViewMode(ProsetCompareViewMode.create));
					mgr.addCheck("With Edit Access", viewMode == ProsetCompareViewMode.edit, checked -> changeViewMode(ProsetCompareViewMode.edit));
					mgr.addCheck("With Delete Access", viewMode == ProsetCompareViewMode.delete, checked -> changeViewMode(ProsetCompareViewMode.delete));
					mgr.addCheck("With View All Access", viewMode == ProsetCompareViewMode.viewall, checked -> changeViewMode(ProsetCompareViewMode.viewall));
					mgr.addCheck("With Modify All Access", viewMode == ProsetCompareViewMode.modifyall, checked -> changeViewMode(ProsetCompareViewMode.modifyall));
				}
			}
			mgr.separator();
			mgr.addCheck("Higilight Differences", highlightDifferences, checked -> toggleDifferenceHighlight(checked));
		});
		tb.separator();
		tb.addStatus();
	}

	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		// no grid yet; the setting is applied when the grid is created
		if (grid == null) {
			return;
		}
		// Applies the setting to the live data provider and redraws, without refetching or
		// refiltering.
		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}

	/**
	 * Keeps the current entity query; for example, switching to difference while "acc" is typed
	 * filters on both.
	 */
	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterEntities();
	}


	public void filterEntities(String query) {
		this.entityQuery = Dtils.emptyIfNull(query).toLowerCase();
		filterEntities();
	}

	/**
	 * Before any grid exists this does nothing, but viewMode and entityQuery are already stored
	 * and createGrid applies them.
	 */
	private void filterEntities() {
		if (grid == null) {
			return;
		}
		model.filterEntities(viewMode, entityQuery);
		grid.refresh();
		updateStatus();
	}
	
	/**
	 * The user query is not kept in a field; createGrid reads it back from the "users" search box
	 * instead.
	 */
	public void filterUsers(String userQuery) {
		if (grid == null) {
			return;
		}
		model.filterUsers(userQuery);
		grid.refresh();
	}
	

	public void refresh() {
		// The users must be set first; with none, only an error status is shown and nothing is
		// fetched.
		if (selectedUsers.isEmpty()) {
			tb.setStatusError("Please select one or more Users and try again");
			return;
		}
		
		String msg = "Fetching User Details...";
		tb.setStatus(msg);
		refresher.runInExecutingWidget(this, msg, monitor -> {
			try {
				// This local model shadows the field, which is assigned only when createGrid runs.
				CompareUsersModel model = handler.getEntityModel(selectedUsers, selectedSobjects, type, monitor);
				// Widget creation is passed to syncExec because the fetch runs inside the
				// refresher task.
				Utils.syncExec(() -> createGrid(model));
			} catch (Exception e) {
				// On failure the content is cleared and grid is set to null, so the filters become
				// no-ops; if processException yields no info, the hint text comes back.
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(() -> {
					Utils.disposeChildren(comp);
					grid = null;
					if (info != null) {
						new ErrorText(comp, info.getMessage());
					} else {
						createInitialText();
					}
				});
			}
		});
	}

	private void createGrid(CompareUsersModel model) {
		Utils.disposeChildren(comp);
		this.model = model;
		// Filters are applied before the providers are built, so the first paint already honours
		// the current mode, entity query and user query.
		model.filterEntities(viewMode, entityQuery);
		model.filterUsers(tb.getSearchQuery("users"));
		updateStatus();
		rowProvider = new CompareUsersRowProvider(model);
		colProvider = new CompareUsersColumnProvider(model);
		dataProvider = new CompareUsersDataProvider(model);
		// Carries over a highlight choice made before this grid existed.
		dataProvider.setHighlightDifferences(highlightDifferences);
		DatagridOptions options = new DatagridOptions()
									.setExportRowHeaderColumnName(type.getLabel())
									.setRowProvider(rowProvider)
									.setColumnProvider(colProvider)
									.setDataProvider(dataProvider)
									.setMenuProvider(this::addMenuItems)
									.setDefaultColumnHeaderHeight(60)
									.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2());
		// Only the Objects type registers a painter under the "OBJECT_SECURITY_IMAGE" key.
		if (type == CompareUsersEntityType.Objects) {
			options.setCellPainters(Dtils.mapOf("OBJECT_SECURITY_IMAGE", ObjectSecurityUtils.createObjectAccessPainter()));
		}

		grid = new Datagrid(comp, options);
		// The data provider gets the grid only after the grid is constructed with that provider.
		dataProvider.setDatagrid(grid);
	}
	
	private void updateStatus() {
		// This can run before the toolbar exists, so it returns when tb is null.
		if (tb == null) {
			return;
		}
		// When a model is loaded its own status text is shown; otherwise the count of selected
		// objects is shown.
		if (model != null) {
			tb.setStatus(model.getStatus());
		} else {
			tb.setStatus(selectedSobjects.size() + " objects selected" );
		}
	}

	public void setUsers(List<UserRecord> selectedUsers) {
		// This does not refresh; the new users take effect on the next refresh.
		this.selectedUsers = selectedUsers;
		objectsSelectionHandler.setSelectedUsers(selectedUsers);
	}

	private void addMenuItems(DatagridMenuRequest req) {
		DatagridSelection sel = grid.getSelection();
		// With no selected cell the context menu gets no items from here.
		if (!sel.isSelected()) {
			return;	
		} 
		RfeMenuManager mgr = req.getMenuManager();
		// View Access Source is offered only for access-related types.
		if (type.isAccessRelated()) {
			mgr.add("View Access Source", () -> viewAccessSource());
		}
		mgr.addMenu("Open Salesforce UI", null, openMgr -> {
			openMgr.add("User View Page", () -> {
				// One page opens per selected column; each column index is mapped to its user
				// through the model, and the path is the user id followed by "?s=ObjectsAndTabs".
				for (Integer colIndex: sel.getSelectedColumns()) {
					UserRecord user = model.getUser(colIndex);
					user.getConnection().openSalesforcePath(user.getId() + "?s=ObjectsAndTabs");
				}
			});
		});
		
	}
	
	private void viewAccessSource() {
		DatagridSelection selection = grid.getSelection();
		if (!selection.isSelected()) {
			return;
		}
		// Only the first selected column and first selected row are looked up; a null source shows
		// no dialog.
		String accessSource = model.getAccessSource(selection.getSelectedColumns().get(0), selection.getSelectedRows().get(0));
		if (accessSource != null) {
			Utils.showInfo("Object Access Source", accessSource);
		}
	}

	/**
	 * Unlike a dialog selection, this only stores the objects and does not refetch.
	 */
	public void setObjects(List<SobjectSummary> selectedSobjects) {
		this.selectedSobjects = selectedSobjects;
	}

	private void selectObjects() {
		objectsSelectionHandler.selectObjects();
	}

	private void handleObjectsSelection(List<SobjectSummary> selectedSobjects) {
		this.selectedSobjects = selectedSobjects;
		// A new object selection refetches straight away with the current users.
		refresh();
		updateStatus();
	}
}
