// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** Delimited values; quotes are doubled inside quoted values. */
public class CsvExporter extends DataExporter {
	private final CsvExportOptions csvOptions;

	public CsvExporter(OutputStream os) {
		this(new CsvExportOptions(), os);
	}

	public CsvExporter(CsvExportOptions options, OutputStream os) {
		super(options, os);
		this.csvOptions = options;
	}

	@Override
	protected void beginExporting() {
		if (getOptions().isPrintHeaders()) {
			writeRow(headers());
		}
	}

	@Override
	protected void writeRow(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(csvOptions.getDelimiter());
			}
			String v = values[i];
			boolean quote = csvOptions.isStrictQuoting() || v.contains(csvOptions.getDelimiter()) || v.indexOf('"') >= 0
					|| v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0;
			sb.append(quote ? '"' + v.replace("\"", "\"\"") + '"' : v);
		}
		println(sb.toString());
	}
}
