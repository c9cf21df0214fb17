/*
 * Shows a grid of per-object statistics under a toolbar for choosing the connection and the
 * objects. The constructor builds the toolbar before the grid, so tb is set before the grid can
 * report status. It then loads stats at once when initial object names were given. Picking objects
 * reads the connection from the combo, replaces the name list and reloads. Loading runs the
 * service through Refresher with a progress monitor and then hands the results to the grid.
 */
package com.raldefen.renrotix.internal.objectstats;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ObjectStatsWidget extends RfeMarginComposite {
	private List<String> sobjNames;
	private List<SobjectSummary> sobjects;
	private Connection conn;
	private RfeToolBar tb;
	private DatatableGrid<ObjectStat> grid;
	/**
	 * There is one Refresher per widget, and loadStats routes every fetch through it.
	 */
	private Refresher refresher = new Refresher();
	private ObjectStatsService service = ObjectStatsService.instance;

	public ObjectStatsWidget(Composite parent, Connection conn, List<String> sobjNames) {
		super(parent, SWT.NULL);
		this.conn = conn;
		this.sobjNames = sobjNames;
		createToolbar();
		createGrid();
		if (sobjNames != null && !sobjNames.isEmpty()) {
			loadStats();
		}
	}

	private void createGrid() {
		DatatableOptions<ObjectStat> options = new DatatableOptions<ObjectStat>();
		options.setShowFilter(false);
		options.setTableId(getClass().getSimpleName());
		// The grid's status text is shown in the toolbar status area that createToolbar adds. The
		// lambda reads tb when it fires, so the toolbar must exist by then.
		options.setStatusConsumer(val -> {
			tb.setStatus(val);
		});
		options.setRecordsPlural("Objects");

		options.setTitle("Object Stats");

		// The columns cover identity attributes and the system-field flags, and each accessor
		// reads one public ObjectStat field.
		options.addColumn("Id", DatatableColType.text, 100, v -> v.id);
		options.addColumn("Name", DatatableColType.text, 200, v -> v.name);
		options.addColumn("Label", DatatableColType.text, 200, v -> v.label);
		options.addColumn("Object Type", DatatableColType.text, 100, v -> v.type);
		options.addColumn("Namespace", DatatableColType.text, 100, v -> v.namespace);
		options.addColumn("Crud", DatatableColType.text, 100, v -> v.crud);
		options.addColumn("Key Prefix", DatatableColType.text, 100, v -> v.keyPrefix);
		
		options.addColumn("Has Id", DatatableColType.boolean_, 100, v -> v.hasId);
		options.addColumn("Has Name", DatatableColType.boolean_, 100, v -> v.hasName);
		options.addColumn("Has IsDeleted", DatatableColType.boolean_, 100, v -> v.hasIsDeleted);
		options.addColumn("Has CreatedDate", DatatableColType.boolean_, 100, v -> v.hasCreatedDate);
		options.addColumn("Has CreatedBy", DatatableColType.boolean_, 100, v -> v.hasCreatedBy);
		options.addColumn("Has LastModifiedDate", DatatableColType.boolean_, 100, v -> v.hasLastModifiedDate);
		options.addColumn("Has LastModifiedBy", DatatableColType.boolean_, 100, v -> v.hasLastModifiedBy);
		options.addColumn("Has SystemModStamp", DatatableColType.boolean_, 100, v -> v.hasSystemModStamp);

		grid = new DatatableGrid<ObjectStat>(this, options);
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		// conns tracks the connection picked in the toolbar. Its current value is read both when
		// the picker asks for a connection and when a selection arrives.
		ComboConns conns = tb.addConnections(conn);
		tb.menuSelectObjects(() -> conns.getConnection(), new ObjectPickerOptions2()
				.setMulti(true), () -> new ArrayList<SobjectSummary>(), sels -> {
					// The widget's connection is updated from the combo before reloading, so stats
					// come from the connection the objects were picked on.
					conn = conns.getConnection();
					handleObjectSelection(sels);
				});
		tb.separator();
		tb.addStatus();
	}

	private void handleObjectSelection(List<SobjectSummary> sels) {
		// The new selection replaces the name list rather than merging into it, so the grid shows
		// only the latest picks.
		this.sobjNames = Dtils.mapValues(sels, v -> v.getName());
		loadStats();
	}

	private void loadStats() {
		// The connection and names are copied to locals before the task starts, so a selection
		// made during a fetch does not change what that run works on.
		Connection selConn = conn;
		List<String> names = sobjNames;
		refresher.runInExecutingWidget(this, "Fetching Details...", monitor -> {
			// Stats are gathered with the currently selected connection, with force set to
			// false.
			List<ObjectStat> stats = this.service.gatherStats(selConn, names, false, monitor);
			// SWT widgets may be touched only on the UI thread, so the grid input is set through
			// Utils.syncExec.
			Utils.syncExec(() -> {
				grid.setInput(stats);
			});
		});
	}	
}
