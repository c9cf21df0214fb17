// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.model;

import com.brsanthu.dataexporter.LineSeparatorType;

/** Options shared by every exporter. */
public class ExportOptions {
	private boolean printHeaders = true;
	private LineSeparatorType lineSeparator = LineSeparatorType.NATIVE;

	public boolean isPrintHeaders() {
		return printHeaders;
	}

	public void setPrintHeaders(boolean printHeaders) {
		this.printHeaders = printHeaders;
	}

	public LineSeparatorType getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(LineSeparatorType lineSeparator) {
		this.lineSeparator = lineSeparator == null ? LineSeparatorType.NATIVE : lineSeparator;
	}
}
