/*
 * Represents one parent relationship under an object's "Parents" node. Its label shows the
 * relationship name and the target object. When expanded, it loads the target object as a nested
 * ExplorerObject, extends the dotted parent prefix with this relationship name, and returns that
 * object's children as its own. Because of this, the tree can drill through parents repeatedly.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.utils.ImageProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerParentField extends ExplorerBase {
	private ParentField parentField;
	private ExplorerObject explorerSobject;
	private String parentPrefix; 

	public ExplorerParentField(ExplorerParentFields parent, ParentField source) {
		super(parent, source);
		this.parentField = source;
		// Before loadDetails runs, this holds the object that owns the Parents node. loadDetails
		// replaces it with the target object, so toString names a different object after
		// expansion.
		this.explorerSobject = (ExplorerObject) parent.getParent();
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString();
		styledLabel.append(Dtils.emptyIfNull(parentField.getRelationshipName()));
		// A relationship type other than "Lookup" (case ignored) adds "^". For example, "Account"
		// with type Lookup to Account gives "Account (Account)", and any other type gives "Account
		// (Account^)".
		styledLabel.append(" (" + parentField.getObjectName() + ("Lookup".equalsIgnoreCase(parentField.getRelationshipType())?"":"^") + ")", StyledString.QUALIFIER_STYLER);
		return styledLabel;
	}

	@Override
	protected String getImageId() {
		return ImageProvider.getImageId(parentField);
	}

	@Override
	public boolean hasChildren() {
		// Always reports children so the node can be expanded before loading. A blank target
		// object name then yields an empty list.
		return true;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		if (Dtils.isBlank(parentField.getObjectName())) return new ArrayList<>();

		SobjectSummary sobject = conn.getSobjectSummary(parentField.getObjectName());
		explorerSobject = new ExplorerObject(this, sobject, LicenseLimits.instance.isPaid(), LicenseLimits.instance.isPaid());

		// Without a relationship name, the nested object is neither marked sub-level nor given a
		// prefix. For example, prefix "Owner" with relationship "Manager" gives "Owner.Manager",
		// and an empty prefix gives just "Manager".
		if (Dtils.isNotBlank(parentField.getRelationshipName()))
			explorerSobject
				.setSubLevel(true)
				.setParentPrefix(Dtils.isBlank(parentPrefix) ? parentField.getRelationshipName() :  parentPrefix + "." + parentField.getRelationshipName());

		explorerSobject.fetchDetails(monitor);
		return explorerSobject.getChildren();
	}
	
	public String getParentPrefix() {
		return parentPrefix;
	}

	public ExplorerParentField setParentPrefix(String parentPrefix) {
		this.parentPrefix = parentPrefix;
		return this;
	}

	@Override
	public String toString() {
		return "ExplorerParentField ["+conn.getName()+"/"+explorerSobject.getSobject().getName()+"/"+parentField.getRelationshipName()+"]";
	}
	
	public ParentField getParentField() {
		return parentField;
	}

	@Override
	protected boolean isSortChildrenAfterLoading() {
		return false;
	}

}
