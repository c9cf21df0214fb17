/*
 * Lazily builds and caches a lower-cased copy of the subclass's search string, computed once per
 * instance.
 */
package com.raldefen.renrotix.internal.common;

public abstract class BaseSearchable implements Searchable {
	private transient String searchKey;
	@Override
	public String getSearchKey() {
		if (searchKey==null) {
			searchKey = getSearchString();
			searchKey = searchKey.toLowerCase();
		}
		return searchKey;
	}
	protected abstract String getSearchString();

}
