/*
 * Lists the log categories, each paired with a fixed colour string that getColor returns.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

public enum LogCategory {
	APEX_CODE("#a5d3f6"), 
	APEX_PROFILING("#d8edff"),
	CALLOUT("#92d4d9"), 
	DB("#ffebd4"),
	SYSTEM("#ecebea"),
	VALIDATION("#ffdde1"),
	VISUALFORCE("#ffb75d"),
	WORKFLOW("#fdc087"),
	WAVE("#005fb2"),
	;

	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private String color;

	LogCategory(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}
	
	

}
