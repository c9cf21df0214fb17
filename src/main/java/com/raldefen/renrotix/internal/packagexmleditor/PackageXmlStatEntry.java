/*
 * Holds one row of the package summary: a metadata type, how many explicit members it lists, and
 * whether it includes the "*" wildcard; setters return this for chaining.
 */
package com.raldefen.renrotix.internal.packagexmleditor;

import com.raldefen.common.sfdc.model.MetadataType;

public class PackageXmlStatEntry {
	private MetadataType type;
	private int count;
	private boolean usesWildcard;

	public MetadataType getType() {
		return type;
	}

	public PackageXmlStatEntry setType(MetadataType type) {
		this.type = type;
		return this;
	}

	public int getCount() {
		return count;
	}

	public PackageXmlStatEntry setCount(int count) {
		this.count = count;
		return this;
	}

	public boolean isUsesWildcard() {
		return usesWildcard;
	}

	public PackageXmlStatEntry setUsesWildcard(boolean usesWildcard) {
		this.usesWildcard = usesWildcard;
		return this;
	}

}
