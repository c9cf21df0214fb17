/*
 * Shows sample values of one sobject field in a two-column Id/Value grid with row numbers. The
 * constructor either adds an error text, for the free edition or for a field that is not
 * previewable, and leaves datatable null, or it builds the grid. Because refresh returns at once
 * while datatable is null, the error variants never fetch. init loads lazily, and refresh fetches
 * through Utils.runInExecutingWidget before passing the values to the grid with Utils.syncExec.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.FieldPreviewValue;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SobjectFieldPreviewDataWidget extends Composite  {
	private String field;
	private String sobject;
	private Connection conn;
	private DatatableGrid<FieldPreviewValue> datatable;
	private List<FieldPreviewValue> fieldPreviewValues;

	/**
	 * Create the composite.
	 */
	public SobjectFieldPreviewDataWidget(Composite parent, Connection conn, String sobject, String field) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.sobject = sobject;
		this.field = field;
		setLayout(Utils.newGridLayout(1, 0, 0));

		// The licence is checked first, so conn.isFieldPreviable is called only for editions that
		// are not free.
		if (LicenseService.INSTANCE.isFree()) {
			new ErrorText(this, "Field Preview Values is not available in " + LicenseService.INSTANCE.getProductEditionName() + " edition");
			return;
		}
		
		if (!conn.isFieldPreviable(sobject, field)) {
			new ErrorText(this, "Field Preview Values is not available for this field");
			return;
		}
		
		DatatableOptions<FieldPreviewValue> options = new DatatableOptions<>();
		options.setShowRowNums(true);
		options.setTableId(getClass().getCanonicalName());
		options.addColumn("Id", DatatableColType.text, 150, FieldPreviewValue::getId);
		options.addColumn("Value", DatatableColType.text, 700, FieldPreviewValue::getValue);

		datatable = new DatatableGrid<>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void init() {
		// fieldPreviewValues is set only when a fetch completes, so init calls made before then
		// start another refresh, and later calls do nothing.
		if (fieldPreviewValues == null) {
			refresh();
		}
	}
	
	public void refresh() {
		if (datatable == null) {
			return;
		}
		
		Utils.runInExecutingWidget(this, "Fetching Field Values...", monitor -> {
			// The field is assigned inside the background task; that assignment is what init tests
			// to skip later loads.
			fieldPreviewValues = conn.getFieldPreviewValues(sobject, field, monitor);	
			Utils.syncExec(() -> datatable.setInput(fieldPreviewValues));
		});
	}

}
