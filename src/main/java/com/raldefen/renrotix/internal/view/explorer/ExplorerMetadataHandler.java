/*
 * Loads and refreshes the children of metadata nodes in an Explorer TreeViewer. initMetadataTree
 * does the loading in a background job, using the group's loading flag to prevent overlapping
 * loads, and it marshals every viewer update back onto the UI thread. getMetadataCompChildren
 * exposes a resource's children as the array form that tree content code works with.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataFile;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

public class ExplorerMetadataHandler {

	private TreeViewer viewer;

	public ExplorerMetadataHandler(TreeViewer viewer) {
		this.viewer = viewer;
	}

	public Object[] getMetadataCompChildren(MetadataResource element) {
		return element.getChildren().toArray();
	}

	public void initAura(ExplorerMetadataBase aura) {
		
	}

	public void initMetadataTree(ExplorerMetadata metaGroup) {
		// The flag is set before the job is scheduled, so a second call made while the job is
		// still pending or running returns here instead of starting another load.
		if (metaGroup.isLoading()) return;
		metaGroup.startLoading();
		Utils.runInJob("Initializing Metadata Tree...", monitor -> {
			try {
				// Calling getChildren inside the job keeps whatever work it does off the UI
				// thread; the job only needs its side effects.
				metaGroup.getChildren();
				metaGroup.stopLoading();
				// The viewer is touched only through syncExec because this lambda runs on the
				// job's worker thread.
				Utils.syncExec(() -> Utils.refreshViewer(viewer, metaGroup));
			} catch (Exception e) {
				// On failure the node is updated rather than refreshed, and the loading flag is
				// still cleared so that a later call can try again.
				Utils.syncExec(() -> Utils.updateViewer(viewer, metaGroup));
				metaGroup.stopLoading();
				Utils.handleException("Initializing Metadata Tree failed", e);
			}
		});
	}

	private void compareEachOther(List<ExplorerMetadataFile> files) {
		
	}
	
	private Connection getConnection(final List<Object> sels) {
		return ((ExplorerMetadataBase)sels.get(0)).getConnection();
	}

	private List<String> getComponentTypes(final List<Object> sels) {
		throw new UnsupportedOperationException();
	}
}
