/*
 * Leaf node for one metadata file; it never reports children and shows the XML icon whether or not
 * the file exists.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public class ExplorerMetadataFile extends ExplorerMetadataBase {

	public ExplorerMetadataFile(ExplorerBase orgsOrSobject, String fileName) {
		super(orgsOrSobject, fileName);
	}

	@Override
	protected String getImageId() {
		return getHandler().isMetadataFileExists(getFileName()) ? "icons2/xml.png": "icons2/xml.png";
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

}
