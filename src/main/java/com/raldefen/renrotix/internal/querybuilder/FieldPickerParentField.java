/*
 * A reference node for parent relationships, whose `getOrder` returns 1, between plain fields and
 * child references.
 */
package com.raldefen.renrotix.internal.querybuilder;

class FieldPickerParentField extends FieldPickerRefField {

	public FieldPickerParentField(String name, String label, Object parent) {
		super(name, label, parent);
	}

	public FieldPickerParentField(String name, String label) {
		super(name, label);
	}
	
	@Override
	public int getOrder() {
		return 1;
	}
}
