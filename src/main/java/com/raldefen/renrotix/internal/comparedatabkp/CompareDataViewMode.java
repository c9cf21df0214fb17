/*
 * Row filters; all shows every row that matches the search text.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

public enum CompareDataViewMode {

	all, changed, modified, added, difference, deleted, same, error
	
}
