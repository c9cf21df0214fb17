/*
 * Dialog that either creates a new group or edits an existing one, and which mode applies depends
 * on whether the constructor receives a null group. The constructor fixes the mode, the group
 * object and the starting selection. createDialogArea builds a name field and a list-selection
 * widget over all candidate items. okPressed validates, then writes the name and chosen items into
 * that same group object before closing, so the caller reads the result through getGroup. Only
 * okPressed writes into the group.
 */
package com.raldefen.renrotix.internal.prosetgroups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditProsetGroupDialog extends RfeTitleAreaDialog {
	private Text txtName;

	private ProsetGroup group;
	private List<Proset> allItems;
	private List<Proset> selectedItems;
	/**
	 * True when the dialog was constructed with a null group; it chooses between the add and edit
	 * titles.
	 */
	private boolean add;

	private ListSelectionWidget<Proset> selectionWidget;

	public EditProsetGroupDialog(Shell parentShell, ProsetGroup group, List<Proset> allItems) {
		super(parentShell, "EditProsetGroupDialog", false);
		// Must be evaluated before the next line, which replaces the null argument, or the mode
		// would always read as edit.
		this.add = group == null;
		this.group = Dtils.firstNotNull(group, new ProsetGroup());
		this.allItems = allItems;
		// For an edit the selection starts from the group's current items; for an add it starts
		// empty.
		this.selectedItems = group == null ? new ArrayList<>() : Dtils.listOf(group.getItems());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtName.setText(Dtils.emptyIfNull(group.getName()));

		Label lblItems = new Label(container, SWT.NONE);
		lblItems.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblItems.setText("Items");

		// Each label is flattened to one line by replacing every newline with a space, so "A\nB"
		// is listed as "A B".
		selectionWidget = new ListSelectionWidget<Proset>(container, allItems, selectedItems,
				item -> item.getUILabel().replace("\n", " "));
		selectionWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		setTitle(add ? "Add new Profile/Permset Group"
				: "Edit Profile/Permset Group - " + group.getName());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		// On failure the dialog stays open with an error shown, and the group is left unchanged.
		if (!validate())
			return;
		group.setName(txtName.getText());
		// In edit mode this group is the caller's own object, so these setters change it in place
		// and the caller only has to refresh its row.
		group.setItems(selectionWidget.getSelectedItems());
		super.okPressed();
	}

	private boolean validate() {
		// The name check runs first, so at most one error message is shown at a time.
		if (!Utils.validateNotBlank((TitleAreaDialog) this, txtName, "Please specify a name"))
			return false;
		// A group must contain at least one item; an empty selection is rejected here rather than
		// saved.
		if (selectionWidget.getSelectedItems().isEmpty()) {
			setErrorMessage("Please select at least one Profile/Permset");
			return false;
		}
		return true;
	}

	public ProsetGroup getGroup() {
		return group;
	}

}
