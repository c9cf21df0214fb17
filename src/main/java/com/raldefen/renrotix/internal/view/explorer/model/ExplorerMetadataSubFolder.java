/*
 * Container node for a nested metadata folder, adding nothing to ExplorerMetadataContainer.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public class ExplorerMetadataSubFolder extends ExplorerMetadataContainer {

	public ExplorerMetadataSubFolder(ExplorerBase orgsOrSobject, String fileName) {
		super(orgsOrSobject, fileName);
	}

}
