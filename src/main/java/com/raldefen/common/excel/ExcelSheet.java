package com.raldefen.common.excel;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A sheet of an {@link ExcelFile}: a header of fields and one row per record.
 */
public class ExcelSheet {
	private static final int MAX_COLUMN_WIDTH = 255 * 256;
	private final Sheet sheet;
	private List<Field> fields = new ArrayList<>();

	ExcelSheet(Sheet sheet) {
		this.sheet = sheet;
	}

	public void addFields(List<Field> fields) {
		this.fields = new ArrayList<>(fields);
		ExcelCells.writeHeader(sheet, this.fields);
	}

	public void write(Record record) {
		ExcelCells.writeRow(sheet.createRow(sheet.getLastRowNum() + 1), fields, record, true);
	}

	public void autoSizeColumns() {
		for (int i = 0; i < fields.size(); i++)
			sheet.autoSizeColumn(i);
	}

	/**
	 * Width in characters of the column of the named field; a null width is ignored.
	 */
	public void setColumnWidth(String fieldName, Integer width) {
		for (int i = 0; i < fields.size(); i++) {
			if (width != null && fields.get(i).getName().equals(fieldName))
				sheet.setColumnWidth(i, Math.min(width * 256, MAX_COLUMN_WIDTH));
		}
	}
}
