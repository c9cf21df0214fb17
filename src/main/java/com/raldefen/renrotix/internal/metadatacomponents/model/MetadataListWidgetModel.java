/*
 * Keeps the loaded metadata resources and a search text, and serves a filtered, sorted view that
 * is computed on first request. The view is cached until the resources or the search text change.
 * Search text is lower-cased unless blank, then matched as a wildcard pattern against each
 * resource's search key.
 */
package com.raldefen.renrotix.internal.metadatacomponents.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MetadataListWidgetModel {
	
	private List<MetadataResource> resources =new ArrayList<>();
	private List<MetadataResource> filteredResources;
	private String searchText;

	public List<MetadataResource> getResources() {
		return resources;
	}

	public MetadataListWidgetModel setResources(List<MetadataResource> resources) {
		this.resources = resources;
		this.filteredResources = null;
		return this;
	}

	public String getSearchText() {
		return searchText;
	}

	public MetadataListWidgetModel setSearchText(String searchText) {
		this.searchText = Dtils.isBlank(searchText) ? searchText : searchText.toLowerCase();
		this.filteredResources = null;
		return this;
	}

	/**
	 * Clears the list that was passed to setResources, so the caller's list is emptied as well.
	 */
	public void clearResources() {
		resources.clear();
		this.filteredResources = null;
	}

	public List<MetadataResource> getResourcesTree() {
		return null;
	}

	public List<MetadataResource> getFilteredResources() {
		if(filteredResources == null) {
			if(Dtils.isBlank(searchText)) {
				// With no search, the view is the resources list itself, so the sort below also
				// reorders the stored list.
				filteredResources = resources;
			} else {
				WildCardCompare comp = new WildCardCompare(searchText);
				filteredResources = resources.stream()
					.filter(res -> comp.matches(res.getSearchKey()))
						.collect(Collectors.toList());
			}
			filteredResources.sort(TypeUtils.compare(v -> v.getSortKey()));
		}
		return filteredResources;
	}
}
