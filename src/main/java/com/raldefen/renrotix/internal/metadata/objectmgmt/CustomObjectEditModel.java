package com.raldefen.renrotix.internal.metadata.objectmgmt;

import com.sforce.soap.metadata.CustomObject;

/**
 * A custom object to create, with the options for creating it (whether a tab is created too and
 * the tab's motif, e.g. "Custom20: Airplane").
 */
public class CustomObjectEditModel {
	private final CustomObject customObject;
	private final Options options;

	public CustomObjectEditModel(CustomObject customObject, Options options) {
		this.customObject = customObject;
		this.options = options;
	}

	public CustomObject getCustomObject() {
		return customObject;
	}

	public Options getOptions() {
		return options;
	}

	public static class Options {
		private final boolean createTab;
		private final String tabMotif;

		public Options(boolean createTab, String tabMotif) {
			this.createTab = createTab;
			this.tabMotif = tabMotif;
		}

		public boolean isCreateTab() {
			return createTab;
		}

		public String getTabMotif() {
			return tabMotif;
		}
	}
}
