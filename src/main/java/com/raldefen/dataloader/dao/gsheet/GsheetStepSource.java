/*
 * Typed accessors for the Google Sheets URL and tab name stored in a step source's settings.
 */
package com.raldefen.dataloader.dao.gsheet;

import com.raldefen.dataloader.common.model.StepSource;

public class GsheetStepSource extends StepSource {

	public String getSheetUrl() {
		return getString("gsheet_url");
	}

	public String getSheetTabName() {
		return getString("gsheet_sheet_name");
	}
}
