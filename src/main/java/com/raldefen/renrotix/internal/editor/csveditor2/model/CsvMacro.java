/*
 * Groups a named, ordered list of CSV steps with a creation time; the list's element type,
 * CsvAction, is what every step class extends.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class CsvMacro {
	private String name;
	/**
	 * Starts empty; setActions replaces it with the caller's list rather than copying.
	 */
	private List<CsvAction> actions = new ArrayList<>();
	private ZonedDateTime createdAt;


	public String getName() {
		return name;
	}
	public CsvMacro setName(String name) {
		this.name = name;
		return this;
	}

	public List<CsvAction> getActions() {
		return actions;
	}

	public CsvMacro setActions(List<CsvAction> actions) {
		this.actions = actions;
		return this;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public CsvMacro setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

}
