/*
 * SWT composite that shows a record hierarchy as a one-column tree of record names inside a
 * connection-coloured frame. The row for the starting record is highlighted and scrolled into
 * view. Opening rows or choosing the context menu action opens the selected records through
 * OpenRecordHandler. getRecordName searches the tree depth-first for a record's name by id.
 */
package com.raldefen.renrotix.internal.view.recordhierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.handler.OpenRecordHandler;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordHierarchyWidget extends Composite {
	private Connection conn;
	private Datatable<HierarchyRecord> datatable;
	
	public RecordHierarchyWidget(final Composite parent, final Connection conn, SobjectDetails object, String field,
			String id, HierarchyRecord hierarchy) {
		super(parent, SWT.NONE);
		this.conn = conn;
		
		setLayout(Utils.newGridLayout(1, 0, 0));
		setLayoutData(Utils.newGridDataFilling());
		
		final ConnectionColorComposite connComp = new ConnectionColorComposite(this, conn);
		connComp.setLayout(Utils.newGridLayout(1, 5, 0));
		connComp.setLayoutData(Utils.newGridDataFilling());
		
		DatatableOptions<HierarchyRecord> options = new DatatableOptions<>();
		
		// Tree mode shows parent and child rows nested, and the table is built with virtual mode
		// turned off.
		options.setVirtual(false);
		options.setTree(true);
		options.setTableId(this.getClass().getCanonicalName());
		options.setMenuHandler(this::addDatatableMenuItems);
		options.setOpenHandler(this::handleDatatableOpen);
		
		DatatableCol<HierarchyRecord> col = options.addColumn("Name", DatatableColType.text, 600,
				value -> value.getRecord() == null ? null : value.getRecord().getString("name"));
		
		col.setBgColorProvider(rec -> {
			// The starting record is matched ignoring case and given a light yellow background;
			// every other row keeps the default colour.
			if (rec.getId().equalsIgnoreCase(id)) return UIResources.getColor("#FAFFBD");
			
			return null;
		});
		
		this.datatable = new Datatable<>(connComp, options);
		
		// The single root is wrapped in a list because the table takes a list of top-level rows.
		this.datatable.setInput(Dtils.listOf(hierarchy));
		this.datatable.expandAll();
		// Clearing the selection after expanding means open actions apply only to rows the user
		// picks.
		this.datatable.clearSelection();
		// A node built from only the id is passed in to scroll the starting record into view.
		this.datatable.reveal(new HierarchyRecord(id, null));
		this.datatable.setLayoutData(Utils.newGridDataFilling());
	}
	
	private void handleDatatableOpen(List<HierarchyRecord> recs) {
		// Opens every row currently selected in the table, one record at a time.
		for (HierarchyRecord rec : this.datatable.getSelections()) {
			new OpenRecordHandler().openSalesforceId(this.conn, rec.getId());
		}
	}
	
	private void addDatatableMenuItems(final RfeMenuManager mgr) {
		// With nothing selected the context menu gets no open action.
		if (this.datatable.getSelections().isEmpty()) return;
		
		mgr.add(Utils.newAction("Open Record(s)", () -> handleDatatableOpen(this.datatable.getSelections())));		
	}
	
	/**
	 * Returns name of the record id in parent hierarchy
	 * 
	 * @param HierarchyRecord hierarchy
	 * @param String id
	 * @return String
	 */
	public String getRecordName(HierarchyRecord hierarchy, String id) {
		// Compares ids case-sensitively, unlike the highlight in the constructor.
		if (hierarchy.getId().equals(id)) 
			return hierarchy.getRecord() == null ? null : hierarchy.getRecord().getString("name");
		
		if (hierarchy.getChildren() != null && !hierarchy.getChildren().isEmpty()) {
			for (HierarchyRecord rec : hierarchy.getChildren()) {
				final String name = getRecordName(rec, id);
				
				// Returns the first non-blank name found in pre-order; a match with no name does
				// not stop the search, so siblings are still checked.
				if (Dtils.isNotBlank(name)) return name;
			}
		}
		
		return null;
	}

	@Override
	protected void checkSubclass() {
		// Allow to be extended
	}
}
