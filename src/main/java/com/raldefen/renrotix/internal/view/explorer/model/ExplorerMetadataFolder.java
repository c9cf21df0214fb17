/*
 * Explorer node for one folder of a foldered metadata type, keyed by the type's folder path plus
 * the folder name. Its children come from loadMetadataList with a single request naming that type
 * and folder.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExplorerMetadataFolder extends ExplorerMetadataContainer {

	private MetadataType type;
	private String folder;

	/**
	 * For example, type folder "reports" with folder "Sales" gives the path "reports/Sales".
	 */
	public ExplorerMetadataFolder( ExplorerBase folders, MetadataType type, String folder) {
		super(folders, type.getFolder() + "/" + folder);
		this.type = type;
		this.folder = folder;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		return loadMetadataList(Dtils.listOf(new MetadataListReq(type, folder)), monitor);
	}

	@Override
	public List<MetadataListReq> getMetadataListReqs() {
		return Dtils.listOf(new MetadataListReq(type, folder));
	}

	
}
