/*
 * Dialog for managing saved schema report profiles, listed in a table under a toolbar for search,
 * new, edit and delete. Each change goes through SchemaReportService and then setInput reloads the
 * table from service.getProfiles(), so the table always shows what the service holds. Only a Close
 * button is offered.
 */
package com.raldefen.renrotix.internal.schemareport2;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.schemareport2.model.SchemaReportProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SchemaReportManageProfilesDialog extends RfeTitleAreaDialog {

	private RfeMarginComposite comp;
	private RfeToolBar tb;
	private Datatable<SchemaReportProfile> grid;

	private SchemaReportService service = SchemaReportService.instance;

	public SchemaReportManageProfilesDialog(Shell parentShell) {
		super(parentShell, SchemaReportManageProfilesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Schema Report Profiles");

		// The toolbar is created before the grid, so it comes first among comp's children;
		// setInput must come after createGrid because it calls grid.setInput.
		Composite area = (Composite) super.createDialogArea(parent);
		comp = new RfeMarginComposite(area);

		createToolBar();
		createGrid();

		setInput();
		return area;
	}

	private void createGrid() {
		DatatableOptions<SchemaReportProfile> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setShowFilter(false);

		// Opening a row runs the same edit path as the toolbar Edit button.
		options.setOpenHandler(items -> editProfile());
		options.setSelectionHandler(sels -> handleSelection());
		options.setRecordsPlural("Profile");
		options.setStatusConsumer(msg -> tb.setStatus(msg));

		// Each column reads a public field of the profile directly: name, includeObjects,
		// includeFields and includePicklistValues.
		options.addColumn("Name", DatatableColType.text, 150, value -> value.name);
		options.addColumn("Include Objects", DatatableColType.boolean_, 150, value -> value.includeObjects);
		options.addColumn("Include Fields", DatatableColType.boolean_, 150, value -> value.includeFields);
		options.addColumn("Include Picklist Values", DatatableColType.boolean_, 150,
				value -> value.includePicklistValues);

		grid = new Datatable<>(comp, options);
	}

	private void handleSelection() {
	}
	
	private void editProfile() {
		// Editing needs exactly one selected row; zero or several show an error message and change
		// nothing.
		if (grid.getSelections().size() != 1) {
			setErrorMessage("Please select a single Profile and try again.");
			return;
		}
		SchemaReportProfileDialog dialog = new SchemaReportProfileDialog(Utils.getMainShell(), grid.getSelection());
		dialog.open();
		// The profile from the dialog is passed to addProfile, and the table is then reloaded from
		// the service.
		service.addProfile(dialog.getProfile());
		setInput();
	}

	private void setInput() {
		grid.setInput(service.getProfiles());
	}

	private void createToolBar() {
		tb = new RfeToolBar(comp);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.buttonNew(() -> addProfile());
		tb.buttonEdit(() -> editProfile());
		tb.buttonDelete(() -> deleteProfiles());
	}

	private void deleteProfiles() {
		List<SchemaReportProfile> sels = grid.getSelections();
		if (sels.isEmpty()) {
			setErrorMessage("Please select one or more profiles and try again.");
			return;
		}
		// Deleting needs at least one selection and a confirmation; the question shows the number
		// selected, e.g. three rows give "delete 3 profiles".
		if (!Utils.openQuestion("Delete Profiles?", "Are you sure you want to delete " + sels.size() + " profiles?"))
			return;
		service.deleteProfiles(sels);
		setInput();
	}

	private void addProfile() {
		SchemaReportProfileDialog dialog = new SchemaReportProfileDialog(Utils.getMainShell(), null);
		// Only an OK result saves the new profile; any other result leaves the service unchanged.
		if (!Utils.isOk(dialog.open()))
			return;
		service.addProfile(dialog.getProfile());
		setInput();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Overriding this leaves one OK button labelled Close in place of the usual OK and Cancel
		// pair.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

}
