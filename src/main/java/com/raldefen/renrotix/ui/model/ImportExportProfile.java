/*
 * A named import/export profile: a target object name plus the list of mappings from file fields
 * to object fields.
 */
package com.raldefen.renrotix.ui.model;

import java.util.ArrayList;
import java.util.List;

public class ImportExportProfile {
	private String profileName = null;
	private String objectName = null;
	private List<ImportExportProfileMapping> mappings = new ArrayList<ImportExportProfileMapping>();

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * Returns the stored list itself, so edits through it change the profile; setMappings keeps
	 * the given reference as is.
	 */
	public List<ImportExportProfileMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<ImportExportProfileMapping> mappings) {
		this.mappings = mappings;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	

}
