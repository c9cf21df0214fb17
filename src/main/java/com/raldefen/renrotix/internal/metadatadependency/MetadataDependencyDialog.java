/*
 * Shows the metadata dependency view for one connection, metadata type and search text in a dialog
 * with an initial size of 1200 by 1000. The constructor only stores these values; createDialogArea
 * later builds a MetadataDependencyWidget from them inside a margin composite and sets the title.
 * The button bar holds a single Close button.
 */
package com.raldefen.renrotix.internal.metadatadependency;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MetadataDependencyDialog extends RfeTitleAreaDialog {
	private String search;
	private Connection conn;
	private MetadataType type;
	private MetadataDependencyWidget widget;

	public MetadataDependencyDialog(Shell parentShell, Connection conn, MetadataType type, String search) {
		super(parentShell, MetadataDependencyDialog.class.getSimpleName(), true);
		this.conn = conn;
		this.type = type;
		this.search = search;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 1000);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new RfeMarginComposite(area);

		widget = new MetadataDependencyWidget(container, conn, type, search);
		
		setTitle("Metadata Dependency");
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Uses the OK id with the Close label and makes it the default button, so pressing Enter
		// also closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
