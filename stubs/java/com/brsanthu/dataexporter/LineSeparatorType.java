// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter;

/** Line ending written after each output line. */
public enum LineSeparatorType {
	NATIVE("Native", System.lineSeparator()),
	WINDOWS("Windows (CRLF)", "\r\n"),
	UNIX("Unix (LF)", "\n");

	private final String label;
	final String separator;

	LineSeparatorType(String label, String separator) {
		this.label = label;
		this.separator = separator;
	}

	public String getLabel() {
		return label;
	}
}
