/*
 * Dialog listing saved metadata filters from MetadataService in a table of name and created date,
 * with Add, Edit and Delete buttons below it. Add and Edit open ExplorerMetadataSettingsDialog;
 * after an add or a delete the table input is reloaded from the service's list, while an edit only
 * refreshes the edited row. Opening a row also runs edit.
 */
package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerMetadataSettingsDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageMetadataListFiltersDialog extends RfeTitleAreaDialog {

	private Datatable<MetadataFilters> datatable;
	private MetadataService service;

	public ManageMetadataListFiltersDialog(Shell parentShell) {
		super(parentShell, ManageMetadataListFiltersDialog.class.getSimpleName(), true);
		service = MetadataService.instance;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Metadata Filters");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Three columns, so the table can span all of them above the three buttons placed in a row
		// beneath it.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		DatatableOptions<MetadataFilters> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(item -> edit());
		options.addColumn("Name", DatatableColType.text, 275, o -> o.getName());
		options.addColumn("Created Date", DatatableColType.datetime, 275, o -> o.getCreatedAt());
		datatable = new Datatable<>(container, options);
		datatable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

		Button btnAddNew = new Button(container, SWT.NONE);
		btnAddNew.setText("Add");
		btnAddNew.addSelectionListener(Utils.newSelectionAdapter(e -> add()));

		Button btnEdit = new Button(container, SWT.NONE);
		btnEdit.setText("Edit");
		btnEdit.addSelectionListener(Utils.newSelectionAdapter(e -> edit()));

		Button btnDelete = new Button(container, SWT.NONE);
		btnDelete.setText("Delete");
		btnDelete.addSelectionListener(Utils.newSelectionAdapter(e -> delete()));

		// Set last, after the table and buttons exist; the service reads its stored filters on
		// first use.
		datatable.setInput(service.getFilters());

		return area;
	}

	private void addMenuItems(RfeMenuManager mgr) {

	}

	/**
	 * Does nothing without a selection; with several rows selected only the item from getSelection
	 * is edited, and its row is refreshed only when the dialog returns OK.
	 */
	private void edit() {
		if (datatable.getSelections().isEmpty())
			return;

		var item = datatable.getSelection();

		var dialog = new ExplorerMetadataSettingsDialog(Utils.getMainShell(), false, false, item);
		if (!Utils.isOk(dialog.open()))
			return;

		datatable.refresh(item);
	}

	/**
	 * Asks for confirmation with the selection count, e.g. three rows give 'delete selected 3
	 * groups?', then hands the selection to the service and reloads the whole list.
	 */
	private void delete() {
		if (datatable.getSelections().isEmpty())
			return;

		if (!Utils.openQuestion("Delete Groups",
				"Are you sure you want to delete selected " + datatable.getSelections().size() + " groups?"))
			return;

		service.remove(datatable.getSelections());
		datatable.setInput(service.getFilters());
	}

	/**
	 * Opens the settings dialog with a null filter; only on OK is the dialog's filter added to the
	 * service and the table reloaded.
	 */
	private void add() {
		var dialog = new ExplorerMetadataSettingsDialog(Utils.getMainShell(), false, false, null);
		if (!Utils.isOk(dialog.open()))
			return;
		var item = dialog.getFilters();
		service.add(item);
		datatable.setInput(service.getFilters());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, with Cancel as the only alternative.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

}
