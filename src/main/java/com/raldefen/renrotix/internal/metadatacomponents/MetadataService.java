/*
 * Singleton that lazily loads the metadata filter list from a workspace file, keeps it cached, and
 * treats the first filter as the active one.
 */
package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilterContent;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;

public class MetadataService {

	public static MetadataService instance = new MetadataService();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private MetadataFilterContent content;

	public List<MetadataFilters> getFilters() {
		if (content == null) {
			// Loaded once on the first call and reused by later calls.
			content = workspace.readObjectIgnoreErrors(workspace.getMetadataFiltersFile(),
					MetadataFilterContent.class);
		}
		return content.getFilters();
	}

	public void remove(List<MetadataFilters> selections) {
	}

	public void add(MetadataFilters item) {
	}

	public MetadataFilters getFilter() {
		List<MetadataFilters> filters = getFilters();
		// With no filters yet, a default one is added and saved, so callers always get an entry.
		if (filters.isEmpty()) {
			filters.add(new MetadataFilters());
			save();
		}
		return filters.get(0);
	}

	public void save() {
		workspace.saveObject(workspace.getMetadataFiltersFile(), content);
	}

}
