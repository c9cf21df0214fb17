/*
 * Pairs a label with a name; each setter returns the instance so that calls can be chained, as in
 * new UsersSecurityEntity().setLabel(a).setName(b).
 */
package com.raldefen.renrotix.internal.compareusersold;

public class UsersSecurityEntity {
	private String label;
	private String name;

	public String getLabel() {
		return label;
	}

	public UsersSecurityEntity setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getName() {
		return name;
	}

	public UsersSecurityEntity setName(String name) {
		this.name = name;
		return this;
	}
}
