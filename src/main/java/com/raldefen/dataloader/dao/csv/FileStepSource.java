/*
 * Reads file-specific step settings by key: split_file defaults to false, split_file_max_records
 * defaults to 50000, and excel_sheet_name has no default.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.dataloader.common.model.StepSource;

/**
 * To represent the file source in the step
 */
public class FileStepSource extends StepSource {
	public boolean isSplitFile() {
		return getBoolean("split_file", false);
	}
	
	public int getSplitFileMaxRecords() {
		return getInt("split_file_max_records", 50000, 1, null);
	}
	
	public String getExcelSheetName() {
		return getString("excel_sheet_name");
	}
	
}
