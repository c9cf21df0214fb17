/*
 * Holds a spreadsheet's title and an ordered list of its sheets, each an id and name pair; the
 * list starts empty and is filled by callers through getSheets after construction.
 */
package com.raldefen.common.gsheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Title and sheets (tabs) of a spreadsheet.
 */
public class SpreadsheetInfo {
	private final String title;
	private final List<SheetInfo> sheets = new ArrayList<>();

	public SpreadsheetInfo(String title) {
		this.title = title;
	}


	public static class SheetInfo {
		private final Integer sheetId;
		private final String sheetName;

		public Integer getSheetId() {
			return sheetId;
		}

		public String getSheetName() {
			return sheetName;
		}

		public SheetInfo(Integer sheetId, String sheetName) {
			this.sheetId = sheetId;
			this.sheetName = sheetName;
		}
	}

	public String getTitle() {
		return title;
	}

	public List<SheetInfo> getSheets() {
		// Returns the live list, not a copy, so adding to it changes this object.
		return sheets;
	}
}
