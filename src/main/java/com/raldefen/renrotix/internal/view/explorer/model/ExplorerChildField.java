/*
 * Tree node for one child relationship of an object, placed under an ExplorerChildFields group
 * whose parent is an ExplorerObject. Loading builds a new ExplorerObject for the related child
 * object, loads it, and adopts its children, so relationships can be expanded level after level.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ImageProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerChildField extends ExplorerBase {
	private ChildField childField;
	private ExplorerObject explorerSobject;

	/**
	 * The cast requires the group's parent to be an ExplorerObject. explorerSobject starts as the
	 * owning object and is replaced in loadDetails, so toString names the owner before loading and
	 * the related object afterwards.
	 */
	public ExplorerChildField(ExplorerChildFields parent, ChildField source) {
		super(parent, source);
		this.childField = source;
		this.explorerSobject = (ExplorerObject)parent.getParent();
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString();
		styledLabel.append(Dtils.emptyIfNull(childField.getRelationshipName()));
		styledLabel.append(" (" + childField.getChildSObject() + ")", StyledString.QUALIFIER_STYLER);
		return styledLabel;
	}

	@Override
	protected String getImageId() {
		return ImageProvider.getImageId(childField);
	}
	
	/**
	 * A blank relationship name is replaced by "Z"; for example, no name with child "Contact"
	 * gives "Z Contact".
	 */
	public String getSortKey() {
		return Dtils.firstNotBlank(childField.getRelationshipName(), "Z") + " " + childField.getChildSObject(); 
	}

	/**
	 * Always expandable, even when the child object is blank and loading yields an empty list.
	 */
	@Override
	public boolean hasChildren() {
		return true;
	}

	/**
	 * A blank child object name returns an empty list without querying the connection.
	 */
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		if(Dtils.isBlank(childField.getChildSObject())) {
			return new ArrayList<>();
		}

		SobjectSummary sobject = conn.getSobjectSummary(childField.getChildSObject());
		// The paid-license flag is passed as both boolean arguments; setSubLevel marks this object
		// as nested under a relationship.
		explorerSobject = new ExplorerObject(this, sobject, LicenseLimits.instance.isPaid(), LicenseLimits.instance.isPaid());
		explorerSobject.setSubLevel(true);
		explorerSobject.fetchDetails(monitor);
		return explorerSobject.getChildren();
	}
	
	public String toString() {
		return "ExplorerChildField [" + conn.getName() + "/" + explorerSobject.getSobject().getName() + "/" + childField.getRelationshipName() + "]";
	}

	public ChildField getChildField() {
		return childField;
	}

}
