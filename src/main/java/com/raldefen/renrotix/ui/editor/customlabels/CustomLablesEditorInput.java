/*
 * Wraps a ComponentGroup as an editor input that cannot be persisted, reports that it does not
 * exist, and has no image. Its name and tooltip are a title chosen by the group's type. equals and
 * hashCode depend only on the group, so two inputs built on equal groups count as the same editor
 * input.
 */
package com.raldefen.renrotix.ui.editor.customlabels;

import com.raldefen.renrotix.ui.model.ComponentGroup;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CustomLablesEditorInput implements IEditorInput {
	private ComponentGroup group = null;

	public CustomLablesEditorInput(ComponentGroup group) {
		this.group = group;
	}

	public ComponentGroup getGroup() {
		return group;
	}
	
	/**
	 * Replacing the group changes the results of equals and hashCode.
	 */
	public void setGroup(ComponentGroup group) {
		this.group = group;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return getGroupTitle(group);
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getGroupTitle(group);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result is 31 plus the group's hash, or 31 when the group is null, which matches the
		// null handling in equals.
		result = prime * result + ((group == null) ? 0 : group.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes, not using instanceof, means a subclass instance is never equal to
		// this class.
		if (getClass() != obj.getClass())
			return false;
		CustomLablesEditorInput other = (CustomLablesEditorInput) obj;
		if (group == null) {
			if (other.group != null)
				return false;
		} else if (!group.equals(other.group))
			return false;
		return true;
	}

	private String getGroupTitle(ComponentGroup group) {
		// OBJECTS and CUSTOM_LABELS get fixed titles, and every other type gets "Unknown".
		switch (group.getType()) {
		case OBJECTS: return "Objects";
		case CUSTOM_LABELS: return "Custom Lables";
		default: return "Unknown";
		}
	}
}
