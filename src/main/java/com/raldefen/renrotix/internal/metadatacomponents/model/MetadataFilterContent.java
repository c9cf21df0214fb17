/*
 * Holds the list of saved metadata filter sets, starting empty, with a setter that returns the
 * holder for chaining.
 */
package com.raldefen.renrotix.internal.metadatacomponents.model;

import java.util.ArrayList;
import java.util.List;

public class MetadataFilterContent {

	private List<MetadataFilters> filters = new ArrayList<>();

	public List<MetadataFilters> getFilters() {
		return filters;
	}

	public MetadataFilterContent setFilters(List<MetadataFilters> filters) {
		this.filters = filters;
		return this;
	}
}
