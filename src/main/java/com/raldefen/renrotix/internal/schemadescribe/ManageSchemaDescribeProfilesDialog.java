/*
 * Shows the saved schema describe profiles in a grid and lets the user create, edit and delete
 * them from a toolbar. Each action goes through the shared SchemaDescribeService. The grid is then
 * reloaded from the service's profile list. Creating and editing open SchemaDescribeProfileDialog
 * and act only when it closes with OK. Opening a row in the grid runs the same edit path as the
 * Edit button.
 */
package com.raldefen.renrotix.internal.schemadescribe;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageSchemaDescribeProfilesDialog extends RfeTitleAreaDialog {

	/**
	 * Holds only what setInput last loaded, so it is reloaded in full after every change rather
	 * than patched.
	 */
	private DatatableGrid<SchemaDescribeProfile> grid;
	private RfeToolBar tb;
	/**
	 * Single service instance that stores the profiles, so every add, update and delete lands in
	 * the same place the grid reads from.
	 */
	private SchemaDescribeService service = SchemaDescribeService.instance;
	
	public ManageSchemaDescribeProfilesDialog(Shell parentShell) {
		super(parentShell, ManageSchemaDescribeProfilesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Schema Describe Configs");
		
		Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new RfeMarginComposite(area);
        // The toolbar is built first so tb is assigned before the grid's status consumer can call
        // it. setInput comes last because it needs grid to exist.
        createToolbar(container);
        createGrid(container);
        setInput();
		return area;
	}

	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.buttonNew(() -> addRow());
		tb.buttonEdit(() -> edit());
		tb.buttonDeleteRows(() -> delete());
		tb.separator();
		tb.addStatus();
	}

	private void edit() {
		// Exactly one row must be selected. Zero or several rows sets a status error and no dialog
		// opens.
		if (grid.getSelections().size() != 1) {
			tb.setStatusError("Please select single Describe Config and try again");
			return;
		}
		// The dialog writes its fields into the very object it is given, so on OK the selected
		// profile has already changed when service.update receives it.
		SchemaDescribeProfileDialog dialog = new SchemaDescribeProfileDialog(Utils.getMainShell(), grid.getSelection());
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		
		service.update(dialog.getProfile());
		setInput();
	}

	private void addRow() {
		SchemaDescribeProfileDialog dialog = new SchemaDescribeProfileDialog(Utils.getMainShell(), null);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		
		service.add(dialog.getProfile());
		setInput();
	}

	private void setInput() {
		grid.setInput(service.getProfiles());
	}

	private void delete() {
		// Any non-empty selection is accepted, unlike edit's single-row rule.
		if (!grid.isSelected()) {
			tb.setStatusError("Please select one or more Describe Configs and try again");
			return;
		}
		
		service.delete(grid.getSelections());
		setInput();
	}

	private void createGrid(Composite comp) {
		DatatableOptions<SchemaDescribeProfile> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setTableId(getClass().getCanonicalName());
		options.setRecordsPlural("Describe Configs");
		
		// A row opened in the grid goes through edit, so the single-selection check applies there
		// too.
		options.setOpenHandler(sel -> edit());
		
		options.addColumn("Name", DatatableColType.text, 100, v -> v.name);
		options.addColumn("Objects", DatatableColType.text, 200, v -> v.includeObjectNames);
		options.addColumn("Fields", DatatableColType.text, 200, v -> v.includeFieldNames);
		options.addColumn("Decribe Options", DatatableColType.text, 200, v -> null);
		options.addColumn("Export Options", DatatableColType.text, 200, v -> null);
		
		grid = new DatatableGrid<>(comp, options);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is Close, mapped to OK_ID. Each toolbar action already saves through the
		// service, so there is nothing to cancel.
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
}
