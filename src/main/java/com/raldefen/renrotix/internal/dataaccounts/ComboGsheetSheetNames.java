/*
 * Combo listing the sheet names of a Google spreadsheet, fetched in a background job with the
 * credentials of the named Google data account. setGsheet records the account name and spreadsheet
 * url and starts a refresh. The typed text is captured before and restored after every change of
 * the item list, and a result whose url no longer matches the current one is discarded.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.common.gsheet.SpreadsheetInfo;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboGsheetSheetNames extends Combo {
    private String dataSourceName;
    private String url;
    private boolean writeMode;

    public ComboGsheetSheetNames(Composite parent, boolean writeMode) {
        super(parent, (writeMode ? SWT.BORDER : SWT.BORDER));
        this.writeMode = writeMode;
        GridData gd = new GridData();
        // Fixed 200-pixel width hint; GridData only takes effect when the parent uses a
        // GridLayout.
        gd.widthHint = 200;
        setLayoutData(gd);
    }

    /**
     * Each call starts a new fetch; results of earlier fetches are dropped by the url comparison
     * inside the job.
     */
    public void setGsheet(String dataSourceName, String url) {
        this.dataSourceName = dataSourceName;
        this.url = url;
        refreshItems();
    }

    private void refreshItems() {
        // Captured first so it can be put back after each setItems call replaces the list.
        String text = this.getText();

        if (Dtils.isBlank(url) || Dtils.isBlank(dataSourceName)) {
            // In write mode the list is left as it is; otherwise it shrinks to the current text
            // alone, so a typed "Sheet1" stays the only choice.
            if (!writeMode) {
                setItems(text);
                setText(text);
            }
            return;
        }

        // Placeholder item, shown until the job replaces the list.
        setItems("Refreshing...");
        setText(text);

        // The fetch runs in a background job; every widget update goes back through syncExec, and
        // only while the url is still the one fetched.
        String fetchedUrl = url;
        Utils.runInJob("Refreshing Google Sheet Names...", monitor -> {
            DataAccount config = DataAccountsService.instance.getGoogleAccountByName(dataSourceName);
            // If the lookup yields null the job ends here and the placeholder list stays shown.
            if (config == null) return;
            try {
                GoogleCreds creds = RenrotixGauthService.instance.getCredentials(config.getName(), config.getId());
                SpreadsheetInfo info = GsheetUtils.getSpreadsheetInfo(GsheetUtils.getSheetsApi(creds),
                        GsheetUtils.getSpreadsheetIdFromUrl(fetchedUrl));
                // Maps each sheet to its name, keeping the order returned by info.getSheets().
                List<String> sheetNames = Dtils.map(info.getSheets(), s -> s.getSheetName());
                Utils.syncExec(() -> {
                    if (!fetchedUrl.equals(url)) return;
                    setItems(Utils.toArray(sheetNames));
                    setText(text);
                });
            } catch (Exception e) {
                Utils.syncExec(() -> {
                    if (!fetchedUrl.equals(url)) return;
                    setItems();
                    setText(text);
                });
                // Rethrown after the list is cleared so the job runner still receives the failure.
                throw e;
            }
        });
    }

    /**
     * SWT refuses subclasses of Combo by default; the empty override lifts that check.
     */
    @Override
    protected void checkSubclass() {
    }

}
