/*
 * A modal dialog titled "Open Resource" that puts an OpenResourceWidget in its content area and
 * shows only a Close button. Its okPressed asks the widget to open the chosen items, then closes.
 */
package com.raldefen.renrotix.internal.openresource;

import com.raldefen.renrotix.internal.common.RfeDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OpenResourceDialog extends RfeDialog {
	private OpenResourceWidget widget;

	public OpenResourceDialog(Shell parentShell) {
		super(parentShell);
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Open Resource");
		Composite container = (Composite) super.createDialogArea(parent);
		// The widget's callback calls the base okPressed directly. So a close started from the
		// widget skips the openItems call that this class's override makes.
		widget = new OpenResourceWidget(container, () -> super.okPressed());
		return container;
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}
	@Override
	protected void okPressed() {
		widget.openItems(null);
		super.okPressed();
	}
}
