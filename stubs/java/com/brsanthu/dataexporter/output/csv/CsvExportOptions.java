// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.model.ExportOptions;

public class CsvExportOptions extends ExportOptions {
	private String delimiter = ",";
	private boolean strictQuoting = false;

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/** True quotes every value; false quotes only values holding the delimiter, a quote or a line break. */
	public boolean isStrictQuoting() {
		return strictQuoting;
	}

	public void setStrictQuoting(boolean strictQuoting) {
		this.strictQuoting = strictQuoting;
	}
}
