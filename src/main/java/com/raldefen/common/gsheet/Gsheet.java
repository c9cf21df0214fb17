/*
 * Opens one tab of a Google spreadsheet and serves its header and rows as string fields and
 * records. The constructor reads the spreadsheet metadata to resolve the tab, adding it when
 * asked. The cell values are fetched once, on the first call of getFields, getTotalSize or
 * getRecords, and cached until close. Row 0 of the cached values is the header, so data row n is
 * values row n+1.
 */
package com.raldefen.common.gsheet;

import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AddSheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.gapi.GoogleCreds;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads one sheet (tab) of a spreadsheet whose first row is the header. The values are loaded on
 * first use.
 */
public class Gsheet implements Closeable {
	private final Sheets api;
	private final String spreadsheetId;
	private final String spreadsheetTitle;
	private final String sheetName;
	private List<List<Object>> values;

	/**
	 * @param sheetName the tab to read, or null for the first one
	 * @param createSheetIfMissing adds a missing tab instead of failing
	 */
	public Gsheet(GoogleCreds creds, String url, String sheetName, boolean createSheetIfMissing) {
		this.api = GsheetUtils.getSheetsApi(creds);
		this.spreadsheetId = GsheetUtils.getSpreadsheetIdFromUrl(url);
		Spreadsheet spreadsheet = GsheetUtils.getSpreadsheet(api, spreadsheetId);
		this.spreadsheetTitle = spreadsheet.getProperties().getTitle();
		// A null result means the tab was not found.
		SheetProperties sheet = GsheetUtils.findSheet(spreadsheet, sheetName);
		if (sheet == null && !createSheetIfMissing)
			throw new BusinessException("Sheet [" + sheetName + "] not found in Google Sheet [" + spreadsheetTitle + "]");
		if (sheet == null)
			addSheet(api, spreadsheetId, sheetName);
		// A found tab keeps the title the spreadsheet gives it; a newly added tab uses the
		// requested name.
		this.sheetName = sheet == null ? sheetName : sheet.getTitle();
	}

	/**
	 * Package-private so GsheetStreamWriter can use it too.
	 */
	static void addSheet(Sheets api, String spreadsheetId, String sheetName) {
		try {
			Request req = new Request().setAddSheet(new AddSheetRequest().setProperties(new SheetProperties().setTitle(sheetName)));
			api.spreadsheets().batchUpdate(spreadsheetId, new BatchUpdateSpreadsheetRequest().setRequests(Collections.singletonList(req)))
					.execute();
		} catch (IOException e) {
			throw new SystemException("Could not add sheet [" + sheetName + "]. " + e.getMessage(), e);
		}
	}

	/**
	 * Synchronized, so concurrent first calls fetch the values only once.
	 */
	private synchronized List<List<Object>> getValues() {
		if (values == null) {
			try {
				List<List<Object>> rows = api.spreadsheets().values().get(spreadsheetId, GsheetUtils.range(sheetName, null)).execute()
						.getValues();
				// The API returns null values for an empty tab; an empty list keeps the size
				// checks below simple.
				values = rows == null ? new ArrayList<>() : rows;
			} catch (IOException e) {
				throw new SystemException("Could not read sheet [" + sheetName + "] of [" + spreadsheetTitle + "]. " + e.getMessage(), e);
			}
		}
		return values;
	}

	public String getSpreadsheetTitle() {
		return spreadsheetTitle;
	}

	public String getSheetName() {
		return sheetName;
	}

	/**
	 * The header row as string fields.
	 */
	public List<Field> getFields() {
		// Header cells become field names through String.valueOf, and the header's length sets how
		// many columns every record gets.
		return getValues().isEmpty() ? new ArrayList<>()
				: getValues().get(0).stream().map(v -> new Field(String.valueOf(v), FieldType.string)).collect(Collectors.toList());
	}

	/** Number of rows after the header. */
	public int getTotalSize() {
		// Max guards the empty tab, where there is no header row to subtract.
		return Math.max(0, getValues().size() - 1);
	}

	/**
	 * Up to count records starting at the 0-based data row index; values are text, blank cells null.
	 */
	public List<Record> getRecords(int start, int count) {
		List<Field> fields = getFields();
		List<Record> records = new ArrayList<>();
		// start is shifted by one to skip the header. Example: start 10 and count 5 read values
		// rows 11 to 15; a start past the end returns an empty list.
		for (int i = start + 1; i < getValues().size() && records.size() < count; i++) {
			List<Object> row = getValues().get(i);
			Record rec = new Record();
			for (int c = 0; c < fields.size(); c++) {
				// The API leaves out trailing blank cells, so a short row gets null for its
				// missing columns.
				Object value = c < row.size() ? row.get(c) : null;
				rec.set(fields.get(c).getName(), value == null || "".equals(value) ? null : String.valueOf(value));
			}
			records.add(rec);
		}
		return records;
	}

	@Override
	public void close() {
		// Only drops the cache; a later read fetches the values again.
		values = null;
	}
}
