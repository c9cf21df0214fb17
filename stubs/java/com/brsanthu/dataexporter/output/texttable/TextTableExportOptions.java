// Stand-in for com.brsanthu.dataexporter (data-exporter), which no registry serves: only the members this project calls, written from its callers.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.model.ExportOptions;

public class TextTableExportOptions extends ExportOptions {
	private TextTableExportStyle style = TextTableExportStyle.CLASSIC;

	public TextTableExportStyle getStyle() {
		return style;
	}

	public void setStyle(TextTableExportStyle style) {
		this.style = style;
	}
}
