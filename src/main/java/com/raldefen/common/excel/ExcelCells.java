/*
 * Writes a header row and record rows into Apache POI sheets and reads cells back as text, for the
 * Excel writer and reader classes. writeHeader puts the field names in row 0, and writeRow puts
 * each field's value in the same column index as its header, so both must get the same field list.
 */
package com.raldefen.common.excel;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;

import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Cell reading and writing shared by the Excel classes.
 */
class ExcelCells {
	/**
	 * The per-cell character limit of the xlsx format, used to trim or reject long text.
	 */
	private static final int MAX_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength();
	private static final DataFormatter FORMATTER = new DataFormatter();

	static void writeHeader(Sheet sheet, List<Field> fields) {
		Row row = sheet.createRow(0);
		for (int i = 0; i < fields.size(); i++)
			row.createCell(i).setCellValue(fields.get(i).getName());
	}

	/**
	 * Numbers and booleans are written as such, everything else as text.
	 */
	static void writeRow(Row row, List<Field> fields, Record record, boolean trimToMaxLength) {
		for (int i = 0; i < fields.size(); i++) {
			Object value = record.get(fields.get(i).getName());
			// A null value creates no cell, so the cell stays blank and getText returns null for
			// it.
			if (value == null)
				continue;
			Cell cell = row.createCell(i);
			if (value instanceof Number) {
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cell.setCellValue((Boolean) value);
			} else {
				String text = TypeUtils.toString(value);
				if (text.length() > MAX_TEXT_LENGTH) {
					if (!trimToMaxLength)
						throw new BusinessException("Value of field [" + fields.get(i).getName() + "] is longer than the "
								+ MAX_TEXT_LENGTH + " characters an Excel cell can hold");
					// Reached only when trimming is allowed; keeps the first MAX_TEXT_LENGTH
					// characters.
					text = text.substring(0, MAX_TEXT_LENGTH);
				}
				cell.setCellValue(text);
			}
		}
	}

	static String getText(Cell cell) {
		// Returns the text Excel would display under the cell's number format, so a date or a
		// formatted number comes back as that text.
		return cell == null ? null : FORMATTER.formatCellValue(cell);
	}
}
