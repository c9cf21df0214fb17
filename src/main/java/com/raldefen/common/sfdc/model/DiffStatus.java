package com.raldefen.common.sfdc.model;

/**
 * Result of comparing a metadata component between a source and a target.
 */
public enum DiffStatus {
	not_calculated("Not Calculated"), calcuating("Calculating"), same("Same"), modified("Modified"), added("Added"),
	deleted("Deleted");

	private final String uiLabel;

	DiffStatus(String uiLabel) {
		this.uiLabel = uiLabel;
	}

	public String getUILabel() {
		return uiLabel;
	}

	public boolean isAdded() {
		return this == added;
	}

	public boolean isDeleted() {
		return this == deleted;
	}
}
