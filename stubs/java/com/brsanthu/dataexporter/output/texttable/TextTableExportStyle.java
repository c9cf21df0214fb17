// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.texttable;

/** Border characters of a text table. */
public enum TextTableExportStyle {
	/** +----+ borders and | separators. */
	CLASSIC('+', '-', '|');

	final char corner;
	final char horizontal;
	final char vertical;

	TextTableExportStyle(char corner, char horizontal, char vertical) {
		this.corner = corner;
		this.horizontal = horizontal;
		this.vertical = vertical;
	}
}
