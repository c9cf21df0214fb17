/*
 * Lists the kinds of account a data source connects through, each with a display label returned by
 * both getLabel and getUILabel.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DataAccountType implements UILabelProvider {
	google("Google"),
	db("Database"),
	sfdc("Salesforce"),
	aws("Aws");

	private String label;

	private DataAccountType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
	
	@Override
	public String getUILabel() {
		return label;
	}
	
	public boolean isGoogle() {
		if(this == google) return true;
		return false;
	}


}
