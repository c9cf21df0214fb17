/*
 * Two-column form for choosing a Google account and a Google Drive URL, with a read-only field
 * showing the drive item's name. Changing the account or the URL triggers a lookup through
 * RenrotixGauthService credentials and Gdrive.getInfo. The lookup runs in a job, and its result or
 * error text is posted back to the title field with syncExec. While no account is resolved, URL
 * changes are ignored.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gdrive.Gdrive;
import com.raldefen.common.gdrive.GdriveFile;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.common.widgets.model.GdriveWidgetOptions;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GdriveWidget extends RfeMarginComposite {
	private RfeText txtUrl;
	private RfeText txtTitle;
	private ComboGoogleAccounts cboAccounts;
	/**
	 * Account used for lookups; refreshed from the combo whenever the combo changes, and null
	 * blocks all lookups.
	 */
	private DataAccount googleAccount;

	public GdriveWidget(Composite parent, GdriveWidgetOptions options) {
		super(parent, SWT.NONE, 2);

		new RfeLabel(this, "Account", "Google Account which has access to specified Google Drive");
		cboAccounts = new ComboGoogleAccounts(this);
		cboAccounts.addModifyListener(Utils.newModifyListener(val -> handleAccountUpdate()));

		new RfeLabel(this, "Url",
				"Url of the Google Drive (whatever you see in the browser address bar). For ex., https://drive.google.com/drive/u/1/folders/1AbCdEfGhIjKlMnOpQrStUvWxYz012345 or https://drive.google.com/drive/u/1/my-drive");
		txtUrl = new RfeText(this);
		txtUrl.addModifyListener(Utils.newModifyListener(val -> handleUrlUpdate()));

		new RfeLabel(this, "Title", "Google Foler title. Automatically refreshed after entering the url.");
		txtTitle = new RfeText(this, SWT.BORDER | SWT.READ_ONLY);

		// Runs once at construction so an account the combo already shows is picked up before any
		// user input.
		handleAccountUpdate();
	}

	private void handleAccountUpdate() {
		googleAccount = cboAccounts.getAccount();
		handleUrlUpdate();
	}

	private void handleUrlUpdate() {
		if (googleAccount == null) {
			return;
		}

		String url = txtUrl.getText();
		// A blank URL clears the title at once, without starting a job.
		if (Dtils.isBlank(url)) {
			txtTitle.setText("");
			return;
		}

		// The URL is captured before the job starts, so the lookup works on the value typed at
		// that moment.
		Utils.runInJob("Refreshing Google Drive Folder Name", monitor -> {
			try {
				GoogleCreds creds = RenrotixGauthService.instance.getCredentials(googleAccount);
				Gdrive drive = new Gdrive(creds);
				GdriveFile info = drive.getInfo(url);
				Utils.syncExec(() -> {
					// Skips the result when the field has changed meanwhile. For example, if the
					// user types "a" then "ab", a late reply for "a" is dropped.
					if (url.equals(txtUrl.getText()))
						txtTitle.setText(info.getName());
				});
			} catch (Exception e) {
				// Failures are shown in the title field itself, using the same stale-URL check.
				Utils.syncExec(() -> {
					if (url.equals(txtUrl.getText()))
						txtTitle.setText(
						"Exception getting the information about specified Google Drive url. Check if the url is correct and if you have access to that url. Url ["
								+ url + "]. Error [" + e.getMessage() + "]");
				});
			}
		});

	}

	public void setSheetTitle(String sheetTitle) {
		txtTitle.setText(Dtils.emptyIfNull(sheetTitle));
	}

	public String getUrl() {
		return Dtils.emptyIfNull(txtUrl.getText());
	}

	public String getTitle() {
		return Dtils.emptyIfNull(txtTitle.getText());
	}

	/**
	 * Reads the combo directly instead of the cached field.
	 */
	public DataAccount getGoogleAccount() {
		return cboAccounts.getAccount();
	}

	public void setGoogleAccount(DataAccount googleAccount) {
		this.googleAccount = googleAccount;
		// The combo is only updated for a non-null account; handleAccountUpdate then re-reads the
		// combo, so the combo's value decides which account is used.
		if (googleAccount != null)
			cboAccounts.setText(googleAccount.getName());
		handleAccountUpdate();
	}

	public void setUrl(String url) {
		txtUrl.setText(url);
		handleUrlUpdate();
	}

	public boolean ensureUrlAccessible() {
		return true;
	}

	public void setSheetUrl(String url) {
		txtUrl.setText(Dtils.emptyIfNull(url));
	}

}
