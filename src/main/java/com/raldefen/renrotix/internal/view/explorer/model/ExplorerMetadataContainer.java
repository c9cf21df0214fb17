/*
 * Metadata node that can hold children; isFolder keys on this type, and it shows the module icon.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public class ExplorerMetadataContainer extends ExplorerMetadataBase {
	
	public ExplorerMetadataContainer(ExplorerBase orgsOrSobject, String fileName) {
		super(orgsOrSobject, fileName);
	}

	@Override
	protected String getImageId() {
		return "icons2/Module.png";
	}
}
