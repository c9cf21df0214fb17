// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.text;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** Values joined by the delimiter as they are, one row per line. */
public class TextExporter extends DataExporter {
	private final String delimiter;

	public TextExporter(TextExportOptions options, OutputStream os) {
		super(options, os);
		this.delimiter = options.getDelimiter();
	}

	@Override
	protected void beginExporting() {
		if (getOptions().isPrintHeaders()) {
			writeRow(headers());
		}
	}

	@Override
	protected void writeRow(String[] values) {
		println(String.join(delimiter, values));
	}
}
