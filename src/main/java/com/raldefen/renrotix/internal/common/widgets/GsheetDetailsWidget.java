/*
 * Form for a Google Sheet: an optional Google account combo, a URL field, a spreadsheet title
 * field and a sheet-name combo. The title field and sheet-name combo receive the account name and
 * current URL through setGoogleAccount. Account or URL edits re-run that hand-off, but only after
 * setGoogleAccount has first been called with a non-null account. ensureUrlAccessible tests the
 * URL by opening the sheet with the account's credentials.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.dataaccounts.ComboGsheetSheetNames;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.dataaccounts.TextGsheetTitle;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GsheetDetailsWidget extends RfeMarginComposite {
	private RfeText txtUrl;
	private TextGsheetTitle txtTitle;
	private ComboGsheetSheetNames cboSheetName;
	private ComboGoogleAccounts cboAccounts;
	/**
	 * Account last passed to setGoogleAccount; until it is set, edits to the URL or the combo have
	 * no effect.
	 */
	private DataAccount googleAccount;

	public GsheetDetailsWidget(Composite parent, boolean writeMode) {
		// Shows the accounts combo by default.
		this(parent, writeMode, true);
	}

	public GsheetDetailsWidget(Composite parent, boolean writeMode, boolean showAccounts) {
		super(parent, SWT.NONE, 2);
		setLayoutData(Utils.newGridDataFillingHorizontal());

		// When false, no combo is created and cboAccounts stays null, so account changes come only
		// through setGoogleAccount.
		if (showAccounts) {
			new RfeLabel(this, "Google Account", "Google Account related to Google Sheet");
			cboAccounts = new ComboGoogleAccounts(this);
			cboAccounts.addModifyListener(Utils.newModifyListener(val -> handleSheetUrlUpdate()));
		}

		new RfeLabel(this, "Url", "Url of the Google Sheet. For ex., https://docs.google.com/spreadsheets/d/1ZyXwVuTsRqPoNmLkJiHgFeDcBa9876543210abcd");
		txtUrl = new RfeText(this);
		txtUrl.addModifyListener(Utils.newModifyListener(val -> handleSheetUrlUpdate()));

		new RfeLabel(this, "Spreadsheet Title", "Google Sheet title. Automatically refreshed after entering the url.");
		txtTitle = new TextGsheetTitle(this, writeMode);

		new RfeLabel(this, "Sheet Name", "Name of the Google Sheet name if there are more than one tab. Otherwise, first tab will be used");
		cboSheetName = new ComboGsheetSheetNames(this, writeMode);

	}

	private void handleSheetUrlUpdate() {
		if (googleAccount == null) {
			return;
		}

		// Uses the combo's current selection when there is one; otherwise re-resolves the account
		// by the name last passed to setGoogleAccount.
		DataAccount selected = cboAccounts != null ? cboAccounts.getAccount() : null;
		setGoogleAccount(selected != null ? selected : DataAccountsService.instance.getGoogleAccountByName(googleAccount.getName()));
	}

	public void setSheetName(String sheetName) {
		cboSheetName.setText(Dtils.emptyIfNull(sheetName));
	}

	public void setSheetTitle(String sheetTitle) {
		txtTitle.setText(Dtils.emptyIfNull(sheetTitle));
	}

	public String getSheetName() {
		return Dtils.emptyIfNull(cboSheetName.getText());
	}

	public String getSheetUrl() {
		return Dtils.emptyIfNull(txtUrl.getText());
	}

	public String getSheetTitle() {
		return Dtils.emptyIfNull(txtTitle.getText());
	}

	public DataAccount getGoogleAccount() {
		return cboAccounts.getAccount();
	}

	/**
	 * Dereferences the account, so it must be non-null. The URL is read at call time and passed
	 * with the account name to both dependent fields.
	 */
	public void setGoogleAccount(DataAccount googleAccount) {
		this.googleAccount = googleAccount;
		cboSheetName.setGsheet(googleAccount.getName(), txtUrl.getText());
		txtTitle.setGsheet(googleAccount.getName(), txtUrl.getText());
	}

	public boolean ensureUrlAccessible() {
		// A blank URL counts as accessible without any remote call.
		if (Dtils.isNotBlank(txtUrl.getText())) {
			Gsheet gsheet = null;
			try {
				// Any failure while getting credentials or opening the sheet, including an unset
				// account, returns false.
				GoogleCreds creds = RenrotixGauthService.instance.getCredentials(googleAccount.getName(), googleAccount.getId());
				gsheet = new Gsheet(creds, txtUrl.getText(), null, false);
			} catch (Exception e) {
				return false;
			} finally {
				// Runs on both success and failure, so a sheet that was opened is always released.
				Dtils.closeQuietly(gsheet);
			}
		}
		return true;
	}

	public void setSheetUrl(String url) {
		// Null becomes an empty string before it reaches the field.
		txtUrl.setText(Dtils.emptyIfNull(url));

	}

}
