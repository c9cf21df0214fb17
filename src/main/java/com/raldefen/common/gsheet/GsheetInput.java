package com.raldefen.common.gsheet;

/**
 * Where to write a Google sheet: the data account, the spreadsheet url (blank for a new one), its
 * title and the sheet (tab) name.
 */
public class GsheetInput {
	private String datasourceName;
	private String url;
	private String sheetTitle;
	private String sheetName;

	public String getDatasourceName() {
		return datasourceName;
	}

	public String getUrl() {
		return url;
	}

	public String getSheetTitle() {
		return sheetTitle;
	}

	public String getSheetName() {
		return sheetName;
	}

	public GsheetInput setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
		return this;
	}

	public GsheetInput setUrl(String url) {
		this.url = url;
		return this;
	}

	public GsheetInput setSheetTitle(String sheetTitle) {
		this.sheetTitle = sheetTitle;
		return this;
	}

	public GsheetInput setSheetName(String sheetName) {
		this.sheetName = sheetName;
		return this;
	}
}
