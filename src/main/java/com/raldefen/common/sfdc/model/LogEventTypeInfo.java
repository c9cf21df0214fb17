/*
 * Reference data on one debug log event type, set once in the constructor and read through getters
 * only.
 */
package com.raldefen.common.sfdc.model;

/**
 * Reference information on a debug log event type.
 */
public class LogEventTypeInfo {
	private String type;
	private String category;
	private String levelLogged;
	private String status;
	private String description;

	public String getTooltipString() {
		// Two-line tooltip in the form "type (category, levelLogged)" followed by the description;
		// a null part prints as "null".
		return type + " (" + category + ", " + levelLogged + ")\n" + description;
	}

	public String getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public String getLevelLogged() {
		return levelLogged;
	}

	public String getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}

	public LogEventTypeInfo(String type, String category, String levelLogged, String status, String description) {
		this.type = type;
		this.category = category;
		this.levelLogged = levelLogged;
		this.status = status;
		this.description = description;
	}
}
