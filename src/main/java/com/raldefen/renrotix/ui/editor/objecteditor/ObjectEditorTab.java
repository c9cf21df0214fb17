/*
 * Names the tab an object editor should open on; the is helpers each test one constant, and
 * callers compare the parent and child constants directly.
 */
package com.raldefen.renrotix.ui.editor.objecteditor;

public enum ObjectEditorTab {
	fields, 
	view_data, 
	search_data, 
	parent_fields,
	child_fields;

	public boolean isViewData() {
		if (this == ObjectEditorTab.view_data)
			return true;
		return false;
	}

	public boolean isSearchData() {
		if (this == ObjectEditorTab.search_data)
			return true;
		return false;
	}

	public boolean isFields() {
		if (this == ObjectEditorTab.fields)
			return true;
		return false;
	}
}
