/*
 * Title-area dialog hosting SupportedMetadataTypesWidget for one connection, sized 800 by 600 with
 * a single close button.
 */
package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SupportedMetadataTypesDialog extends RfeTitleAreaDialog {
	private Connection conn;

	public SupportedMetadataTypesDialog(Shell parentShell, Connection conn) {
		super(parentShell, "MetadataTypesDialog", true);
		this.conn = conn;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The widget is initialised right away, so its content loads while the dialog area is
		// being built.
		SupportedMetadataTypesWidget widget = new SupportedMetadataTypesWidget(container, conn, null);
		widget.init();

		// The title carries the connection name, e.g. a connection named Dev gives 'Supported
		// Metadata Types - Dev'.
		setTitle("Supported Metadata Types - " + conn.getName());
		setMessage("Below table shows the all supported Metadata types in this org and its associated information");

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button carries the OK id under a Close label.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
}
