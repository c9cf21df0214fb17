/*
 * Holds one license string as a JSON-serializable model, with a setter that returns the object so
 * calls can be chained.
 */
package com.raldefen.renrotix.internal.workspace.model;

import com.raldefen.common.core.json.JsonSerializable;

public class LicenseFile implements JsonSerializable {
	private String license;

	public String getLicense() {
		return this.license;
	}

	public LicenseFile setLicense(String license) {
		this.license = license;
		return this;
	}
}
