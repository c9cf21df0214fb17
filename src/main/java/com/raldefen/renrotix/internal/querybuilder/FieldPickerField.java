/*
 * A plain field node whose `getOrder` returns 0, and the only node kind the widget lets a user
 * select.
 */
package com.raldefen.renrotix.internal.querybuilder;

class FieldPickerField extends FieldPickerBase {

	public FieldPickerField(String name, String label, Object parent) {
		super(name, label, parent);
	}

	public FieldPickerField(String name, String label) {
		super(name, label);
	}
	
	@Override
	public int getOrder() {
		return 0;
	}
}
