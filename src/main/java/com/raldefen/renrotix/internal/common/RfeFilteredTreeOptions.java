/*
 * Mutable settings for RfeFilteredTree, with setters that return this for chaining.
 */
package com.raldefen.renrotix.internal.common;

import java.util.function.Function;

public class RfeFilteredTreeOptions {
	/**
	 * Non-blank by default; RfeFilteredTree falls back to its own wording only when this is blank
	 * or null.
	 */
	private String filterPlaceholder = "type here to filter fields";
	/**
	 * Called with an element's data during filtered expansion; false keeps that element collapsed,
	 * and null means every match expands.
	 */
	private Function<Object, Boolean> searchExpandCalculator;
	private boolean checkboxTree = false;

	public RfeFilteredTreeOptions() {

	}

	public String getFilterPlaceholder() {
		return filterPlaceholder;
	}

	public RfeFilteredTreeOptions setFilterPlaceholder(String filterPlaceholder) {
		this.filterPlaceholder = filterPlaceholder;
		return this;
	}

	public Function<Object, Boolean> getSearchExpandCalculator() {
		return searchExpandCalculator;
	}

	public RfeFilteredTreeOptions setSearchExpandCalculator(Function<Object, Boolean> searchExpandCalculator) {
		this.searchExpandCalculator = searchExpandCalculator;
		return this;
	}

	public boolean isCheckboxTree() {
		return checkboxTree;
	}

	public RfeFilteredTreeOptions setCheckboxTree(boolean checkboxTree) {
		this.checkboxTree = checkboxTree;
		return this;
	}

}
