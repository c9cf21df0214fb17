/*
 * Describes an sObject for the security views, giving a display label built from its label and API
 * name.
 */
package com.raldefen.renrotix.internal.compareprosets.objects.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.ObjectType;

public class SecuritySobject implements UILabelProvider{
	private String name;
	private String label;
	private transient String uiLabel;
	private ObjectType objectType;
	public String getName() {
		return name;
	}
	public SecuritySobject setName(String sobjName) {
		this.name = sobjName;
		return this;
	}
	public String getLabel() {
		return label;
	}
	public SecuritySobject setLabel(String sobjLabel) {
		this.label = sobjLabel;
		return this;
	}
	@Override
	public String getUILabel() {
		// Computed once and cached, so later setName or setLabel calls do not change it. For
		// example, label "Account" and name "Account" give "Account (Account)", and a blank label
		// gives just the name.
		if (uiLabel == null) {
			uiLabel = Dtils.isBlank(label) ? name : new StringBuilder().append(label).append(" (").append(name).append(")").toString();
		}
		return uiLabel;
	}
	public ObjectType getObjectType() {
		return objectType;
	}
	public SecuritySobject setObjectType(ObjectType type) {
		this.objectType = type;
		return this;
	}
	
	
}
