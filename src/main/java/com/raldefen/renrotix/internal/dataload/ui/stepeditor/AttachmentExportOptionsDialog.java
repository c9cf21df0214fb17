/*
 * Dialog for attachment export options: a file name formula and a folder, both read from and
 * written to a shared properties object. The widgets are filled from the properties while the
 * dialog area is built. The values are written back only in okPressed, just before the dialog
 * closes, so Cancel leaves the properties untouched.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.GlobalPathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.GlobalPathPickerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttachmentExportOptionsDialog extends RfeTitleAreaDialog {
    private RfeText attFileName;
    private GlobalPathPickerWidget attFolderPicker;
    private PropertiesBase<?> props;

    public AttachmentExportOptionsDialog(Shell parentShell, PropertiesBase<?> props) {
        super(parentShell, AttachmentExportOptionsDialog.class.getSimpleName(), true);
        this.props = props;
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(450, 300);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Attachment Export Options");
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        // Two columns pair each label with its input.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        new RfeLabel(container, "File Name Formula",
                "Renrotix Formula to construct the file name. In the formula you can refer any of the fields you are querying in the Soql. Refer to Renrotix Help for more information on how to construct a Formula. " +
                        "If blank, it will default to following formulas. Please make sure these fields are included in soql you are executing otherwise it will result in an error.\n\n" +
                        "Attachment: 'files/' + ParentId + '/' + Id + '-' + Name\n" +
                        "ContentVersion: 'files/' + Id + '-' + ensure_suffix(Title, '.' + FileExtension)\n" +
                        "Others: 'files/' + Id + '-' + Name\n");
        attFileName = new RfeText(container);

        new RfeLabel(container, "Folder", "The folder location where attachments will need to saved.");
        // Default picker options are used here, unlike the import dialog, which limits its picker
        // to folders.
        attFolderPicker = new GlobalPathPickerWidget(container, new GlobalPathPickerOptions());

        // sync from model to ui
        syncModelToUi();


        return area;
    }

    private void syncModelToUi() {
        // The formula is stored under attachments_file_format, and the folder picker syncs through
        // the same properties object.
        attFileName.setText(props.getString("attachments_file_format"));
        attFolderPicker.syncFromSfdcProps(props);
    }

    private void syncUiToModel() {
        props.setString("attachments_file_format", attFileName.getText());
        attFolderPicker.syncToSfdcProps(props);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK and Cancel are offered, and OK is the default button.
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The UI is copied into props before super.okPressed, because the superclass closes the
        // dialog and its widgets are disposed after that.
        syncUiToModel();
        super.okPressed();
    }
}
