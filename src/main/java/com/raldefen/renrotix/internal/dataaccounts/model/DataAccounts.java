/*
 * Holds an in-memory list of data accounts, stamping each added account with creation and update
 * times and removing accounts whose id matches any selected account.
 */
package com.raldefen.renrotix.internal.dataaccounts.model;

import com.raldefen.dataloader.common.model.DataAccount;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataAccounts {

	private List<DataAccount> accounts = new ArrayList<>();
	
	public List<DataAccount> getAccounts() {
		return accounts;
	}

	public DataAccounts setAccounts(List<DataAccount> configs) {
		this.accounts = configs;
		return this;
	}

	public void add(DataAccount ds) {
		// Both timestamps come from separate now() calls, so they can differ slightly.
		ds.setCreatedAt(ZonedDateTime.now());
		ds.setUpdatedAt(ZonedDateTime.now());
		this.accounts.add(ds);		
	}

	public void delete(List<DataAccount> selections) {
		// Matching is by id alone, so a selection only needs the right id; the result is a new
		// list that replaces the old one.
		List<String> ids = selections.stream().map(it -> it.getId()).collect(Collectors.toList());
		this.accounts = this.accounts.stream().filter(it -> !ids.contains(it.getId())).collect(Collectors.toList());
	}

	
}
