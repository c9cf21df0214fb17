/*
 * Shows a given list of records in a table and returns the rows the user picked when the dialog
 * closes with OK. The caller's table options are reused, but createGrid overwrites their table id
 * and open handler, so opening a row goes through the same okPressed check as the OK button.
 * Selections are read from the table only inside okPressed, after it confirms that something is
 * selected, and stay null if the dialog is cancelled.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/*
 * This dialog displays records of single record and asks user to select one of those records.
 */
public class RecordLookupDialog extends RfeTitleAreaDialog {

	private DatatableOptions<SfdcRecord> options;
	private List<SfdcRecord> records;
	private Datatable<SfdcRecord> grid;
	private List<SfdcRecord> selections;
	private String message;
	private String title;

	public RecordLookupDialog(Shell parentShell,String title, String message, DatatableOptions<SfdcRecord> options,  List<SfdcRecord> records) {
		super(parentShell, RecordLookupDialog.class.getSimpleName(), true);
		this.title = title;
		this.message = message;
		this.options = options;
		this.records = records;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		// The grid sits in a margin composite, but the outer area is what is returned to the base
		// dialog.
		Composite container = new RfeMarginComposite(area);
		
		createGrid(container);
		setTitle(title);
		setMessage(message);
		return area;
	}

	private void createGrid(Composite container) {
		// Overwrites any table id or open handler the caller set on the shared options object.
		options.setTableId(this.getClass().getName());
		options.setOpenHandler(sels -> okPressed());
		grid = new Datatable<>(container, options);
		// Rows are loaded once, here, from the list given to the constructor.
		grid.setInput(records);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// Keeps the dialog open with an error when no row is selected, so OK never closes it
		// without a selection.
		if(!grid.isSelected()) {
			setErrorMessage("Please select a record and try again.");
			return;
		}
		
		selections = grid.getSelections();
		super.okPressed();
	}

	/**
	 * Null until OK succeeds with at least one row selected.
	 */
	public List<SfdcRecord> getSelections() {
		return selections;
	}

}
