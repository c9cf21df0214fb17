/*
 * Dialog for the base folder that holds binary attachment content on import. The picker is filled
 * from the shared properties while the dialog area is built, and it is written back only in
 * okPressed before the dialog closes, so Cancel leaves the properties unchanged.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.GlobalPathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.GlobalPathPickerWidget;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttachmentImportOptionsDialog extends RfeTitleAreaDialog {
    private PropertiesBase<?> props;
    private GlobalPathPickerWidget attachmentFolder;

    public AttachmentImportOptionsDialog(Shell parentShell, PropertiesBase<?> props) {
        super(parentShell, AttachmentImportOptionsDialog.class.getSimpleName(), true);
        this.props = props;
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(450, 300);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Attachment Import Options");
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        new RfeLabel(container, "Folder", "If you are importing any binary content, then specify the base folder of those attachments. " +
                "Specified location below will be prefixed to the file name specified in the input file. If it is blank and any binary fields are mapped, then it is assumed to be File System folder of input file.");
        // PathType.folder limits the picker to folders, which fits its role as the base folder
        // prefixed to input file names.
        attachmentFolder = new GlobalPathPickerWidget(container, new GlobalPathPickerOptions().setPathType(PathType.folder));

        // sync from model to ui
        syncModelToUi();


        return area;
    }

    private void syncModelToUi() {
        attachmentFolder.syncFromSfdcProps(props);
    }

    private void syncUiToModel() {
        attachmentFolder.syncToSfdcProps(props);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK and Cancel are offered, and OK is the default button.
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The picker is synced before super.okPressed, whose close disposes the picker's widgets.
        syncUiToModel();
        super.okPressed();
    }
}
