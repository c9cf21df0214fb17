/*
 * Root "Metadata" node of a connection. Loading asks the metadata handler to describe the org's
 * metadata. It keeps the parent types allowed by the explorer's metadata filter preference and
 * creates one ExplorerMetadataType node for each. The node list is returned at once, and a
 * background job then loads every type's components in parallel. If the metadata API rejects the
 * connection, the list is empty and the label reads "Metadata [no api access]".
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.model.DescribeMetadataResult;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerMetadata extends ExplorerMetadataContainer {

	// set when the metadata API rejects this connection
	private boolean noApiAccess;

	public ExplorerMetadata(ExplorerConnection conn) {
		super(conn, null);
	}
	
	/**
	 * Cancels loading of any tasks already submitted, through stopLoading.
	 */
	public void clearCache() {
		// stop loading any submitted tasks
		stopLoading();
	}
	
	public String getName() {
		return "Metadata";
	}

	@Override
	public StyledString getLabelInternal() {
		if(noApiAccess) {
			StyledString string = new StyledString("Metadata");
			string.append(" [no api access]", StyledString.QUALIFIER_STYLER);
			return string;
		}
		return super.getLabelInternal();
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		
		// The force flag is read once here and passed into the background job, so every type node
		// is refreshed with the same value.
		boolean force = isForceRefresh();
		List<ExplorerBase> children = new ArrayList<>();
		Map<String, ExplorerBase> childrenMap = new StringMap();
		// Reset on each load so that a later successful describe removes the "no api access"
		// label.
		noApiAccess = false;
		
		try {
			monitor.subTask("Initializing Metadata Types...");

			MetadataFilters filters = Preferences.getExplorerMetadataSettings();
			
			DescribeMetadataResult describeMetadata = conn.getMetadataHandler().describeMetadata();
			List<MetadataType> includedTypes = describeMetadata.getTypes().stream()
					.filter(type -> isIncludeType(type, filters))
					.collect(Collectors.toList());

			for (MetadataType type : includedTypes) {
				// Children go through addChild together with childrenMap, which is keyed by name.
				addChild(children, childrenMap, new ExplorerMetadataType(ExplorerMetadata.this, type));
			}
			
			// initialize metadata components list in background
			conn.runInJob("Initializing Metadata List...", monitor2 -> initMetadataList(force, children, monitor2));
			
			return children;
			
		} catch (MetadataApiAuthException e) {
			noApiAccess = true;
		}
		
		return children;
	}

	/**
	 * Copies the type list with Dtils.listOf, then submits one task per type to a ParallelExecutor
	 * sized by conn.getThreads. Each type gets the force flag before its fetchDetails runs. await
	 * blocks until the submitted tasks finish.
	 */
	private void initMetadataList(boolean force, List<ExplorerBase> types, IProgressMonitor monitor) {
		
		ParallelExecutor executor = new ParallelExecutor("Initializing Metadata List", conn.getThreads());
		List<ExplorerBase> children = Dtils.listOf(types);
		
		for (ExplorerBase child : children) {
			child.setForceRefresh(force);
			executor.submit(() -> {
				// skip tasks that start after cancellation
				if(monitor.isCanceled()) {
					return;
				}
				child.fetchDetails(monitor);
			});
		}

		executor.await();
	}

	/**
	 * Only parent types pass. An empty filter list admits every parent type, a non-empty list
	 * admits only the parent types it contains, and a non-parent type never passes.
	 */
	private boolean isIncludeType(MetadataType type, MetadataFilters filters) {
		 if(type.isParent()
 				&& (filters.getMetadataTypes().isEmpty()
 					|| filters.getMetadataTypes().contains(type))) {
			 return true;
		 } else {
			 return false;
		 }
	}

	@Override
	public String toString() {
		return "ExplorerMetadata [" + conn.getName() + "]";
	}

}
