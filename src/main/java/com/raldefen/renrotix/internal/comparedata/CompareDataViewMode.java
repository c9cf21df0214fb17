/*
 * Constants naming the view choices for comparison results; they carry no behaviour.
 */
package com.raldefen.renrotix.internal.comparedata;

public enum CompareDataViewMode {
	all, changed, modified, added, difference, deleted, same, error
}
