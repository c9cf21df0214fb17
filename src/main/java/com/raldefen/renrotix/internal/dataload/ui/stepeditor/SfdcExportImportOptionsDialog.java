/*
 * Dialog with Export and Import tabs, each a widget editing the same properties object. The tab
 * widgets are only created in createDialogArea, so okPressed depends on the dialog area having
 * been built. On OK the import tab is validated first; only then do both tabs write their values
 * and the dialog closes.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SfdcExportImportOptionsDialog extends OptionsEditorDialog {
    private Connection conn;
    /**
     * Hides the inherited props but holds the same object passed to super.
     */
    private PropertiesBase<?> props;
    private SfdcExportOptionsWidget exportWidget;
    private SfdcImportOptionsWidget importWidget;
    private DataloadType dataloadType;

    public SfdcExportImportOptionsDialog(Shell parentShell, Connection conn, DataloadType dataloadType, PropertiesBase<?> props) {
        super(parentShell, "SfdcImportExportOptionsDialog", props);
        this.conn = conn;
        this.dataloadType = dataloadType;
        this.props = props;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite comp = new RfeMarginComposite(area);
        setTitle("Sfdc Export/Import Options");

        RfeTabFolder tabs = new RfeTabFolder(comp);
        // The assignments inside these calls keep the widget references that okPressed uses later.
        tabs.addTab("Export", "memoryreset_tsk copy.gif", exportWidget = new SfdcExportOptionsWidget(tabs, dataloadType, props));
        tabs.addTab("Import", "memoryreset_tsk copy.gif", importWidget = new SfdcImportOptionsWidget(tabs, conn, props));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed starting size of 800 by 600 pixels.
        return new Point(800, 600);
    }

    @Override
    protected void okPressed() {
        // A failed import validation returns early, leaving the dialog open and the properties
        // unchanged. The dialog itself is passed to validate.
        if (!importWidget.validate(this)) {
            return;
        }
        importWidget.syncUIToModel();
        exportWidget.syncUIToModel();

        // Reached only after both widgets have synced, so the dialog closes with the properties
        // already updated.
        super.okPressed();
    }

}
