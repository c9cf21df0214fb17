/*
 * Shows the saved states listed by the handler in a title-area dialog whose OK button is labelled
 * Delete. The chosen states are copied in okPressed, before the dialog closes, so the caller can
 * read them through getSelection once open returns.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.metadata.actionstoggler.model.ActionsSavedState;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageActionsTogglerStatesDialog extends RfeTitleAreaDialog {

	private ActionsTogglerHandler handler;
	private ListSelectionWidget<ActionsSavedState> widget;
	private List<ActionsSavedState> selection;

	public ManageActionsTogglerStatesDialog(Shell parentShell, ActionsTogglerHandler handler) {
		super(parentShell, "ManageActionsTogglerStatesDialog", true);
		this.handler = handler;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(Utils.newGridLayout(1, 3, 0));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		ListSelectionOptions<ActionsSavedState> options = new ListSelectionOptions<>();
		// The list is read from the handler each time the dialog area is built, so it reflects
		// states saved up to that moment.
		options.setAvailableItems(handler.getSavedStates());

		
		widget = new ListSelectionWidget<>(container, options);
		
		setTitle("Select Saved States to Delete");
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The standard OK id is kept and only its label changes, so callers still test the result
		// with the usual OK check.
		createButton(parent, IDialogConstants.OK_ID, "Delete", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}

	@Override
	protected void okPressed() {
		// The selection must be read before super.okPressed closes the dialog and disposes the
		// widget. On cancel this field stays null.
		selection = widget.getSelectedItems();
		super.okPressed();
	}

	public List<ActionsSavedState> getSelection() {
		return selection;
	}
}
