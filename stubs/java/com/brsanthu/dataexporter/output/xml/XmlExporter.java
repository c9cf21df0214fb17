// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.xml;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/** &lt;table&gt; of &lt;row&gt; elements, each holding &lt;column name="..."&gt;value&lt;/column&gt;. */
public class XmlExporter extends DataExporter {
	private final boolean pretty;

	public XmlExporter(XmlExportOptions options, OutputStream os) {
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
		line(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		line(0, "<table>");
	}

	@Override
	protected void writeRow(String[] values) {
		String[] names = headers();
		line(1, "<row>");
		for (int i = 0; i < values.length; i++) {
			line(2, "<column name=\"" + escapeMarkup(names[i]) + "\">" + escapeMarkup(values[i]) + "</column>");
		}
		line(1, "</row>");
	}

	@Override
	protected void endExporting() {
		line(0, "</table>");
	}
}
