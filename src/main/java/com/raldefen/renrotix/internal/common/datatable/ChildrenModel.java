/*
 * Holds two separately settable lists, allChildren and children, both starting empty; add appends
 * only to allChildren, and setters return this for chaining.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.ArrayList;
import java.util.List;

public class ChildrenModel<T extends ChildrenProvider<T>> {

	private List<T> allChildren = new ArrayList<>();
	private List<T> children = new ArrayList<>();
	
	public List<T> getAllChildren() {
		return allChildren;
	}
	
	public ChildrenModel<T> setAllChildren(List<T> allChildren) {
		this.allChildren = allChildren;
		return this;
	}
	
	public List<T> getChildren() {
		return children;
	}
	
	public ChildrenModel<T> setChildren(List<T> children) {
		this.children = children;
		return this;
	}

	/**
	 * Appends to whatever list allChildren refers to, so a list passed to setAllChildren must
	 * support add.
	 */
	public ChildrenModel<T> add(T child) {
		this.allChildren.add(child);
		return this;
	}
	
}
