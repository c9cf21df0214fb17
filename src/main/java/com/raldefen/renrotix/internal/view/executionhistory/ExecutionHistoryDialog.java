/*
 * Dialog that embeds an ExecutionHistoryWidget limited to one script type and lets the user pick a
 * single history item. The widget's open callback and the Select button both go through okPressed.
 * That method reads the widget's current selection, keeps it and closes the dialog; with nothing
 * selected it shows an error and stays open. After the dialog closes, callers read the choice with
 * getSelection, which stays null if the user cancelled.
 */
package com.raldefen.renrotix.internal.view.executionhistory;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExecutionHistoryDialog extends RfeTitleAreaDialog {

	private ExecutionHistoryWidget executionHistoryWidget;
	private ExecutionHistoryItem selectedItem;

	private ScriptType type;

	public ExecutionHistoryDialog(Shell parentShell, ScriptType type) {
		super(parentShell, "ExecutionHistoryDialog", true);
		this.type = type;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle("Execution History");

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(Utils.newGridLayout(1, 5, 5));

		// The callback ignores the item it receives and calls okPressed, which rereads the
		// selection from the widget.
		executionHistoryWidget = new ExecutionHistoryWidget(container, type, item -> okPressed());
		executionHistoryWidget.setLayoutData(Utils.newGridDataFilling());

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Keeps OK_ID so the button still routes to okPressed; only its label changes to Select.
		Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		button.setText("Select");

		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1060, 518);
	}

	@Override
	protected void okPressed() {
		// A missing selection keeps the dialog open with an error, so getSelection is never left
		// null after a Select.
		ExecutionHistoryItem selection = executionHistoryWidget.getSelection();
		if (selection == null) {
			setErrorMessage("Please select an item and try again");
			return;
		}

		this.selectedItem = selection;

		super.okPressed();
	}

	public ExecutionHistoryItem getSelection() {
		return this.selectedItem;
	}

}
