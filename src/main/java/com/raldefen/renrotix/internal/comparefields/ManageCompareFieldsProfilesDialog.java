/*
 * Lists compare-fields profiles in a table and lets the user add, edit or delete them from a
 * toolbar. The dialog builds the toolbar first, then the table, then fills the table from the
 * shared service. Add and edit each open a profile dialog and change the service only when that
 * dialog returns OK. After every successful add, edit or delete, the table reloads the full list
 * from the service, so it always shows the service's current profiles.
 */
package com.raldefen.renrotix.internal.comparefields;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageCompareFieldsProfilesDialog extends RfeTitleAreaDialog {

	private Datatable<CompareFieldsProfile> grid;
	private RfeToolBar tb;
	/**
	 * Shared instance held as a static field of the service class; every read and write of
	 * profiles in this dialog goes through it.
	 */
	private CompareFieldsService service = CompareFieldsService.instance;
	
	public ManageCompareFieldsProfilesDialog(Shell parentShell) {
		super(parentShell, ManageCompareFieldsProfilesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Compare Fields Profiles");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new RfeMarginComposite(area);
		
		createToolbar(container);
		createGrid(container);
		// Must run after createGrid, because it writes straight into the grid.
		setInput();
		
		return area;
	}
	
	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		// The lambdas read the grid field only when they fire, so wiring them before the grid
		// exists is fine once createDialogArea has finished.
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.buttonNew(() -> addRow());
		tb.buttonEdit(() -> edit());
		tb.buttonDeleteRows(() -> delete());
		tb.separator();
		tb.addStatus();
	}
	
	private void edit() {
		// Exactly one row must be selected; with zero or two rows selected the toolbar shows an
		// error and no dialog opens.
		if(grid.getSelections().size() != 1) {
			tb.setStatusError("Please select single profile and try again");
			return;
		}
		CompareFieldsProfileDialog dialog = new CompareFieldsProfileDialog(Utils.getMainShell(), grid.getSelection() );
		if(Utils.isOk(dialog.open()) == false) {
			return;
		}
		// Reached only on OK: the edited profile goes to the service, then the table is rebuilt
		// from the service's list.
		service.update(dialog.getProfile());
		setInput();
	}

	private void addRow() {
		// Passing null instead of a selected profile opens the dialog with no existing profile to
		// start from.
		CompareFieldsProfileDialog dialog = new CompareFieldsProfileDialog(Utils.getMainShell(), null);
		if(Utils.isOk(dialog.open()) == false) {
			return;
		}
		service.add(dialog.getProfile());
		setInput();
	}

	private void setInput() {
		grid.setInput(service.getProfiles());
	}

	private void delete() {
		// Needs at least one selected row; all selected rows are then passed to the service in one
		// call.
		if (grid.isSelected() == false) {
			tb.setStatusError("Please select one or more Profiles and try again");
			return;
		}
		service.delete(grid.getSelections());
		setInput();
	}

	private void createGrid(Composite comp) {
		DatatableOptions<CompareFieldsProfile> options = new DatatableOptions<>();
		options.setShowFilter(false);
		// Table status text is routed to the toolbar status, which createToolbar has already
		// added.
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setTableId(this.getClass().getCanonicalName());
		options.setRecordsPlural("Profiles");
		// Opening a row goes through edit, so the single-selection rule applies there as well.
		options.setOpenHandler(sel -> edit());
		
		// Each column reads one public field of the profile and shows it as text.
		options.addColumn("Name", DatatableColType.text, 100, v -> v.name );
		options.addColumn("Source Conn", DatatableColType.text, 100, v -> v.conn1 );
		options.addColumn("Target Conn", DatatableColType.text, 100, v -> v.conn2 );
		options.addColumn("Objects", DatatableColType.text, 200, v -> v.objects );
		options.addColumn("Field Mappings", DatatableColType.text, 200, v -> v.mappings );
		
		grid = new Datatable<>(comp, options);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default buttons with a single button that has the OK id and the Close
		// label, so closing returns the OK code and no Cancel button appears.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override protected void okPressed() {
		super.okPressed();
	}
}
