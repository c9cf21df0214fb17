/*
 * Pairs one file field, given by name and format, with the object field it maps to; all three
 * start null.
 */
package com.raldefen.renrotix.ui.model;

public class ImportExportProfileMapping {
	private String fileFieldFormat = null;
	private String fileFieldName = null;
	private String objectFieldName = null;

	public String getFileFieldFormat() {
		return fileFieldFormat;
	}

	public void setFileFieldFormat(String fileFieldFormat) {
		this.fileFieldFormat = fileFieldFormat;
	}

	public String getFileFieldName() {
		return fileFieldName;
	}

	public void setFileFieldName(String fileFieldName) {
		this.fileFieldName = fileFieldName;
	}

	public String getObjectFieldName() {
		return objectFieldName;
	}

	public void setObjectFieldName(String objectFieldName) {
		this.objectFieldName = objectFieldName;
	}
	

}
