/*
 * Languages a code viewer can highlight, each paired with a TextMate scope name and a MIME type.
 * CodeViewer parses the scope name to look up a grammar in the TextMate registry.
 */
package com.raldefen.renrotix.internal.common.widgets;

public enum CodeLanguage {
	sfsql("source.sfsql", "application/sql"),  
	apex("source.apex", "application/java"),
	sql("source.sql", "application/sql"),
	sfformula("source.sfformula", "application/java"),
	http("source.http", "text/plain"),
	json("source.json", "application/json"), 
	java("source.java", "application/java"),
	xml("text.xml", "application/xml"),
	text("source.text", "text/plain");
	
	/**
	 * Scope name used as the key for the grammar lookup.
	 */
	private String scopeName;
	private String mimeType;
	
	private CodeLanguage(String scopeName, String mimeType) {
		this.scopeName = scopeName;
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getScopeName() {
		return scopeName;
	}
}
