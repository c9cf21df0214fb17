/*
 * Holds one rename-column step as the current column name and the name to give it, with chainable
 * setters.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

public class RenameField extends CsvAction {

	private String oldColumn;
	private String newColumn;

	public String getOldColumn() {
		return oldColumn;
	}

	public RenameField setOldColumn(String oldColumn) {
		this.oldColumn = oldColumn;
		return this;
	}

	public String getNewColumn() {
		return newColumn;
	}

	public RenameField setNewColumn(String newColumn) {
		this.newColumn = newColumn;
		return this;
	}
}
