// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.ExportOptions;
import com.brsanthu.dataexporter.model.StringColumn;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Streams rows to an output stream (UTF-8). The first addRow starts the export (writing the header);
 * finishExporting writes the trailer and flushes, leaving the stream open for its owner to close.
 */
public abstract class DataExporter {
	private final ExportOptions options;
	private final Writer out;
	protected final List<StringColumn> columns = new ArrayList<>();
	private boolean started;
	private boolean finished;

	protected DataExporter(ExportOptions options, OutputStream os) {
		this.options = options;
		this.out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
	}

	public ExportOptions getOptions() {
		return options;
	}

	public void addColumns(StringColumn... cols) {
		columns.addAll(Arrays.asList(cols));
	}

	public void addRow(Object... values) {
		startExporting();
		String[] row = new String[columns.size()];
		for (int i = 0; i < row.length; i++) {
			Object value = values != null && i < values.length ? values[i] : null;
			row[i] = value == null ? "" : value.toString();
		}
		writeRow(row);
	}

	public void startExporting() {
		if (!started) {
			started = true;
			beginExporting();
		}
	}

	public void finishExporting() {
		startExporting();
		if (!finished) {
			finished = true;
			endExporting();
		}
		try {
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes what precedes the rows (headers when options ask for them). */
	protected abstract void beginExporting();

	protected abstract void writeRow(String[] values);

	/** Writes what follows the rows. */
	protected void endExporting() {
	}

	protected String[] headers() {
		return columns.stream().map(StringColumn::getName).toArray(String[]::new);
	}

	protected void print(String text) {
		try {
			out.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected void println(String text) {
		print(text);
		print(lineSeparator());
	}

	protected String lineSeparator() {
		return options.getLineSeparator().separator;
	}

	/** Escapes text for HTML and XML content and attributes. */
	protected static String escapeMarkup(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
