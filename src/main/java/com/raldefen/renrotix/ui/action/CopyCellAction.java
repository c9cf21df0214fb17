/*
 * JFace action labelled Copy Value that puts a string, fixed at construction, on the clipboard
 * when run.
 */
package com.raldefen.renrotix.ui.action;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class CopyCellAction extends Action {

	private final String textToCopy;
	
	public CopyCellAction(String textToCopy) {
		super("Copy Value");
		this.textToCopy = textToCopy;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		// Returning null leaves the action without an icon.
		return null;
	}

	@Override
	public void run() {
		Utils.copyToClipboard(textToCopy);
	}
}
