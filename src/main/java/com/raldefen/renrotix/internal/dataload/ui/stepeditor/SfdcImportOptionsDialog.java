/*
 * Shows the Salesforce import options in an 800 by 600 dialog with OK and Cancel buttons. The
 * widget is built over the connection and the shared properties. OK runs the widget's validation
 * first, then its copy into the properties, and only then closes the dialog. A failed check keeps
 * the dialog open, and Cancel writes nothing.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SfdcImportOptionsDialog extends OptionsEditorDialog {

	private Connection conn;
	private PropertiesBase<?> props;
	private SfdcImportOptionsWidget importWidget;

	public SfdcImportOptionsDialog(Shell parentShell, Connection conn, PropertiesBase<?> props) {
		super(parentShell, "SfdcImportOptionsDialog", props );
		this.conn = conn;
		this.props = props;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = ( Composite) super.createDialogArea(parent);
		Composite comp = new RfeMarginComposite(area);

		setTitle("Sfdc Import Options");

		// okPressed reads this field, so it must be set whenever the dialog area is built.
		importWidget = new SfdcImportOptionsWidget(comp, conn, props);
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800,600);
	}


	@Override
	protected void okPressed() {
		// Returning without calling super keeps the dialog open, and the properties are not
		// changed, while the widget reports a problem.
		if( !importWidget.validate(this) ) {
			return;
		}
		
		// Copies the values only after validation passes, and before super.okPressed closes the
		// dialog and its widgets.
		importWidget.syncUIToModel();
		super.okPressed();
	}
}
