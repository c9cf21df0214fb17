/*
 * Explorer node for one metadata type, keyed by the type's folder path. For foldered types,
 * loadDetails lists the type's folder type and makes one ExplorerMetadataFolder per folder. It
 * then loads all of those folders in parallel before returning them. Other types list their
 * components directly through loadMetadataList. Aura types also fetch each child's details when
 * the handler reports this node's folder file exists.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ExplorerMetadataType extends ExplorerMetadataContainer {

	private MetadataType type;
	
	public ExplorerMetadataType( ExplorerBase orgsOrSobject, MetadataType type) {
		super(orgsOrSobject, type.getFolder());
		this.type = type;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		if(type.isFolderedType()) {
			return loadFolders(monitor);
		}else {
			List<ExplorerBase> children = loadMetadataList(Dtils.listOf(new MetadataListReq(type, null)), monitor);
			
			if(type.isAura()) {
				for (ExplorerBase child : children) {
					// The check uses this type's own folder path, so either every child is fetched
					// or none is.
					if(getHandler().isMetadataFileExists(getFileName())) {
						child.fetchDetails(monitor);
					}
				}
				return children;
			}else {
				return children;
			}
		}
	}

	private List<ExplorerBase> loadFolders(IProgressMonitor monitor) {
		List<ExplorerBase> children = new ArrayList<ExplorerBase>();
		Map<String, ExplorerBase> childrenMap = new StringMap();
		// Lists the folder type rather than the type itself. Each result's "<folder>/" prefix is
		// stripped to get the folder name, so "reports/Sales" becomes "Sales".
		MetadataListResult result = getHandler().getMetadataList(Dtils.listOf(new MetadataListReq(type.getFolderType(), null)), isForceRefresh(), false);

		MetadataFilters filters = Preferences.getExplorerMetadataSettings();
		String orgLocalNamespace = conn.getOrgNamespace();
		for (MetadataResource res : result.getComponents()) {
			if (filters.isMatchesFilters(orgLocalNamespace, res)) {
				addChild(children, childrenMap, new ExplorerMetadataFolder(this, type,  StringUtils.removeStart(res.getFileName(), type.getFolder()+"/")));
			}
		}
		
		if(type.isFolderedType()) {
			// Each folder's fetchDetails runs on an executor sized by conn.getThreads(). The
			// method waits on the executor before it returns the list.
			ParallelExecutor executor = new ParallelExecutor("Initializing Metadata Folders and List", conn.getThreads());
			for (ExplorerBase child : children) {
				executor.submit(()-> {
					child.fetchDetails(monitor);
				});
			}
			executor.await();
			
			return children;
		}else {
			return children;
		}
	}

	public MetadataType getType() {
		return type;
	}

	/**
	 * A request for the whole type, built with the single-argument MetadataListReq.
	 */
	@Override
	public List<MetadataListReq> getMetadataListReqs() {
		return Dtils.listOf(new MetadataListReq(type));
	}
	
}
