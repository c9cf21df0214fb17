/*
 * SobjectField that carries an extra parentRef string, set through a chainable setter.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

public class ParentedSobjectField extends SobjectField{
	private String parentRef;

	public String getParentRef() {
		return parentRef;
	}

	public ParentedSobjectField setParentRef(String parent) {
		this.parentRef = parent;return this;
	}
	
	
}
