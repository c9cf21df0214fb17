/*
 * Enumerates component categories, each pairing a display label with a type code. valueOfSfdcType
 * does a linear, case-sensitive reverse lookup from code to constant and returns null when no code
 * matches, including for null input.
 */
package com.raldefen.renrotix.internal.model;

public enum ComponentType {

	FAVORITES("Favorites", "favorites"),
	OBJECTS("Objects", "CustomObject2"),
	CUSTOM_LABELS("Custom Labels", "CustomLabels"),
	PROFILES("Profiles", "Profile2"),
	STATIC_RESOURCES("Static Resources", "StaticResource"),
	Metadata("Metadata", "Metadata");

	private String label = null;
	private String sfdcType = null;

	ComponentType(String label, String type) {
		this.label = label;
		this.sfdcType = type;
	}

	public String getLabel() {
		return label;
	}

	public String getSfdcType() {
		return sfdcType;
	}

	public static ComponentType valueOfSfdcType(String sfdcType) {
		for (ComponentType t : values()) {
			if (t.getSfdcType().equals(sfdcType)) {
				return t;
			}
		}
		return null;
	}

}
