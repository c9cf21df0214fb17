/*
 * Report panel whose toolbar offers a connection combo, a multi-select object picker, a profile
 * combo, a Rerun menu, an Export button and a status area. Objects chosen in the picker reach
 * handleSobjsChange and are stored in sobjects. rebuild checks sobjects before handing work to the
 * Refresher.
 */
package com.raldefen.renrotix.internal.schemareport2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Refresher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SchemaReportWidget extends RfeMarginComposite {
	private Connection conn;
	private RfeToolBar tb;
	private ComboConns conns;
	private List<SobjectSummary> sobjs = new ArrayList<>();
	private Refresher refresher = new Refresher();
	private List<SobjectSummary> sobjects = new ArrayList<>();

	public SchemaReportWidget(Composite parent, Connection conn) {
		super(parent);
		this.conn = conn;
		createToolBar();
	}

	private void createToolBar() {
		this.tb = new RfeToolBar(this);
		this.conns = tb.addConnections(conn);
		// The lambda parameter shadows the conn field.
		this.conns.setConnectionChangeCallback(conn -> handleConnChange(conn));
		// The picker reads the connection from the conn field, takes its current selection from
		// sobjs, and passes the chosen objects to handleSobjsChange.
		tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2().setMulti(true), () -> sobjs,
				sobjs -> handleSobjsChange(sobjs));

		ComboSchemaReportProfiles comboProfiles = new ComboSchemaReportProfiles(tb);
		tb.addControl(comboProfiles.getCombo(), 100);
		tb.separator();
		
		// Clicking Rerun runs rebuild(false). The dropdown's extra entry runs rebuild(true).
		tb.addMenu("Rerun", "icons2/Execute.png;icons2/Execute_dark.png", () -> rebuild(false), 
				mgr -> mgr.add("Refresh from Server and Rerun", () -> rebuild(true)));
		
		tb.button("icons2/export.png;icons2/export_dark.png", "Export", "Export schema report", () -> export());
		tb.separator();
		tb.addStatus();
	}

	private void export() {
		
	}

	/**
	 * With no objects chosen, it reports an error in the status and runs nothing. Otherwise it
	 * clears the status by passing null and runs the work through the Refresher under a progress
	 * message.
	 */
	private void rebuild(boolean refresh) {
		if (sobjects.isEmpty()) {
			tb.setStatusError("Please select one or more objects and try again.");
			return;
		}
		tb.setStatusError(null);
		this.refresher.runInExecutingWidget(this, "Rebuilding Report...", monitor -> {
			Dtils.sleepMs(10000L);
		});
	}
	
	private void handleSobjsChange(List<SobjectSummary> sobjects) {
		this.sobjects = sobjects;
	}

	private void handleConnChange(Connection newConn) {
		
	}
}
