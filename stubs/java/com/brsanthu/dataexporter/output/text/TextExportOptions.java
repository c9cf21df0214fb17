// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.text;

import com.brsanthu.dataexporter.model.ExportOptions;

public class TextExportOptions extends ExportOptions {
	private String delimiter = "\t";

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
}
