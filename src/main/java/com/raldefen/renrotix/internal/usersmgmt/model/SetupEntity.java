/*
 * Chainable holder for one setup entity of a SetupEntityType. Its display name and full name both
 * join a non-blank namespace to the name with a double underscore.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

public class SetupEntity implements UILabelProvider {
	private SetupEntityType type;
	private String id;
	private String namespace;
	private String name;
	private String label;
	
	public SetupEntityType getType() {
		return type;
	}
	public SetupEntity setType(SetupEntityType type) {
		this.type = type;
		return this;
	}

	public String getId() {
		return id;
	}
	public SetupEntity setId(String id) {
		this.id = id;
		return this;
	}
	public String getName() {
		return name;
	}
	public SetupEntity setName(String name) {
		this.name = name;
		return this;
	}
	public String getLabel() {
		return label;
	}
	public SetupEntity setLabel(String label) {
		this.label = label;
		return this;
	}
	public String getNamespace() {
		return namespace;
	}
	public SetupEntity setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}
	
	
	@Override
	public String getUILabel() {
		// For example, namespace "ns", name "Foo" and label "Foo Page" give "Foo Page (ns__Foo)".
		// A blank label, or a label equal to the name ignoring case, gives just "ns__Foo".
		String prefix = Dtils.isBlank(namespace) ? "" : namespace + "__";
		
		if (Dtils.isBlank(label) || label.equalsIgnoreCase(this.name)) {
			return prefix + this.name;
		}
		else {
			return getLabel() + " (" + prefix + getName() + ")";
		}
	}
	
	/**
	 * Uses the same prefix rule as getUILabel but never adds the label, so the example above gives
	 * "ns__Foo".
	 */
	public String getFullName() {
		return Dtils.isBlank(namespace) ? this.name : this.namespace + "__" + this.name;
	}
	@Override
	public String toString() {
		return "SetupEntity [type=" + type + " fullName=" + getFullName() + "]";
	}
}
