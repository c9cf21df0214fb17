/*
 * Graph edge naming a child object and the parent it references; the graph stores it from the
 * child vertex to the parent vertex, and toString prints child->parent.
 */
package com.raldefen.dataloader.common.model.datacopy;

public class DataCopyGraphEdge {

	String childSobject;
	String parentSobject;

	public DataCopyGraphEdge(String childSobject, String parentSobject) {
		this.childSobject = childSobject;
		this.parentSobject = parentSobject;
	}

	@Override
	public String toString() {
		return childSobject + "->" + parentSobject;
	}

	public String getChildSobject() {
		return childSobject;
	}

	public DataCopyGraphEdge setChildSobject(String childSobject) {
		this.childSobject = childSobject;
		return this;
	}

	public String getParentSobject() {
		return parentSobject;
	}

	public DataCopyGraphEdge setParentSobject(String parentSobject) {
		this.parentSobject = parentSobject;
		return this;
	}

}
