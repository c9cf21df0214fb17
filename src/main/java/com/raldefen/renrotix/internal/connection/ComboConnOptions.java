/*
 * Holds display options for a connection combo: the label of an extra blank entry and whether only
 * connected connections are listed; the setters return this so calls can be chained.
 */
package com.raldefen.renrotix.internal.connection;

public class ComboConnOptions {
	public String blankConnectionLabel = "Select a Connection";
	public boolean showConnectedOnly;
	
	public String getBlankConnectionLabel() {
		return blankConnectionLabel;
	}
	
	public ComboConnOptions setBlankConnectionLabel(String blankConnectionLabel) {
		this.blankConnectionLabel = blankConnectionLabel;
		return this;
	}
	
	
	public boolean isShowConnectedOnly() {
		return showConnectedOnly;
	}
	
	public ComboConnOptions setShowConnectedOnly(boolean showConnectedOnly) {
		this.showConnectedOnly = showConnectedOnly;
		return this;
	}
}
