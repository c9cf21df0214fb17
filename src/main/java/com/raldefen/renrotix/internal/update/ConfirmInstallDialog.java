/*
 * Asks the user to confirm installing an update that has already been downloaded. The dialog
 * offers an Install button, which reads Manually Install when built for a manual install, a Cancel
 * button and a release-notes button. Confirming first closes all editors and the SOQL and SOSL
 * result views, each attempt run quietly. Only after that does the dialog close with the OK result
 * for its caller.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeNoCloseTitleAreaDialog;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Renrotix version gets downloaded/extracted. Now show this confirm install dialog which once 
 * installed will restart renrotix with newly downloaded version. 
 */
public class ConfirmInstallDialog extends RfeNoCloseTitleAreaDialog {
    /**
     * Changes only the OK button's label; okPressed behaves the same either way.
     */
    private boolean manualInstall;
    
    public ConfirmInstallDialog(Shell parentShell, boolean manualInstall) {
        // The style flags give a titled, resizable and maximisable frame without SWT.CLOSE, so the
        // window has no close box.
        super(parentShell, SWT.BORDER | SWT.MAX | SWT.RESIZE | SWT.TITLE, "ConfirmInstallDialog");
        this.manualInstall = manualInstall;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Renrotix Update has been Downloaded");
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        CLabel lblUpdateDownloaded = new CLabel(container, SWT.NONE);
        lblUpdateDownloaded.setText("Renrotix update has been downloaded. Please save any work and confirm to Install and Restart.");
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, manualInstall ? "Manually Install" : "Install", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);

        // Id 999 is not a standard dialog id, so the base dialog does not close on it and the
        // button only opens the release notes URL.
        Button btnViewReleaseNotes = createButton(parent, 999, "View Release Notes", false);
        btnViewReleaseNotes.addSelectionListener(Utils.newSelectionAdapter(event -> Utils.openUrl(Urls.INSTANCE.getReleaseNotesUrl())));
    }
    
    private void closeAll() {
        // Each close runs in its own runQuietly call, so one failing step does not stop the ones
        // after it.
        Dtils.runQuietly(() -> Utils.closeAllEditors());
        Dtils.runQuietly(() -> Utils.closeView("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView"));
        Dtils.runQuietly(() -> Utils.closeView("com.raldefen.renrotix.ui.view.soslresult.SoslResultsView"));
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 200);
    }
    
    @Override
    protected void okPressed() {
        // Cleanup runs before the dialog closes with OK, so the caller sees OK only after editors
        // and views are gone.
        closeAll();
        super.okPressed();
    }
}
