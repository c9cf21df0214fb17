/*
 * A dialog showing what the given profiles and permission sets can access. createDialogArea sets
 * the title and a message naming every record, then places a ViewProsetAccessWidget inside the
 * area built by the superclass. The only button closes the dialog.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ViewProsetAccessDialog extends RfeTitleAreaDialog {

	private List<Proset> prosets;
	private Connection conn;
	private ViewProsetAccessWidget widget;

	public ViewProsetAccessDialog(Shell parentShell, Connection conn, List<Proset> prosets) {
		super(parentShell, ViewProsetAccessDialog.class.getSimpleName(), true, true);
		this.conn = conn;
		this.prosets = prosets;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size of 450 by 300 pixels, returned through the superclass's size hook.
		return new Point(450, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Profiles/Permsets Access");
		// Names are joined with ", ", so records named Admin and Sales give "Viewing access for
		// Admin, Sales".
		setMessage("Viewing access for " + prosets.stream().map(it->it.getName()).collect(Collectors.joining(", ")));
		
		Composite area = (Composite) super.createDialogArea(parent);

		widget = new ViewProsetAccessWidget(area, conn, prosets);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A single default button with the OK id and the Close label replaces the usual OK/Cancel
		// pair.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

}
