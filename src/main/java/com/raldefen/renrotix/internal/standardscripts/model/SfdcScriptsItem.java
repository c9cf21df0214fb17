/*
 * Holds one script entry of the catalog: a title, a description, a type string and the script
 * text. The setters return the item for chaining.
 */
package com.raldefen.renrotix.internal.standardscripts.model;

public class SfdcScriptsItem {
	/**
	 * Filled in by the widget from the enclosing category's name when the table rows are built.
	 */
	private String category;
	
	private String title;
	private String description;
	private String type;
	private String script;
	
	public String getTitle() {
		return title;
	}
	public SfdcScriptsItem setTitle(String title) {
		this.title = title;
		return this;
	}
	public String getDescription() {
		return description;
	}
	public SfdcScriptsItem setDescription(String description) {
		this.description = description;
		return this;
	}
	public String getType() {
		return type;
	}
	public SfdcScriptsItem setType(String type) {
		this.type = type;
		return this;
	}
	public String getScript() {
		return script;
	}
	public SfdcScriptsItem setScript(String script) {
		this.script = script;
		return this;
	}
	public String getCategory() {
		return category;
	}
	public SfdcScriptsItem setCategory(String category) {
		this.category = category;
		return this;
	}

}
