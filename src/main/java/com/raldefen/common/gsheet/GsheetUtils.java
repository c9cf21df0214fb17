package com.raldefen.common.gsheet;

import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.gapi.GoogleCreds;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google Sheets API helpers.
 */
public class GsheetUtils {
	static final String APPLICATION_NAME = "Raldefen";
	private static final Pattern ID_IN_URL = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)");

	public static Sheets getSheetsApi(GoogleCreds creds) {
		return new Sheets.Builder(creds.getTransport(), creds.getJsonFactory(), creds.getCredential())
				.setApplicationName(APPLICATION_NAME).build();
	}

	/**
	 * Id of a url like https://docs.google.com/spreadsheets/d/&lt;id&gt;/edit; a value without a
	 * slash is taken as the id itself.
	 */
	public static String getSpreadsheetIdFromUrl(String url) {
		Matcher m = ID_IN_URL.matcher(url == null ? "" : url);
		if (m.find())
			return m.group(1);
		if (url != null && !url.isBlank() && !url.contains("/"))
			return url.trim();
		throw new BusinessException("Invalid Google Sheet url [" + url + "]");
	}

	/**
	 * Creates an empty spreadsheet and returns its url.
	 */
	public static String createGsheet(GoogleCreds creds, String title) {
		try {
			Spreadsheet sheet = new Spreadsheet().setProperties(new SpreadsheetProperties().setTitle(title));
			return getSheetsApi(creds).spreadsheets().create(sheet).setFields("spreadsheetUrl").execute().getSpreadsheetUrl();
		} catch (IOException e) {
			throw new SystemException("Could not create Google Sheet [" + title + "]. " + e.getMessage(), e);
		}
	}

	public static SpreadsheetInfo getSpreadsheetInfo(Sheets api, String spreadsheetId) {
		Spreadsheet sheet = getSpreadsheet(api, spreadsheetId);
		SpreadsheetInfo info = new SpreadsheetInfo(sheet.getProperties().getTitle());
		sheet.getSheets().forEach(s -> info.getSheets().add(new SpreadsheetInfo.SheetInfo(s.getProperties().getSheetId(),
				s.getProperties().getTitle())));
		return info;
	}

	static Spreadsheet getSpreadsheet(Sheets api, String spreadsheetId) {
		try {
			return api.spreadsheets().get(spreadsheetId).setFields("properties.title,sheets.properties").execute();
		} catch (IOException e) {
			throw new BusinessException("Could not read Google Sheet [" + spreadsheetId + "]. " + e.getMessage(), e);
		}
	}

	/**
	 * Properties of the named sheet (or the first sheet for a blank name), or null when missing.
	 */
	static SheetProperties findSheet(Spreadsheet spreadsheet, String sheetName) {
		return spreadsheet.getSheets().stream().map(s -> s.getProperties())
				.filter(p -> sheetName == null || sheetName.isBlank() || p.getTitle().equals(sheetName)).findFirst().orElse(null);
	}

	/** A1 notation range of a whole sheet or of cells in it, e.g. "'My Sheet'!A2". */
	static String range(String sheetName, String cells) {
		return "'" + sheetName.replace("'", "''") + "'" + (cells == null ? "" : "!" + cells);
	}
}
