// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.wiki;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.ExportOptions;

import java.io.OutputStream;

/** A MediaWiki table: "! a !! b" header, "|-" between rows, "| x || y" cells. */
public class WikiExporter extends DataExporter {

	public WikiExporter(OutputStream os) {
		super(new ExportOptions(), os);
	}

	@Override
	protected void beginExporting() {
		println("{| class=\"wikitable\"");
		if (getOptions().isPrintHeaders()) {
			println("! " + String.join(" !! ", escape(headers())));
		}
	}

	@Override
	protected void writeRow(String[] values) {
		println("|-");
		println("| " + String.join(" || ", escape(values)));
	}

	@Override
	protected void endExporting() {
		println("|}");
	}

	private static String[] escape(String[] values) {
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			escaped[i] = escapeMarkup(values[i]).replace("|", "&#124;").replaceAll("\r\n|\r|\n", "<br/>");
		}
		return escaped;
	}
}
