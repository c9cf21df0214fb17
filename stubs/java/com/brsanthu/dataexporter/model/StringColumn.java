// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.model;

/** A named column; width is in characters (used by the text table layout). */
public class StringColumn {
	private final String name;
	private final int width;

	public StringColumn(String name, int width) {
		this.name = name == null ? "" : name;
		this.width = Math.max(1, width);
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}
}
