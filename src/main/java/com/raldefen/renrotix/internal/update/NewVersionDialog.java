/*
 * Tells the user that a newer version is available and lets them start the update. The server's
 * CheckVersionResponse decides the message, the source of the release notes and what Download
 * Update does. Release notes come from a browser pointed at the notes URL when one exists,
 * otherwise from the plain notes text. The auto-download checkbox writes the preference on each
 * click, whichever button later closes the dialog. Download Update either schedules
 * RenrotixUpdateJob or, when the app path is not writable or there is no update URL, opens a
 * download page.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class NewVersionDialog extends RfeTitleAreaDialog {
    /**
     * Reply from the version check; it drives the title, the message, every URL and the update
     * job.
     */
    private final CheckVersionResponse checkResponse;
    /**
     * Created only when there is no release notes URL; otherwise it stays null.
     */
    private LongText textReleaseNotes;
    private Button btnAutoDownload;

    public NewVersionDialog(Shell parentShell, CheckVersionResponse checkResponse) {
        super(parentShell, "NewVersionDialog", true);
        this.checkResponse = checkResponse;
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("A new version " + checkResponse.getLatestVersion() + " of Raldefen Renrotix App is availabe!");

        String newMessage = "Raldefen Renrotix " + checkResponse.getLatestVersion() + " is now available (you have " + ReleaseInfo.VERSION_STRING + ").";
        // The first non-blank value among update URL and manual URL picks the message. For
        // example, a reply with only a manual URL asks the user to download, and a reply with
        // neither points to the website.
        if (Dtils.isNotBlank(checkResponse.getUpdateDownloadUrl())) {
            setMessage(newMessage + " Would you like to download and install it now?");
        }
        else if (Dtils.isNotBlank(checkResponse.getManualDownloadUrl())) {
            setMessage(newMessage + " Please download from given url below.");
        }
        else {
            setMessage(newMessage + " Please visit website for more info");
        }

        setTitleImage(null);

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new RfeMarginComposite(area);

        Label lblReleaseNotes = new Label(container, SWT.NONE);
        lblReleaseNotes.setText("Release Notes");

        // The More Info link exists only when the reply carries a more-info URL.
        if (Dtils.isNotBlank(checkResponse.getMoreInfoUrl())) {
            Link linkMoreInfo = new Link(container, SWT.NONE);
            linkMoreInfo.addSelectionListener(new RfeSelectionAdapter() {
                @Override
                public void rfeWidgetSelected(SelectionEvent e) {
                    Utils.openUrl(checkResponse.getMoreInfoUrl());
                }
            });
            linkMoreInfo.setText("<a>More Info</a>");
        }
        new Label(container, SWT.NONE);

        // Holds whichever release notes widget is chosen below.
        Composite compReleaseNotes = new RfeFillingComposite(container, SWT.BORDER);

        btnAutoDownload = new Button(container, SWT.CHECK);
        btnAutoDownload.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                // The preference is saved on each toggle, even if the dialog is then closed with
                // Remind Me Later.
                Preferences.setAutoDownloadUpdates(btnAutoDownload.getSelection());
            }
        });
        btnAutoDownload.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        btnAutoDownload.setText("Automatically download the updates in the future");
        // The checkbox starts from the stored preference, so it reflects a choice made in an
        // earlier dialog.
        btnAutoDownload.setSelection(Preferences.isAutoDownloadUpdates());

        // A non-blank notes URL wins over inline notes, and only one of the two widgets is ever
        // created.
        if (Dtils.isNotBlank(checkResponse.getReleaseNotesUrl())) {
            Browser browser = new Browser(compReleaseNotes, SWT.BORDER);
            browser.setLayoutData(Utils.newGridDataFilling());

            browser.setUrl(checkResponse.getReleaseNotesUrl());
        }
        else {
            textReleaseNotes = new LongText(compReleaseNotes, false, true, false);
            // Blank or missing notes show a placeholder instead of an empty box.
            textReleaseNotes.setText(Dtils.isBlank(checkResponse.getReleaseNotes()) ? "<No Release Notes>" : checkResponse.getReleaseNotes());
        }

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Download Update", true);
        // Id 999 is not handled by the base dialog, so this listener closes it directly, without
        // running okPressed, and nothing is downloaded.
        Button remindLater = createButton(parent, 999, "Remind Me Later", false);
        remindLater.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                close();
            }
        });
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 600);
    }

    @Override
    protected void okPressed() {
        // An unwritable app path takes priority: the user is warned and sent to a download page
        // even when an update URL exists.
        if ( !Utils.canWriteToAppPath()) {
            Utils.openWarning("Cannot Self Update",
                "Due to the way Renrotix is installed in your machine, it doesn't have the permission to self-update. Please visit the website to get latest update and install per Renrotix docs so self-update will work as expected.");
            openDownloadUrl();
        }
        else if (Dtils.isBlank(this.checkResponse.getUpdateDownloadUrl())) {
            openDownloadUrl();
        }
        else {
            // The work continues in RenrotixUpdateJob after this dialog has closed.
            Utils.scheduleJob(new RenrotixUpdateJob(checkResponse));
        }
        // Every branch above ends by closing the dialog with OK.
        super.okPressed();
    }
    
    private void openDownloadUrl() {
        // A null or blank manual URL falls back to the general download URL.
        Utils.openUrl(Dtils.isNotBlank(checkResponse.getManualDownloadUrl()) ? checkResponse.getManualDownloadUrl() : Urls.INSTANCE.getRenrotixDownloadUrl());
    }
}
