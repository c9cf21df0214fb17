/*
 * Shows the record types of one sobject in a searchable grid with a toolbar, built on the first
 * init call and only for Pro-Plus licences. A background refresh calls conn.getSobject, stores the
 * record types in recordTypes, then runs filter on the UI thread to feed the whole list to the
 * grid and reapply the toolbar's search text. The refresh button forces the fetch, while the first
 * load and matching Sobject_Refreshed events do not. The context menu and open handler act on the
 * grid's current selection.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class RecordTypesWidget extends RfeMarginComposite implements Initable {
	private String sobjName; // sobj API name
	private Connection conn;
	
	private RfeToolBar tb;
	/**
	 * The full list from the last refresh; filter hands all of it back to the grid before applying
	 * the search, so each search starts from the whole set.
	 */
	private List<RecordTypeInfo> recordTypes; // complete data
	private DatatableGrid<RecordTypeInfo> grid;
	private Refresher refresher = new Refresher();

	public RecordTypesWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		this.conn = conn;
		this.sobjName = sobjName;
		// Registered in the constructor, so events can arrive before init has built the grid; the
		// handler checks the grid before reloading.
		subs.subscribe(Events.Sobject_Refreshed, e -> handleSobjectRefreshed((SobjectDetails)e.getData()));
	}
	
	/**
	 * Runs on the UI thread through Utils.syncExec and reloads only when the grid is not disposed
	 * and the event is for this connection and this sobject. Names are compared ignoring case, so
	 * an event for "account" matches a widget for "Account". It passes force=false, unlike the
	 * toolbar button.
	 */
	private void handleSobjectRefreshed(SobjectDetails sobjDetails) {
		Utils.syncExec(() -> {
			if (!Utils.isDisposed(grid) && conn.equals(sobjDetails.getConnection()) &&
					sobjName.equalsIgnoreCase(sobjDetails.getName())) {
				refresh(false);
			}
		});				
	}
	
	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The toolbar button is the only caller that passes force=true.
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		// The typed value is ignored here, because filter reads the query back through
		// tb.getSearchDataQuery.
		tb.addSearchRows(val -> filter());
		tb.separator();
		tb.addStatus();
	}
	
	private void createGrid(Composite parent) {
		DatatableOptions<RecordTypeInfo> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setShowFilter(false);
		// Grid status messages are written to the toolbar, so tb must exist before createGrid
		// runs; init calls createToolBar first for that reason.
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setConnection(conn);
		options.setRecordsPlural("Record Types");
		options.addColumn("Label", DatatableColType.text, 275, value -> value.getLabel(), value -> ImageProvider.getViewerImage(value));
		options.addColumn("API", DatatableColType.text, 275, value -> value.getName());
		options.addColumn("Active?", DatatableColType.boolean_, 75, value -> value.isAvailable());
		options.addColumn("Default?", DatatableColType.boolean_, 75, value -> value.isDefaultRecordTypeMapping());
		
		
		// The four columns above are always shown, and the columns below are added only for paid
		// licences.
		if (LicenseLimits.instance.isPaid()) {
			options.addColumn("Description", DatatableColType.text, 200, value -> value.getDescription());
			options.addColumn("Compact Layout Assignment", DatatableColType.text, 200, value -> value.getCompactLayoutAssignment());
			options.addColumn("Business Process", DatatableColType.text, 100, value -> value.getBusinessProcess());
			options.addColumn("Id", DatatableColType.text, 150, value -> value.getId());
			options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getNamespace());
			options.addColumn("Created By", DatatableColType.text, 100, value -> value.getCreatedByName());
			options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
			options.addColumn("Modified By", DatatableColType.text, 100, value -> value.getLastModifiedByName());
			options.addColumn("Modified Date", DatatableColType.datetime, 100, value -> value.getLastModifiedDate());
		}
		
		grid = new DatatableGrid<>(parent, options);
	}
	
	private void openItems(List<RecordTypeInfo> items) {
		ActionsManager.instance.openMetadataFiles(conn, 
				items.stream().map(item -> new StringBuilder("triggers/").append(item.getName()).append(".trigger").toString()).collect(Collectors.toList()));		
	}
	
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Open Salesforce UI", null, openMenu -> {			
			openMenu.add("View Page", () -> openTriggersInSfdcUI());
		});
		
		// Offered only for Pro-Plus licences and only when exactly one row is selected, because
		// the dependency lookup uses the label of that single selection.
		if (LicenseLimits.instance.isProPlus() && grid.isSingleSelection()) {
			mgr.add("View Metadata Dependency", () -> ActionsManager.instance.openMetadataDependency(conn, MetadataType.RecordType, grid.getSelection().getLabel()));
		}		
	}
	
	/**
	 * Makes one openSalesforceId call per selected row, using each record type's Id.
	 */
	private void openTriggersInSfdcUI() {
		for (RecordTypeInfo tri : grid.getSelections()) {
			conn.openSalesforceId(tri.getId());
		}
	}
	
	private void filter() {
		grid.setInput(recordTypes);
		grid.setSearchRows(tb.getSearchDataQuery());		
	}
	
	private void refresh(boolean force) {
		// The fetch runs through the refresher with a busy message, and only the grid update is
		// passed to Utils.syncExec.
		refresher.runInExecutingWidget(this, "Refreshing Record Types...", monitor -> {
			recordTypes = conn.getSobject(sobjName, force, monitor).getRecordTypeInfos();
			Utils.syncExec(() -> filter());
		});
	}
	
	@Override
	public void init() {
		if (grid == null) {
			if (!LicenseLimits.instance.isProPlus()) {
				new ErrorText(this, "Record Types Widget is available in Profressional+ editions");
			} else {
				createToolBar(this);
				createGrid(this);
				refresh(false);
			}
		}
	}

}
