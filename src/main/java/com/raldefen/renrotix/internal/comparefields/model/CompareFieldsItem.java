/*
 * Holds a pair of picklist values.
 */
package com.raldefen.renrotix.internal.comparefields.model;

public class CompareFieldsItem {
	public String picklist1;
	public String picklist2;
}
