/*
 * Dialog for building a set of profiles/permission sets across connections. The left pane lists
 * the prosets of the connection chosen in the combo, and the right pane holds the growing
 * selection, stored in selectedProsets. Select copies highlighted left rows into that list,
 * skipping duplicates. Unselect, Unselect All and Sort change the list and then reload the right
 * pane from it. After OK, getSelection returns the list; if nothing was moved across, okPressed
 * first takes the rows highlighted in the left pane.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class GlobalProsetPickerDialog extends RfeTitleAreaDialog {

	private CompareProsetsPickerWidget availableWidget;
	private ComboConns cboConns;
	private CompareProsetsPickerWidget selectedWidget;
	private List<Proset> selectedProsets = new ArrayList<>();

	public GlobalProsetPickerDialog(Shell parentShell, List<Proset> selectedProsets) {
		super(parentShell, GlobalProsetPickerDialog.class.getSimpleName(), true);
		this.selectedProsets = Dtils.listOf(selectedProsets);
	}

	protected Control createDialogArea(Composite parent) {
		setTitle("Select Profiles/Permission Sets");
		setMessage("Select connection and then select one or more Profile/Permission Sets");
		Composite area = (Composite) super.createDialogArea(parent);

		// create the top level composite for the dialog area
		Composite container = new RfeFillingComposite(area);
		RfeSash sash = new RfeSash(container, SWT.HORIZONTAL);

		// Create Available/Selected Widgets
		createAvailableProsetsWidget(sash);
		// The available pane is created before the selected pane, so it sits first in the sash.
		createSelectedProsetsWidget(sash);
		sash.setSizes(1, 1);

		// The right pane starts with the prosets passed in, and focus goes to the left list, ready
		// for picking.
		selectedWidget.setInput(selectedProsets);
		availableWidget.setFocus();
		return area;
	}

	private void createSelectedProsetsWidget(RfeSash parent) {
		Composite comp = new RfeFillingComposite(parent);
		new RfeLabel(comp, "Selected Profiles/Permsets", "This list shows all currently selected Profiles/Permsets across connections. Select one or more users and click on Unselect in toolbar to remove from the list.", true);

		RfeToolBar tb = new RfeToolBar(comp);
		tb.addSearchRows(val -> selectedWidget.setSearch(val));
		tb.separator();
		tb.buttonUnselect(() -> removeSelected());
		tb.button(null, "Sort", "Sorts the selected profiles so that same named profiles shows up side by side.", () -> sortSelectedProfiles());

		tb.separator();
		tb.addStatus();

		// Opening rows in the right pane unselects them, just as opening rows in the left pane
		// selects them.
		selectedWidget = new CompareProsetsPickerWidget(comp, tb::setStatus, sels -> removeSelected(), mgr -> addSelectedMenuItems(mgr));
	}

	private void addSelectedMenuItems(RfeMenuManager mgr) {
		mgr.add("Unselect", () -> removeSelected());
		mgr.add("Unselect All", () -> removeSelectedAll());
	}

	private void sortSelectedProfiles() {
		// The sort key is the proset name, then "#", then the connection name, for example
		// "Admin#Prod", so prosets with the same name from different connections sort next to each
		// other.
		selectedProsets.sort(TypeUtils.compare(v -> v.getName() + "#" + v.getConnection().getName()));
		selectedWidget.setInput(selectedProsets);
	}

	private void removeSelectedAll() {
		selectedProsets.clear();
		selectedWidget.setInput(selectedProsets);
	}

	private void removeSelected() {
		for (Proset proset : selectedWidget.getSelections()) {
			// Removal relies on Proset equality, so each highlighted row removes one matching
			// entry from the list.
			selectedProsets.remove(proset);
		}
		selectedWidget.setInput(selectedProsets);
	}

	private void createAvailableProsetsWidget(Composite parent) {
		// Create the list widget for Profiles/Permsets.
		Composite comp = new RfeMarginComposite(parent);
		new RfeLabel(comp, "Available Profiles/Permsets",
				"This list shows all available Profiles/Permsets from the selected connection. Select one or more users and click on Select action in toolbar.", true);

		RfeToolBar tb = new RfeToolBar(comp);
		// Add connection picker and search
		tb.addControl(cboConns = new ComboConns(tb), 150);
		tb.separator();
		tb.addSearchRows(val -> availableWidget.setSearch(val));
		tb.separator();
		tb.buttonSelect(() -> selectProsets());
		tb.separator();
		tb.addStatus();

		// Changing the connection reloads the left list; the right-hand selection keeps entries
		// from earlier connections.
		cboConns.setConnectionChangeCallback(conn -> {
			populateProsets();
		});
		availableWidget = new CompareProsetsPickerWidget(comp, tb::setStatus, sels -> selectProsets(), mgr -> addAvailableMenuItems(mgr));
		// Fills the left list once, for the connection the combo shows first.
		populateProsets();
	}

	private void addAvailableMenuItems(RfeMenuManager mgr) {
		mgr.add("Select", () -> selectProsets());
	}

	private void selectProsets() {
		for (Proset proset : availableWidget.getSelections()) {
			// The contains check stops a proset from being added twice when Select is pressed
			// repeatedly.
			if (!selectedProsets.contains(proset)) {
				selectedProsets.add(proset);
			}
		}
		selectedWidget.setInput(selectedProsets);
	}

	private void populateProsets() {
		Connection connection = cboConns.getConnection();
		// The left list is sorted by label.
		availableWidget.setInput((List)
				connection.getProsetHandler().getProsets().stream().sorted(TypeUtils.compare(v -> v.getLabel())).collect(Collectors.toList()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}

	public List<Proset> getSelection() {
		return selectedProsets;
	}

	protected void okPressed() {
		// With an empty right pane, the rows highlighted on the left are used, so a user can
		// highlight rows and press OK directly.
		if (selectedProsets.isEmpty()) {
			List<Proset> selections = availableWidget.getSelections();
			if (selections.isEmpty()) {
				setErrorMessage("Please select one or more Profiles/Permsets and try again");
				return;
			}
			selectedProsets.addAll(selections);
		}
		// Above this count, the error is shown and the dialog stays open with the list unchanged.
		if (selectedProsets.size() > 5000) {
			setErrorMessage("You can only select upto 500 Profiles/Permsets but currently selected "
					+ selectedProsets.size() + ". Please unselect few and try again.");
			return;
		}
		super.okPressed();
	}
}
