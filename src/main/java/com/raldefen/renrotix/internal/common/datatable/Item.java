/*
 * Mutable row holding one string, used by DatatableValues so grid edits can replace the value in
 * place.
 */
package com.raldefen.renrotix.internal.common.datatable;

class Item {
	String value;

	public Item(String value) {
		this.value = value;
	}
}
