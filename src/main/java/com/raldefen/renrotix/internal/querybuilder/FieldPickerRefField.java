/*
 * A reference node that carries its host and referenced object names plus a list of child nodes.
 * Its visibility under a filter comes from its children rather than from its own label.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

abstract class FieldPickerRefField extends FieldPickerBase {
	private String hostObject;
	private String refObject;
	private List<FieldPickerBase> children;
	
	public FieldPickerRefField(String name, String label, Object parent) {
		super(name, label, parent);
	}

	public FieldPickerRefField(String name, String label) {
		super(name, label);
	}

	public String getHostObject() {
		return hostObject;
	}

	public FieldPickerRefField setHostObject(String hostObject) {
		this.hostObject = hostObject;
		return this;
	}

	public String getRefObject() {
		return refObject;
	}

	public FieldPickerRefField setRefObject(String refObject) {
		this.refObject = refObject;
		return this;
	}

	public List<FieldPickerBase> getChildren() {
		return children;
	}

	public FieldPickerRefField setChildren(List<FieldPickerBase> children) {
		this.children = children;
		return this;
	}
	
	@Override
	public FieldPickerBase setFilterPattern(String filterPattern) {
		// Every child receives the pattern, because `|=` does not short-circuit. For example, with
		// pattern "city" and children "Billing City (BillingCity)" and "Name (Name)", the first
		// child matches, so this node stays visible.
		boolean anyChildrenFiltered = false;
		
		// With no children and a non-blank pattern, `anyChildrenFiltered` stays false and the node
		// is hidden.
		if(children != null) {
			for(FieldPickerBase child : children) {
				child.setFilterPattern(filterPattern);
				anyChildrenFiltered |= child.isFiltered();
			}
		}
		
		if(Dtils.isBlank(filterPattern)) {
			filtered = true;
		}
		else {
			filtered = anyChildrenFiltered;
		}

		return this;
	}
}
