package com.raldefen.renrotix.internal.common.datatable.filter.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named table filter: all its items must match. A filter with children acts as a group whose
 * children are offered as separate filters. Filters are equal when their names are equal.
 */
public class DatatableFilter {

	private String name;
	private List<DatatableFilterItem> items = new ArrayList<>();
	private List<DatatableFilter> children = new ArrayList<>();

	public String getName() {
		return name;
	}

	public DatatableFilter setName(String name) {
		this.name = name;
		return this;
	}

	public List<DatatableFilterItem> getItems() {
		return items;
	}

	/**
	 * A null list is stored as empty, so the filterer can always iterate the items.
	 */
	public DatatableFilter setItems(List<DatatableFilterItem> items) {
		this.items = items == null ? new ArrayList<>() : items;
		return this;
	}

	public List<DatatableFilter> getChildren() {
		return children;
	}

	public DatatableFilter add(DatatableFilter child) {
		children.add(child);
		return this;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatatableFilter && Objects.equals(name, ((DatatableFilter) obj).name);
	}
}
