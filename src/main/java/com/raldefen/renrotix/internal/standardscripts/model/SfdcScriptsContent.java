/*
 * Root of the scripts catalog. Its category list stays null unless it is set, as in the service's
 * fallback after a failed download.
 */
package com.raldefen.renrotix.internal.standardscripts.model;

import java.util.List;

public class SfdcScriptsContent {
	private List<SfdcScriptsCategory> content;

	public List<SfdcScriptsCategory> getContent() {
		return content;
	}

	public SfdcScriptsContent setContent(List<SfdcScriptsCategory> content) {
		this.content = content;
		return this;
	}
}
