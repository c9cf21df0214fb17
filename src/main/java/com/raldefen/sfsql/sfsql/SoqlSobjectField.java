package com.raldefen.sfsql.sfsql;

/**
 * A field path such as Name or Account.Owner.Name.
 */
public class SoqlSobjectField extends SoqlSelectField {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
