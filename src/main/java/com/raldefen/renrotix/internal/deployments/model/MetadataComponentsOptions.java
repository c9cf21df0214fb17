/*
 * Holds the JSON-serializable settings for which metadata components to include: org-local is on
 * by default, packaged is off, and the package list starts empty. Setters return this for
 * chaining, and setIncludePackages keeps the caller's list reference, so later changes to that
 * list show through.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public class MetadataComponentsOptions implements JsonSerializable {
	
	private boolean includeOrgLocal = true;
	private boolean includePackaged;
	private List<String> includePackages = new ArrayList<>();
	public boolean isIncludeOrgLocal() {
		return includeOrgLocal;
	}
	public MetadataComponentsOptions setIncludeOrgLocal(boolean includeOrgLocal) {
		this.includeOrgLocal = includeOrgLocal;
		return this;
	}
	public boolean isIncludePackaged() {
		return includePackaged;
	}
	public MetadataComponentsOptions setIncludePackaged(boolean includePackaged) {
		this.includePackaged = includePackaged;
		return this;
	}
	public List<String> getIncludePackages() {
		return includePackages;
	}
	public MetadataComponentsOptions setIncludePackages(List<String> includePackages) {
		this.includePackages = includePackages;
		return this;
	}
	
}
