/*
 * A tree node holding a label; it reports no parent and no children.
 */
package com.raldefen.renrotix.internal.editor.setup.model;

import com.raldefen.renrotix.internal.common.TreeNode;

import java.util.List;

public class Link implements TreeNode<Link>{

	private String label;

	@Override
	public Link getParent() {
		return null;
	}

	@Override
	public List<Link> getChildren() {
		return null;
	}

}
