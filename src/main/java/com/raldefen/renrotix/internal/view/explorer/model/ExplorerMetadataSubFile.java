/*
 * Leaf metadata node with a fixed XML icon; it never reports children, unlike container nodes.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public class ExplorerMetadataSubFile extends ExplorerMetadataBase {

	public ExplorerMetadataSubFile(ExplorerBase orgsOrSobject, String fileName) {
		super(orgsOrSobject, fileName);
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	protected String getImageId() {
		return "icons2/xml.png";
	}

}
