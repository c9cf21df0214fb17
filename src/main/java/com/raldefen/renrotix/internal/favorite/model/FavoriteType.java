/*
 * Kinds of favorite; sobject is the only one, and isSobject tests for it.
 */
package com.raldefen.renrotix.internal.favorite.model;

public enum FavoriteType {
	sobject;

	public boolean isSobject() {
		if (this == sobject) {
			return true;
		}
		return false;
	}

}
