/*
 * Shows an object's records in a query result grid, built on the first init call. init checks
 * whether the object can be queried. If it can, init loads the last-used preview settings from
 * Preferences, builds the grid and runs refreshPreview; if not, it shows an error text instead.
 * The grid's context menu, filled by addPreviewMenuItems, switches between four sources: a record
 * preview with a limit and field filter, a stored preview query, a saved script, or a list view.
 * Each setter writes its choice to a field and to Preferences, sets viewDataType, then runs the
 * matching preview method, which sets the toolbar status and feeds a query to the grid.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.ListView;
import com.raldefen.renrotix.internal.connection.model.ListViews;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridToolbar;
import com.raldefen.renrotix.internal.view.soqlresult.ViewDataPreviewSoql;
import com.raldefen.renrotix.internal.view.soqlresult.model.ViewDataType;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ObjectDataTab extends RfeMarginComposite implements Initable {

	private SoqlDatagrid soqlDatagrid;
	private Connection conn;
	private LongText txtMessage;
	private String sobjName;
	private boolean initDone;
	/**
	 * Row cap for record previews; -1 means all records.
	 */
	private Integer previewLimit;
	private FieldsFilterType previewFieldsType;
	private boolean previewIncludeDeleted;
	private String previewListView;
	/**
	 * Picks which preview method refreshPreview runs; any value other than preview_soql,
	 * saved_script or list_view falls to previewRecords.
	 */
	private ViewDataType viewDataType;
	/**
	 * Name only; previewSavedScript looks the script up again on every run, so edits to its text
	 * are picked up.
	 */
	private String savedScript;
	private SoqlDatagridToolbar toolbar;
	
	public ObjectDataTab(Composite parent, Connection conn, String sobjName) {
		super(parent, SWT.NONE);
		
		this.conn = conn;
		this.sobjName = sobjName;
	}
	
	private void createDataGrid() {
		// The grid gets this tab's menu contributor and a refresh handler that re-runs the current
		// preview, so its refresh action follows whatever source viewDataType names.
		soqlDatagrid = new SoqlDatagrid(this, null, true, 
				sobjName, this::addPreviewMenuItems, false, null);
		soqlDatagrid.setRefreshHandler(() -> refreshPreview());
		soqlDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		soqlDatagrid.setLayout(Utils.newGridLayout(1, 0, 0));

		// Cached because every preview method writes its status through it. It stays null for a
		// non-queryable object, so the preview methods may run only after createDataGrid.
		toolbar = soqlDatagrid.getToolbar();
	}
	
	private void createErrorMessageControl(String msg) {
		createMessageControl(msg, true);
	}
	
	private void createMessageControl(String msg, boolean error) {
		txtMessage = new ErrorText(this);
		txtMessage.setText(msg);
	}
	
	@Override
	public void init() {
		// The guard means repeated init calls neither rebuild the grid nor re-run the query.
		if (!initDone) {
			SobjectDetails sobject = conn.getSobjectInProgress(sobjName);
			
			if (sobject.isQueryable()) {
				// Preferences are read only here; afterwards the fields are the working copy, and
				// the setters write each change back to both.
				previewLimit = Preferences.getViewDataPreviewLimit();
				previewFieldsType = Preferences.getViewDataFieldsType();
				previewIncludeDeleted = Preferences.isViewDataIncludeDeleted();
				savedScript = Preferences.getViewDataSavedScript(conn, sobjName);
				previewListView = Preferences.getViewDataListView(conn, sobjName);
				viewDataType = Preferences.getViewDataType(conn, sobjName);
				createDataGrid();
				refreshPreview();
			} else {
				// Non-queryable objects get only this message, so the grid, toolbar and preview
				// fields stay unset.
				createErrorMessageControl(sobject.getLabel() + " doesn't support querying data");
			}
			
			layout();
			initDone = true;
		}
	}

	/**
	 * Fills the menu handed in by the grid: record limit and field-filter choices, preview-query
	 * actions, a saved-script submenu and a list-view submenu when either has entries, and the
	 * include-deleted toggle.
	 */
	public void addPreviewMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Preview Records", cmgr -> {
			// -1 stands for no limit; setPreviewLimit skips storing it in Preferences.
			cmgr.add("All Records", () -> setPreviewLimit(-1));
			cmgr.separator();
			
			List<Integer> records = Dtils.listOf(10, 100, 200, 500, 1000, 2000, 5000);
			
			records.forEach(count -> {
				String countLabel = count + "";
				cmgr.add(countLabel + " Records", () -> setPreviewLimit(count));		
			});
			
			cmgr.separator();
			// The two checks act as a pair: each handler ignores the toggled value and sets its
			// own filter type, so clicking an already checked item still reselects it and reloads
			// the preview.
			cmgr.addCheck("All Fields", previewFieldsType.isAll(), value -> setPreviewFieldsType(FieldsFilterType.all));
			cmgr.addCheck("All except System Fields", previewFieldsType.isAllExceptSystem(), value -> setPreviewFieldsType(FieldsFilterType.all_except_system));
		});
		
		mgr.addMenu("Preview Soql", cmgr -> {
			cmgr.add("Execute Soql", () -> setPreviewSoql());
			cmgr.separator();
			cmgr.add("Edit Soql", () -> editPreviewSoql());
		});
		
		List<SavedScript> scripts = SavedScriptsService.INSTANCE.getSavedScripts(conn, sobjName);
		
		if (!scripts.isEmpty()) {
			mgr.addMenu("Saved Scripts", null, ssMgr -> {
				// The list fetched above is sorted inside the submenu callback by SavedScript's
				// natural ordering.
				Collections.sort(scripts);
				
				for (SavedScript script : scripts) {
					ssMgr.add(script.getName(), () -> setSavedScript(script.getName()));
				}
			});
		}
		
		ListViews listViews = conn.getListViewsInProgress(sobjName, false);
		
		// The list-view submenu appears only when list views already exist for the object.
		if (listViews.getListViews().isEmpty() == false) {
			mgr.addMenu("List Views", null, listMgr -> {
				listMgr.add("Refresh Listviews", () -> refreshListViews());
				listMgr.separator();
				
				for (ListView lv : listViews.getListViews()) {
					// The label is shown, but the developer name is what gets stored and later
					// matched, ignoring case, in previewListView.
					listMgr.add(lv.getLabel(), () -> setListView(lv.getDeveloperName()));
				}
			});
		}
		
		mgr.separator();
		// The check state is read from Preferences; the handler writes both the preference and the
		// field, then re-runs whichever preview is active.
		mgr.addCheck("Include Deleted Records", Preferences.isViewDataIncludeDeleted(), value -> {
			Preferences.setViewDataIncludeDeleted(value);
			previewIncludeDeleted = value;
			refreshPreview();
		});
	}
	
	private void refreshListViews() {
		// The reload runs in a background job and does not itself re-run the preview.
		conn.runInJob("Refreshing Listviews...", monitor -> {
			conn.getListViews(sobjName, true, monitor);
		});
	}
	
	private void setPreviewSoql() {
		viewDataType = ViewDataType.preview_soql;
		Preferences.setViewDataType(conn, sobjName, viewDataType);
		previewSoql();
	}
	
	private void setListView(String listViewName) {
		previewListView = listViewName;
		Preferences.setViewDataListView(conn, sobjName, listViewName);
		viewDataType = ViewDataType.list_view;
		Preferences.setViewDataType(conn, sobjName, viewDataType);
		previewListView();
	}
	
	private void editPreviewSoql() {
		// Only an OK result switches the source to the preview query and runs it; cancelling
		// leaves the current preview as it is.
		int open = new ViewDataPreviewSoql(Utils.getMainShell(), conn, sobjName).open();
		
		if (Utils.isOk(open)) {
			setPreviewSoql();
		}
	}
	
	private void setPreviewFieldsType(FieldsFilterType type) {
		previewFieldsType = type;
		Preferences.setViewDataFieldsType(type);
		viewDataType = ViewDataType.preview_records;
		Preferences.setViewDataType(conn, sobjName, viewDataType);
		
		previewRecords();
	}

	private void setPreviewLimit(int limit) {
		previewLimit = limit;
		
		// Example: choosing 500 stores 500; choosing All then sets the field to -1 while
		// Preferences still hold 500, so the next init restores 500.
		if (limit != -1) {
			Preferences.setViewDataPreviewLimit(limit);
		}
		
		viewDataType = ViewDataType.preview_records;
		Preferences.setViewDataType(conn, sobjName, viewDataType);
		
		previewRecords();
	}
	
	private void setSavedScript(String name) {
		savedScript = name;
		Preferences.setViewDataSavedScript(conn, sobjName, name);
		viewDataType = ViewDataType.saved_script;
		Preferences.setViewDataType(conn, sobjName, viewDataType);
		
		previewSavedScript();
	}
	
	public void refreshPreview() {
		switch(viewDataType) {
		case preview_soql : 
			previewSoql(); 
			break;
		case saved_script : 
			previewSavedScript(); 
			break;
		case list_view : 
			previewListView(); 
			break;
		default:
			previewRecords(); 
			break;
		}
		
		// Re-lays out the tab after the chosen preview method has changed the toolbar status and
		// grid input.
		layout();
	}

	private void previewSavedScript() {
		SavedScript script = SavedScriptsService.INSTANCE.getSavedScript(conn, sobjName, savedScript);
		
		// When no script has the stored name, the record preview is shown instead, with an error
		// status naming the script.
		if (script == null) {
			toolbar.setStatusError("Saved script [" + savedScript + "] not found so previewing records");
			previewRecords();
		} else {
			toolbar.setPreviewStatus("Saved Script: " + script.getName());
			soqlDatagrid.setNewInput(conn, script.getText());
		}
	}

	private void previewSoql() {
		String soql = Preferences.getViewDataPreviewSoql(conn, sobjName);
		
		// With no stored query the editor dialog opens. The preference is read again after it
		// because the dialog may have stored one; if it is still blank, as after cancel, the grid
		// keeps its current input.
		if (Dtils.isBlank(soql)) {
			editPreviewSoql();
		}
		
		soql = Preferences.getViewDataPreviewSoql(conn, sobjName);
		
		if (Dtils.isBlank(soql)) {
			return;
		}

		toolbar.setPreviewStatus("Preview Soql");
		soqlDatagrid.setNewInput(conn, soql);
	}
	
	private void previewRecords() {
		// Example: previewLimit 200 gives "Preview 200 Records", and -1 gives "Preview All
		// Records".
		toolbar.setPreviewStatus("Preview " +  (previewLimit == -1 ? "All" : previewLimit) + " Records");
		// The limit and field filter take effect only through the query that ExecutionUtils builds
		// here.
		soqlDatagrid.setNewInput(conn, 
				ExecutionUtils.getPreviewTabSoql(conn, this.sobjName, previewLimit, previewFieldsType));
	}
	
	private void previewListView() {
		ListViews listViews = conn.getListViewsInProgress(sobjName, false);
		
		// When no list views come back, the grid and status are left untouched.
		if (listViews != null) {
			ListView listView = listViews.getListViews().stream()
				.filter(lv -> lv.getDeveloperName().equalsIgnoreCase(previewListView))
				.findAny().orElse(null);
			
			if (listView == null) {
				toolbar.setStatusError("List View [" + previewListView + "] not found so previewing records"); 
				previewRecords();
			} else {
				toolbar.setPreviewStatus("List View: " + previewListView);
				// The list view's query is fetched behind a progress dialog with indeterminate
				// progress, then handed to the grid.
				soqlDatagrid.setNewInput(conn, Utils.callInProgressDialog("Fetching Soql", IProgressMonitor.UNKNOWN, m -> conn.getListViewSoql(sobjName, listView)));
			}
		}
	}
}
