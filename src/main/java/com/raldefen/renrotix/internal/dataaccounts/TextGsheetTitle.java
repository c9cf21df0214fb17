package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextGsheetTitle extends Text {

	private String dataSourceName;
	private String url;
	private boolean writeMode;

	public TextGsheetTitle(Composite parent, boolean writeMode) {
		// Read-only mode gets the widget background colour so it looks non-editable.
		super(parent, writeMode ? SWT.BORDER : SWT.BORDER | SWT.READ_ONLY);
		this.writeMode = writeMode;
		
		if (!writeMode) {
			setBackground(UIResources.getColorWidgetBg());
		}
		setLayoutData(Utils.newGridDataFillingHorizontal());
	}
	
	public void setGsheet(String dataSourceName, String url) {
		this.dataSourceName = dataSourceName;
		this.url = url;
		
		refreshItems();
	}
	
	private void refreshItems() {
		// Without both a url and an account name there is nothing to fetch. Only the read-only
		// field is cleared, so text typed in write mode is kept.
		if(Dtils.isBlank(url) || Dtils.isBlank(dataSourceName)) {
			if(!writeMode) 
				setText("");
			return;
		}
		
		// The previous text is restored if fetching the title fails.
		String backup = getText();
		
		setText("Refreshing...");
		
		// The title is fetched in a background job. Widget updates go through syncExec because SWT
		// widgets may only be touched on the UI thread, and only while the url is still the one fetched.
		String fetchedUrl = url;
		Utils.runInJob("Refreshing Google Sheet Title...", monitor -> {
			try {
				DataAccount config = DataAccountsService.instance.getGoogleAccountByName(dataSourceName);
		
				if(config == null) {
					Utils.syncExec(() -> {
						if (!fetchedUrl.equals(url)) return;
						setText(backup);
					});
					return; // no data source
				}
		
				try(Gsheet sheet = new Gsheet(RenrotixGauthService.instance.getCredentials(config.getName(), config.getId()), fetchedUrl, null, false)) {
					// syncExec waits for the runnable, so the title is read before
					// try-with-resources closes the sheet.
					Utils.syncExec(() -> {
						if (!fetchedUrl.equals(url)) return;
						setText(sheet.getSpreadsheetTitle());					
					});
				}
			} catch(Exception ex) {
				Utils.syncExec(() -> {
					if (!fetchedUrl.equals(url)) return;
					setText(backup);
				});
			}
		});
	}

	public String getTitle() {
		return getText();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents sub subclassing of SWT components
	}

}
