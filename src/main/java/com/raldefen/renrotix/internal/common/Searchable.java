/*
 * Supplies the text a search filter matches an item against.
 */
package com.raldefen.renrotix.internal.common;

public interface Searchable {

    public String getSearchKey();
}
