/*
 * Node for an Aura bundle folder within the metadata tree. On expansion it downloads the bundle
 * through the metadata handler if the local folder is missing or a refresh is forced. It then
 * lists the files inside and makes a sub-file node for each. Files ending in "-meta.xml" are
 * included only when the filter preference allows them.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExplorerMetadataAuraFolder extends ExplorerMetadataFile {

	public ExplorerMetadataAuraFolder(ExplorerBase parent, String fileName) {
		super(parent, fileName);
	}

	@Override
	protected String getImageId() {
		return "icons2/Module.png";
	}
	
	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<ExplorerBase> children = new ArrayList<>();
		
		// download
		File auraFolder = new File(getWorkspaceFile());
		// Downloads only when the local copy is missing or a forced refresh was requested.
		if (!auraFolder.exists() || isForceRefresh()) {
			getHandler().readMetadataFiles(Dtils.listOf(getFileName()), isForceRefresh(), monitor);
		}

		MetadataFilters filters = Preferences.getExplorerMetadataSettings();
		List<String> subFiles = Dtils.listPaths(auraFolder, null);
		for (String subFile : subFiles) {
			// Each child path is the bundle name, a "/" and the relative sub-path, for example
			// "myCmp/myCmp.cmp".
			if(subFile.endsWith("-meta.xml")) {
				if(filters.isShowMetaXmls()) {
					children.add(new ExplorerMetadataMetaXmlFile(this, 
							getFileName()+"/"+subFile));
				}
			} else {
				children.add(new ExplorerMetadataSubFile(this, 
						getFileName()+"/"+subFile));
			}
		}
		
		return children;
	}

}
