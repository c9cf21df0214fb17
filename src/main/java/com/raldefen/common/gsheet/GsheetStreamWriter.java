/*
 * Writes records into a tab of an existing Google spreadsheet in batched value updates. The
 * constructor adds the tab or optionally clears it, then writes the field names to A1. write
 * buffers one row per record in field order, and flush sends the buffer starting at nextRow. close
 * must be called to send the last partial batch.
 */
package com.raldefen.common.gsheet;

import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.gapi.GoogleCreds;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes records to a sheet (tab) in batches: the header in row 1, then the records from row 2,
 * overwriting what is there. A missing tab is added.
 */
public class GsheetStreamWriter implements Closeable {
	/**
	 * Rows per update call; write flushes as soon as the buffer reaches this size.
	 */
	private static final int BATCH_ROWS = 500;
	/** Google Sheets limit of characters in one cell. */
	private static final int MAX_CELL_LENGTH = 50_000;

	private final Sheets api;
	private final String spreadsheetId;
	private final String sheetName;
	private final List<Field> fields;
	private final String url;
	private final List<List<Object>> buffer = new ArrayList<>();
	/**
	 * Row 1 holds the header, so data starts at row 2 and moves down by each flushed batch.
	 */
	private int nextRow = 2;

	/**
	 * @param resetSheet clears the tab before writing
	 */
	public GsheetStreamWriter(GoogleCreds creds, String url, String sheetName, List<Field> fields, boolean resetSheet) {
		this.api = GsheetUtils.getSheetsApi(creds);
		this.spreadsheetId = GsheetUtils.getSpreadsheetIdFromUrl(url);
		this.sheetName = sheetName;
		this.fields = fields;
		Spreadsheet spreadsheet = GsheetUtils.getSpreadsheet(api, spreadsheetId);
		SheetProperties sheet = GsheetUtils.findSheet(spreadsheet, sheetName);
		try {
			if (sheet == null) {
				Gsheet.addSheet(api, spreadsheetId, sheetName);
				// The metadata is read again because the new tab's sheet id, needed for the url,
				// exists only after it is added.
				sheet = GsheetUtils.findSheet(GsheetUtils.getSpreadsheet(api, spreadsheetId), sheetName);
			} else if (resetSheet) {
				// Updates overwrite only the cells they cover, so without clearing, old rows below
				// the new data would remain.
				api.spreadsheets().values().clear(spreadsheetId, GsheetUtils.range(sheetName, null), new ClearValuesRequest()).execute();
			}
			// The header is written on every open, whether the tab is new, cleared or kept.
			update("A1", List.of(fields.stream().map(f -> (Object) f.getName()).collect(Collectors.toList())));
		} catch (IOException e) {
			throw new SystemException("Could not prepare sheet [" + sheetName + "]. " + e.getMessage(), e);
		}
		// gid selects this tab when the link is opened.
		this.url = "https://docs.google.com/spreadsheets/d/" + spreadsheetId + "/edit#gid=" + sheet.getSheetId();
	}

	public String getUrl() {
		return url;
	}

	public void write(Record record) {
		buffer.add(fields.stream().map(f -> toCell(record.get(f.getName()))).collect(Collectors.toList()));
		if (buffer.size() >= BATCH_ROWS)
			flush();
	}

	/**
	 * Null becomes an empty string so each row keeps its width and column alignment; numbers and
	 * booleans are sent as typed values, everything else as text cut to the cell limit.
	 */
	private static Object toCell(Object value) {
		if (value == null)
			return "";
		if (value instanceof Number || value instanceof Boolean)
			return value;
		String text = TypeUtils.toString(value);
		return text.length() > MAX_CELL_LENGTH ? text.substring(0, MAX_CELL_LENGTH) : text;
	}

	public void flush() {
		if (buffer.isEmpty())
			return;
		try {
			// nextRow advances and the buffer is cleared only after a successful update, so a
			// failed batch stays buffered.
			update("A" + nextRow, new ArrayList<>(buffer));
		} catch (IOException e) {
			throw new SystemException("Could not write to sheet [" + sheetName + "]. " + e.getMessage(), e);
		}
		nextRow += buffer.size();
		buffer.clear();
	}

	/**
	 * RAW stores values as given, so text such as =1+1 or 007 is not parsed as a formula or a
	 * number.
	 */
	private void update(String cell, List<List<Object>> rows) throws IOException {
		api.spreadsheets().values().update(spreadsheetId, GsheetUtils.range(sheetName, cell), new ValueRange().setValues(rows))
				.setValueInputOption("RAW").execute();
	}

	@Override
	public void close() {
		// Sends any rows still buffered; nothing else is released.
		flush();
	}
}
