/*
 * Enumerates the kinds of access records, each with a singular and a plural label. The singular
 * label serves as both getLabel and getUILabel, and each is-method tests identity against exactly
 * one constant.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum ProsetType implements UILabelProvider {
	/**
	 * The singular label appears inside a proset's display string, for example Profile in
	 * (Profile*).
	 */
	profile("Profile", "Profiles"), permset("Permset", "Permsets"),
	permset_group("Permset Group", "Permset Groups"), permset_license("Permset License", "Permset Licenses");

	private String label;
	private String labelPlural;

	private ProsetType(String label, String labelPlural) {
		this.label = label;
		this.labelPlural = labelPlural;
	}

	public boolean isPermset() {
		if (this == permset) {
			return true;
		}

		return false;
	}

	public boolean isPermsetGroup() {
		if (this == permset_group) {
			return true;
		}

		return false;
	}

	public boolean isProfile() {
		if (this == profile) {
			return true;
		}

		return false;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public String getLabelPlural() {
		return labelPlural;
	}

}
