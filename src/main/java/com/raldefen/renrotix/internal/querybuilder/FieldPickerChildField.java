/*
 * A reference node for child relationships, whose `getOrder` returns 2, the highest of the three
 * node kinds.
 */
package com.raldefen.renrotix.internal.querybuilder;

class FieldPickerChildField extends FieldPickerRefField {

	public FieldPickerChildField(String name, String label, Object parent) {
		super(name, label, parent);
	}

	public FieldPickerChildField(String name, String label) {
		super(name, label);
	}

	@Override
	public int getOrder() {
		return 2;
	}
}
