/*
 * Editor input for a field search editor with no backing resource, told apart only by its numbered
 * name.
 */
package com.raldefen.renrotix.ui.editor.searchfields;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class SearchFieldsEditorInput implements IEditorInput {
	private int instanceId = 0;
	/**
	 * Shared by all instances and incremented on each construction, so the first input is named
	 * "Search Fields 1" and the next "Search Fields 2".
	 */
	private static int counter = 1;

	public SearchFieldsEditorInput() {
		instanceId = counter++;
	}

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
		return "Search Fields " + instanceId;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return "Search Schema";
	}

}
