package com.raldefen.common.excel;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.model.Record;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads sheets of an Excel file whose first row is the header; cell values are read as the text
 * Excel shows.
 */
public class ExcelStreamReader implements Closeable {
	private final File file;
	private final Workbook workbook;
	private Sheet sheet;
	private List<Field> fields = new ArrayList<>();
	private int nextRow;

	public ExcelStreamReader(File file) {
		this.file = file;
		try {
			this.workbook = WorkbookFactory.create(file, null, true);
		} catch (IOException | RuntimeException e) {
			throw new BusinessException("Could not open Excel file [" + file + "]. " + e.getMessage(), e);
		}
	}

	/**
	 * Opens the file and reads the header of the named sheet; the file is closed again if that fails.
	 */
	public ExcelStreamReader(File file, String sheetName, ExcelOptions options) {
		this(file);
		try {
			readSheet(sheetName);
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	public List<String> getSheetNames() {
		List<String> names = new ArrayList<>();
		workbook.forEach(s -> names.add(s.getSheetName()));
		return names;
	}

	/**
	 * Selects the sheet and reads its header row as string fields.
	 */
	public void readSheet(String sheetName) {
		if (sheetName == null || sheetName.isBlank())
			throw new BusinessException("Excel Sheet name cannot be blank while reading Excel file [" + file + "]");
		sheet = workbook.getSheet(sheetName);
		if (sheet == null)
			throw new BusinessException("Sheet [" + sheetName + "] not found in Excel file [" + file + "]");
		fields = new ArrayList<>();
		Row header = sheet.getRow(sheet.getFirstRowNum());
		for (int i = 0; header != null && i < header.getLastCellNum(); i++)
			fields.add(new Field(ExcelCells.getText(header.getCell(i)), FieldType.string));
		nextRow = sheet.getFirstRowNum() + 1;
	}

	public List<Field> getFields() {
		return fields;
	}

	/**
	 * Next records of the selected sheet, at most max; empty at the end.
	 */
	public List<Record> read(int max) {
		List<Record> records = new ArrayList<>();
		for (; sheet != null && nextRow <= sheet.getLastRowNum() && records.size() < max; nextRow++) {
			Row row = sheet.getRow(nextRow);
			Record rec = new Record();
			for (int i = 0; i < fields.size(); i++) {
				String text = row == null ? null : ExcelCells.getText(row.getCell(i));
				rec.set(fields.get(i).getName(), text == null || text.isEmpty() ? null : text);
			}
			records.add(rec);
		}
		return records;
	}

	@Override
	public void close() {
		try {
			workbook.close();
		} catch (IOException e) {
			// read only, nothing to save
		}
	}
}
