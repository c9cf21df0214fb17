/*
 * Keeps the saved Async Soql entries in a list, adding in order and deleting by id.
 */
package com.raldefen.renrotix.internal.asyncsoql.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AsyncSoqlContent {

	private List<AsyncSoqlEntry> entries = new ArrayList<>();

	public void add(AsyncSoqlEntry soql) {
		this.entries.add(soql);
	}

	public List<AsyncSoqlEntry> getEntries() {
		return entries;
	}

	/**
	 * Removes every entry whose asyncSoqlId matches a selected one by building a new list, so a
	 * list taken earlier from getEntries keeps its old contents.
	 */
	public void delete(List<AsyncSoqlEntry> sels) {
		List<String> ids = Dtils.mapValues(sels, s -> s.getAsyncSoqlId());
		entries = entries.stream().filter( it -> ! ids.contains(it.getAsyncSoqlId())).collect(Collectors.toList());
	}

}
