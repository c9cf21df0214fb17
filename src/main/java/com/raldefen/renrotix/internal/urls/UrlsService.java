/*
 * Loads URL entries from the workspace urls file once, in the private constructor of the single
 * static instance, and serves filtered views of them. Saving replaces the held object, writes it
 * to the same file and clears the cached connection list.
 */
package com.raldefen.renrotix.internal.urls;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.urls.model.UrlEntries;
import com.raldefen.renrotix.internal.urls.model.UrlEntry;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.stream.Collectors;

public class UrlsService {
	/**
	 * These two statics are initialised before instance below because the constructor reads them;
	 * declared after it, they would still be null when it runs.
	 */
	private static WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private static String filePath = workspace.getUrlsFile();
	public static UrlsService instance = new UrlsService();

	private UrlEntries urls;
	private List<UrlEntry> connUrls;

	private UrlsService() {
		urls = workspace.readObjectIgnoreErrors(filePath, UrlEntries.class);
	}

	public UrlEntries getUrlEntriesObject() {
		return urls;
	}

	public void saveRecordUrlsObject(UrlEntries urls) {
		this.urls = urls;
		connUrls = null;
		workspace.saveObject(filePath, urls);
	}

	public void validateRecordUrls(UrlEntries urls) {
		List<UrlEntry> validEntries = urls.getEntries().stream().filter(u -> Dtils.isNotBlank(u.getName()) || Dtils.isNotBlank(u.getSobject()) || Dtils.isNotBlank(u.getUrl()))
		.collect(Collectors.toList());
	}

	/**
	 * Keeps entries with a non-blank name and url whose sobject matches ignoring case, so
	 * 'account' matches 'Account'.
	 */
	public List<UrlEntry> getRecordUrls(String sobject) {
		return urls.getEntries().stream()
				.filter(e -> Dtils.isNotBlank(e.getName()) && sobject.equalsIgnoreCase(e.getSobject()) && Dtils.isNotBlank(e.getUrl()))
				.collect(Collectors.toList());
	}

	public List<UrlEntry> getConnUrls() {
		// Built on the first call and reused until saveRecordUrlsObject resets it to null.
		if (connUrls == null) {
			connUrls = urls.getEntries().stream()
					.filter(e -> e.isConnUrl() && Dtils.isNotBlank(e.getName()) && Dtils.isNotBlank(e.getUrl()))
					.collect(Collectors.toList());
		}
		return connUrls;
	}
}
