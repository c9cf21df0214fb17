/*
 * Shows the Salesforce export options in an 800 by 600 dialog with OK and Cancel buttons. The
 * dialog area builds an SfdcExportOptionsWidget over the shared properties, and that widget fills
 * itself from them. Only OK copies the edited values back before the dialog closes, so Cancel
 * leaves the properties untouched.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SfdcExportOptionsDialog extends OptionsEditorDialog {

    /**
     * The same properties object is handed to the widget, which reads from it and writes back to
     * it in place.
     */
    private PropertiesBase<?> props;
    private SfdcExportOptionsWidget exportWidget;
	private DataloadType dataloadType;

    public SfdcExportOptionsDialog(Shell parentShell, DataloadType dataloadType, PropertiesBase<?> props) {
        super(parentShell, "SfdcExportOptionsDialog", props);
        this.dataloadType = dataloadType;
        this.props = props;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite comp = new RfeMarginComposite(area);

        setTitle("Sfdc Export Options");

        // okPressed reads this field, so it must be set whenever the dialog area is built.
        exportWidget = new SfdcExportOptionsWidget(comp, dataloadType, props);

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
        // Copies the widget values into props before super.okPressed closes the dialog, because
        // once the dialog closes its widgets can no longer be read.
        exportWidget.syncUIToModel();
        super.okPressed();
    }
}
