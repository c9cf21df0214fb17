/*
 * Read-only combo listing the names of the Google data accounts known to DataAccountsService, with
 * the first one selected by default. getAccount turns the name shown back into an account by
 * asking the service to look it up by name at call time.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboGoogleAccounts extends Combo {

	public ComboGoogleAccounts(Composite parent) {
		super(parent, SWT.READ_ONLY);
		List<String> accounts = getAccounts();
		setItems(Utils.toArray(accounts));
	
		// Select the first account
        if(!accounts.isEmpty()) {
			setText(accounts.get(0));
		}
	}

	private List<String> getAccounts() {		
		// Names appear in the order the service returns the accounts.
		return Dtils.map(DataAccountsService.instance.getGoogleAccounts(), a->a.getName());
	}
	
	public DataAccount getAccount() {
		return DataAccountsService.instance.getGoogleAccountByName(this.getText());
	}
	
	/**
	 * An empty override lets SWT accept this subclass of Combo.
	 */
	@Override
	protected void checkSubclass() {
	}
}
