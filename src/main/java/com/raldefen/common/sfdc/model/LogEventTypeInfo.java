package com.raldefen.common.sfdc.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Reference information on a debug log event type.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LogEventTypeInfo {
	private String type;
	private String category;
	private String levelLogged;
	private String status;
	private String description;

	public String getTooltipString() {
		return type + " (" + category + ", " + levelLogged + ")\n" + description;
	}
}
