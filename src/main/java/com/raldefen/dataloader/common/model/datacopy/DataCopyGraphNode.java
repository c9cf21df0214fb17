/*
 * Graph vertex for one object name; with no equals override, vertices compare by identity.
 */
package com.raldefen.dataloader.common.model.datacopy;

public class DataCopyGraphNode {

	private String sobject;

	public DataCopyGraphNode(String sobject) {
		this.sobject = sobject;
	}

	public String getSobject() {
		return sobject;
	}

	public DataCopyGraphNode setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}
}
