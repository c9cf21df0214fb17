/*
 * Represents one row of the preview tree: a display name, a value and child rows, plus a flag that
 * marks record rows as distinct from field rows. The UI label is the name. The setters return the
 * node for chaining, addChild appends to the current list, and setChildren can replace that list.
 */
package com.raldefen.renrotix.internal.recordpreview.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.UILabelProvider;

import java.util.ArrayList;
import java.util.List;

public class RecordPreviewNode implements ChildrenProvider<RecordPreviewNode>, UILabelProvider {

	/**
	 * True for record rows; the preview grid chooses the row icon from this flag.
	 */
	private boolean parent;
	private String name;
	private Object value;
	
	private List<RecordPreviewNode> children = new ArrayList<>();
	
	public RecordPreviewNode(String name, Object value) {
		super();
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	public RecordPreviewNode setName(String name) {
		this.name = name;
		return this;
	}
	public Object getValue() {
		return value;
	}
	public RecordPreviewNode setValue(Object value) {
		this.value = value;
		return this;
	}
	@Override
	public List<RecordPreviewNode> getChildren() {
		return children;
	}
	public RecordPreviewNode setChildren(List<RecordPreviewNode> children) {
		this.children = children;
		return this;
	}
	public void addChild(RecordPreviewNode child) {
		this.children.add(child);
	}
	
	@Override
	public String getUILabel() {
		return name;
	}

	public boolean isParent() {
		return parent;
	}

	/**
	 * The record argument is stored as the parent flag.
	 */
	public RecordPreviewNode setParent(boolean record) {
		this.parent = record;
		return this;
	}
	
	

}
