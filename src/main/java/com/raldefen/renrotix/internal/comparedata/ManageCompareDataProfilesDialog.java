/*
 * A dialog for managing compare data profiles. It lists the profiles in a searchable grid with
 * toolbar actions to create, clone, edit and delete them. Each action sends its change to the
 * shared CompareDataService and then reloads the whole grid from the service, so the grid never
 * holds edits of its own. The toolbar is built before the grid because the grid reports its status
 * through the toolbar.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageCompareDataProfilesDialog extends RfeTitleAreaDialog{

	private Datatable<CompareDataProfile> grid;
	private RfeToolBar tb;
	/**
	 * Shared service instance that stores the profiles; every add, update and delete goes through
	 * it before the grid is refreshed.
	 */
	private CompareDataService service = CompareDataService.instance;
	
	public ManageCompareDataProfilesDialog(Shell parentShell) {
		super(parentShell, ManageCompareDataProfilesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Compare Data Profiles");
		Composite area = (Composite)super.createDialogArea(parent);
		Composite container = new RfeMarginComposite(area);

		// The toolbar must come first: the grid's status consumer writes to tb. The search lambda
		// reads grid only when it runs, so it does not matter that grid is still null here.
		createToolbar(container);
		createGrid(container);
		// Loads the current profiles, so the dialog opens already filled.
		setInput();
		
		return area;
	}

	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.buttonNew(this::addRow);
		tb.buttonClone(this::cloneRow);
		tb.buttonEdit(() -> edit());
		tb.buttonDeleteRows(() -> delete());
		tb.separator();
		tb.addStatus();
	}

	/**
	 * Needs exactly one selected row. On OK the dialog's profile is passed to update and the grid
	 * is reloaded. Cancel changes nothing.
	 */
	private void edit() {
		if(grid.getSelections().size() != 1) {
			tb.setStatusError("Please select single profile and try again");
			return;
		}
		
		CompareDataProfileDialog dialog = new CompareDataProfileDialog(Utils.getMainShell(), grid.getSelection());
		if(!Utils.isOk(dialog.open()))
			return;
		
		service.update(dialog.getProfile());
		setInput();
	}

	/**
	 * Opens the profile dialog with no profile. Only an OK result adds the returned profile and
	 * reloads the grid.
	 */
	private void addRow() {
		CompareDataProfileDialog dialog = new CompareDataProfileDialog(Utils.getMainShell(), null);
		if(!Utils.isOk(dialog.open()))
			return;
		
		service.add(dialog.getProfile());
		setInput();
	}

	private void setInput() {
		grid.setInput(service.getProfiles());
	}

	/**
	 * Accepts any non-empty selection and deletes all of it in one service call, with no
	 * confirmation step.
	 */
	private void delete() {
		if(!grid.isSelected()) {
			tb.setStatusError("Please select one or more Profiles and try again");
			return;
		}
		
		service.delete(grid.getSelections());
		setInput();
	}

	private void createGrid(Composite comp) {
		DatatableOptions<CompareDataProfile> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setTableId(getClass().getCanonicalName());
		options.setRecordsPlural("Profiles");
		// Opening a row takes the same path as the Edit button, so the single-selection check
		// applies here too.
		options.setOpenHandler(sel -> edit());
		options.addColumn("Name", DatatableColType.text, 100, v -> v.name);
		options.addColumn("Source Conn", DatatableColType.text, 100, v -> v.conn1);
		options.addColumn("Target Conn", DatatableColType.text, 100, v -> v.conn2);

		grid = new Datatable<>(comp, options);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only one button is shown, an OK button labelled Close. There is no Cancel, because
		// changes are already saved through the service as they happen.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected void okPressed() {
		super.okPressed();
	}

	/**
	 * Each selected profile is deep-cloned and added as a new entry, and the grid is reloaded once
	 * at the end. For example, three selected rows give three adds and one reload.
	 */
	private void cloneRow() {
		List<CompareDataProfile> sels = grid.getSelections();
		if(sels.isEmpty()) {
			tb.setStatusError("Please select one or more profiles and try again");
			return;
		}
		
		sels.forEach(sel -> service.add(sel.deepClone()));
		setInput();
	}
}
