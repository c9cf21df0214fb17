/*
 * File node for a companion "-meta.xml" entry, which loadMetadataList adds beside its source file.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public class ExplorerMetadataMetaXmlFile extends ExplorerMetadataFile {

	public ExplorerMetadataMetaXmlFile(ExplorerBase orgsOrSobject, String fileName) {
		super(orgsOrSobject, fileName);
	}

}
