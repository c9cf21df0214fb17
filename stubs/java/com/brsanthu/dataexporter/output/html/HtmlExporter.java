// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** An HTML document holding one table; pretty print puts each element on its own indented line. */
public class HtmlExporter extends DataExporter {
	private final boolean pretty;

	public HtmlExporter(HtmlExportOptions options, OutputStream os) {
		super(options, os);
		this.pretty = options.isPrettyPrint();
	}

	private void line(int depth, String text) {
		if (pretty) {
			println("  ".repeat(depth) + text);
		} else {
			print(text);
		}
	}

	@Override
	protected void beginExporting() {
		line(0, "<!DOCTYPE html>");
		line(0, "<html>");
		line(0, "<head><meta charset=\"UTF-8\"></head>");
		line(0, "<body>");
		line(0, "<table border=\"1\">");
		if (getOptions().isPrintHeaders()) {
			cells("th", headers());
		}
	}

	@Override
	protected void writeRow(String[] values) {
		cells("td", values);
	}

	private void cells(String tag, String[] values) {
		line(1, "<tr>");
		for (String v : values) {
			line(2, "<" + tag + ">" + escapeMarkup(v) + "</" + tag + ">");
		}
		line(1, "</tr>");
	}

	@Override
	protected void endExporting() {
		line(0, "</table>");
		line(0, "</body>");
		line(0, "</html>");
	}
}
