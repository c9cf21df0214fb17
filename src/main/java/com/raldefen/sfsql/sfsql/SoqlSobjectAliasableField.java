package com.raldefen.sfsql.sfsql;

/**
 * A field path in a SELECT list, with an optional alias.
 */
public class SoqlSobjectAliasableField extends SoqlSobjectField {
	private String alias;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String toString() {
		return alias == null ? getName() : getName() + " " + alias;
	}
}
