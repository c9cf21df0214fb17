/*
 * Tabs a connection editor can open on, each mapped to the tab-folder label that setTab selects;
 * favorites reuses Objects.
 */
package com.raldefen.renrotix.ui.editor;

public enum ConnectionTab {
	objects("Objects"), favorites("Objects"), overview("Overview");

	private String tabName;

	private ConnectionTab(String tabName) {
		this.tabName = tabName;
	}

	public String getTabName() {
		return tabName;
	}
}
