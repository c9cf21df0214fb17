/*
 * A dialog for choosing which objects count as parents of one data copy object. It offers a
 * caller-supplied list of candidates and pre-selects the object's current parents. Those parents
 * are stored as names, so each is resolved to a summary through the source connection. On OK, the
 * widget's selected items are kept in selection for the caller to read. The DataCopyObject itself
 * is not changed here.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataCopyParentObjectsPickerDialog extends RfeTitleAreaDialog {

	private DataCopyObject object;
	private DataCopyUIContext context;
	private ListSelectionWidget<SobjectSummary> widget;
	private List<SobjectSummary> availableParents;
	/**
	 * This stays null until OK is pressed, so after Cancel getSelection returns null.
	 */
	private List<SobjectSummary> selection;

	public DataCopyParentObjectsPickerDialog(Shell parentShell, DataCopyUIContext context, DataCopyObject object, List<SobjectSummary> availableParents) {
		super(parentShell, DataCopyParentObjectsPickerDialog.class.getSimpleName(), true);
		this.context = context;
		this.object = object;
		this.availableParents = availableParents;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		createSelectionWidget(new RfeMarginComposite(area));
		
		// The title names the source object the parents are being chosen for.
		setTitle("Select applicable Parents for " + object.getSource_sobject());
		return area;
	}
	
	private void createSelectionWidget(Composite parent) {
		// Each parent name is looked up on the source connection, and the order of
		// getParent_objects is kept.
		List<SobjectSummary> selectedParents = object.getParent_objects().stream().map(obj->context.getSourceConn().getSobjectSummary(obj)).collect(Collectors.toList());
		
		ListSelectionOptions<SobjectSummary> options = new ListSelectionOptions<>();
		options.setAvailableItems(availableParents);
		options.setSelectedItems(selectedParents);
		// The widget is given both lists. The pre-selected summaries come from the connection, not
		// from availableParents.
		widget = new ListSelectionWidget<>(parent, options);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 500);
	}
	
	public List<SobjectSummary> getSelection() {
		return selection;
	}
	
	@Override
	protected void okPressed() {
		// The selection must be read before super.okPressed closes the dialog and disposes the
		// widget.
		this.selection = widget.getSelectedItems();
		super.okPressed();
	}
}
