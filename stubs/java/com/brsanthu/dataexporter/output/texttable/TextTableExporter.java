// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A bordered table with fixed column widths taken from the columns. A value longer than its column
 * (or holding line breaks) wraps onto further lines of the same row.
 */
public class TextTableExporter extends DataExporter {
	private final TextTableExportStyle style;

	public TextTableExporter(TextTableExportOptions options, OutputStream os) {
		super(options, os);
		this.style = options.getStyle();
	}

	@Override
	protected void beginExporting() {
		border();
		if (getOptions().isPrintHeaders()) {
			writeRow(headers());
			border();
		}
	}

	@Override
	protected void writeRow(String[] values) {
		List<List<String>> cells = new ArrayList<>();
		int height = 1;
		for (int i = 0; i < values.length; i++) {
			List<String> lines = wrap(values[i], columns.get(i).getWidth());
			cells.add(lines);
			height = Math.max(height, lines.size());
		}
		for (int line = 0; line < height; line++) {
			StringBuilder sb = new StringBuilder().append(style.vertical);
			for (int i = 0; i < values.length; i++) {
				String text = line < cells.get(i).size() ? cells.get(i).get(line) : "";
				sb.append(' ').append(text).append(" ".repeat(columns.get(i).getWidth() - text.length()))
						.append(' ').append(style.vertical);
			}
			println(sb.toString());
		}
	}

	@Override
	protected void endExporting() {
		border();
	}

	private void border() {
		StringBuilder sb = new StringBuilder().append(style.corner);
		for (int i = 0; i < columns.size(); i++) {
			sb.append(String.valueOf(style.horizontal).repeat(columns.get(i).getWidth() + 2)).append(style.corner);
		}
		println(sb.toString());
	}

	private static List<String> wrap(String value, int width) {
		List<String> lines = new ArrayList<>();
		for (String part : value.replace("\t", " ").split("\r\n|\r|\n", -1)) {
			do {
				lines.add(part.substring(0, Math.min(width, part.length())));
				part = part.substring(Math.min(width, part.length()));
			} while (!part.isEmpty());
		}
		return lines;
	}
}
