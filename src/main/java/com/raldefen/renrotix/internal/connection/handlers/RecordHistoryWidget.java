/*
 * SWT panel that shows the change history of the given records in a read-only grid, with one
 * column per changed field. The toolbar refresh button asks RefreshableWidget to call refresh in a
 * background job, which stores the HistoryContent in the content field. Only then does it call
 * createGrid, which therefore depends on refresh having run first.
 */
package com.raldefen.renrotix.internal.connection.handlers;

import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.DatatableUtils;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordHistoryWidget extends RfeFillingComposite {
	private List<String> recordIds;
	private Connection conn;
	private SobjectDetails sobj;

	private RfeToolBar tb;
	private DatatableGrid<HistoryRecord> datatable;

	private RefreshableWidget cmpContent;
	private HistoryContent content;

	public RecordHistoryWidget(Composite parent, Connection conn, String sobject, List<String> recordIds) {
		super(parent, SWT.NONE);
		this.conn = conn;
		// Object details are fetched once here; they supply both the object name for the history
		// query and the field metadata for columns.
		this.sobj = conn.getSobjectInProgress(sobject);
		this.recordIds = recordIds;

		createToolBar(this);

		// No initial widget creator is passed, so the area stays empty until the first refresh.
		cmpContent = new RefreshableWidget(this, null, this::refresh, this::createGrid);
	}

	private void createGrid(Composite parent) {
		DatatableOptions<HistoryRecord> options = new DatatableOptions<>();
		options.setEditable(false);

		// Each column reads the row's latest new value for its field, so a row that did not change
		// that field shows null.
		for(String fldName: content.getFields()) {
			SobjectField fld = sobj.getField(fldName);
			if (fld == null) {
				// History record may contain fields which are no longer
				// available in the object's metadata
				fld = new SobjectField();
				fld.setType("text");
				fld.setLabel(fldName);
				fld.setName(fldName);
			}

			final SobjectField ffld = fld;

			options.addColumn(fld.getLabel(), 
					DatatableUtils.getColType(fld),
					200, 
					v -> v.getNewValue(ffld.getName()));
		}

		datatable = new DatatableGrid<>(parent, options);
	}


	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);

		tb.buttonRefresh(() -> cmpContent.refresh("Refreshing contents..."));
		tb.separator();
		tb.addSearch(val -> filterData());
		tb.separator();
		tb.addStatus();
	}

	private void filterData() {
	}

	private void refresh(IProgressMonitor monitor) {
		content = conn.getRecordHistoryHandler().getRecordHistory(sobj.getName(), recordIds, monitor);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
