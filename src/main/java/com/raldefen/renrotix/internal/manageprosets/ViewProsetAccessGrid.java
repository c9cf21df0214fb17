/*
 * A composite that fetches and lists access rows for a fixed list of profiles and permission sets
 * and a replaceable list of resource types. The constructor builds only the toolbar. The first
 * fetch waits until init() is called, and the grid itself is created on the UI thread when the
 * first result arrives. Fetching runs in the background through ViewProsetAccessService. A failure
 * is logged and its message shown as a toolbar error. setTypes swaps the types and fetches again.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetAccess;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewProsetAccessGrid extends RfeFillingComposite implements Initable {

	private static final Logger logger = LoggerFactory.getLogger(ViewProsetAccessGrid.class.getCanonicalName());

	private RfeToolBar tb;
	private DatatableGrid<ProsetAccess> grid;
	private Connection conn;

	private Refresher refresher = new Refresher();
	
	/**
	 * Makes init() start only one fetch, however many times it is called.
	 */
	private boolean initDone;
	private List<Proset> prosets;

	private List<ProsetResourceType> types;

	public ViewProsetAccessGrid(Composite parent, Connection conn, List<Proset> prosets, List<ProsetResourceType> types) {
		super(parent);
		this.conn = conn;
		this.prosets = prosets;
		this.types = types;
		
		createToolbar();
	}
	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(this::refresh);
		
		tb.addSearch(val -> {
			// Searches typed before the first successful fetch are ignored, because the grid does
			// not exist yet.
			if(grid != null) grid.setSearchRows(val);
		});
		
		tb.addStatus();
	}
	private void refresh() {
		refresher.runInExecutingWidget(this, "Fetching Access...", monitor -> {
			try {
				// This call blocks the background task until every requested type has been
				// fetched.
				List<ProsetAccess> access = ViewProsetAccessService.instance.getAccess(conn, prosets, types, monitor);
				
				Utils.syncExec(() -> {
					// The grid is created only after a successful fetch, so a first fetch that
					// fails leaves just the toolbar and an error status.
					if(grid==null) {
						createGrid();
					}
					grid.setInput(access);
				});
			}catch(Exception e) {
				logger.error("Error getting access info", e);
				Utils.syncExec(() -> tb.setStatusError(e.getMessage()));
			}
		});
	}
	private void createGrid() {
		DatatableOptions<ProsetAccess> options = new DatatableOptions<>();
		// The table id comes from the class name, so every instance of this grid shares the same
		// id.
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		// Unlike ProsetsWidget, the grid's status message is forwarded unchanged.
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setRecordsPlural("Resources");
		
		options.addColumn("Name", DatatableColType.text, 200, value -> value.name);
		options.addColumn("Type", DatatableColType.text, 75, value -> value.type);
		options.addColumn("Resource Type", DatatableColType.text, 125, value -> value.resourceType);
		options.addColumn("Resource Name", DatatableColType.text, 250, value -> value.resourceName);
		options.addColumn("Parent", DatatableColType.text, 200, value -> value.parent);
		options.addColumn("Access", DatatableColType.text, 500, value -> value.access);
		
		grid = new DatatableGrid<>(this, options);
		
		
	}
	
	@Override
	public void init() {
		if(!initDone) {
			refresh();
			initDone = true;
		}
	}

	public void setTypes(List<ProsetResourceType> types) {
		// When Dtils.isBlank reports the list as blank, the previous types are kept and no fetch
		// runs.
		if(Dtils.isBlank(types)) return;
		this.types = types;
		// This refresh runs even if init() was never called, and it does not set initDone, so a
		// later init() fetches once more.
		refresh();
	}

}
