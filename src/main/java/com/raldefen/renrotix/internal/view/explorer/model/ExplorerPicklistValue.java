/*
 * Shows one picklist value of a field as a leaf node in the explorer tree, labeled with the
 * value's label, its raw value and any inactive or default flags.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;

import org.eclipse.jface.viewers.StyledString;

public class ExplorerPicklistValue extends ExplorerBase {
	private ExplorerField field;
	private PicklistValue value;

	public ExplorerPicklistValue(ExplorerField field, PicklistValue value) {
		super(field, value);
		this.field = field;
		this.value = value;
	}

	@Override
	public StyledString getLabelInternal() {
		// Flags stack: an inactive default value gets " inactive default", and an active
		// non-default value gets no suffix.
		String suffix = "";
		if (!value.isActive()) suffix += " inactive";
		if (value.isDefaultValue()) suffix += " default";
		return getLabelStyledString(value.getLabel(), value.getValue(), suffix);
	}

	@Override
	public boolean hasChildren() {
		// A picklist value is the deepest level under a field, so this node always reports itself
		// as a leaf.
		return false;
	}

	@Override
	protected String getImageId() {
		return "icons2/testNotRan.png";
	}

}
