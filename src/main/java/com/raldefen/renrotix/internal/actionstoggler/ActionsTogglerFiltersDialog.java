/*
 * Modal dialog that edits an ActionsTogglerFilters object in place. It lists every type from
 * all_types with the current selection pre-checked, and on OK writes the chosen types back into
 * the same filters object, which getFilters returns. Cancel leaves the filters unchanged.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ActionsTogglerFiltersDialog extends RfeTitleAreaDialog {

	private ActionsTogglerFilters filters;

	private ListSelectionWidget<MetadataType> typesWidget;

	public ActionsTogglerFiltersDialog(Shell parentShell, ActionsTogglerFilters filters) {
		super(parentShell, "ActionsTogglerFiltersDialog", true);
		this.filters = filters;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblTypes = new Label(container, SWT.NONE);
		// The label spans two grid rows, so the instruction label and the selection widget stack
		// in the second column.
		lblTypes.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		lblTypes.setText("New Label");
		
		Label lblSelectActionsWhich = new Label(container, SWT.NONE);
		lblSelectActionsWhich.setText("Select Actions which you want to manage the enablement for");

		// Offers all four types and pre-selects the filters' current ones.
		typesWidget = new ListSelectionWidget<MetadataType>(container,
				ActionsTogglerFilters.all_types, filters.getTypes());

		setTitle("Actions Toggler Filters");

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}

	@Override
	protected void okPressed() {

		// An empty selection keeps the dialog open with an error, so filters never receive an
		// empty type list from here.
		if (typesWidget.getSelectedItems().isEmpty()) {
			setErrorMessage("Please select at least one type");
			return;
		}

		// This updates the caller's filters object directly rather than a copy, so the caller sees
		// the change even without calling getFilters.
		filters.setTypes(typesWidget.getSelectedItems());
		super.okPressed();
	}

	public ActionsTogglerFilters getFilters() {
		return filters;
	}

}
