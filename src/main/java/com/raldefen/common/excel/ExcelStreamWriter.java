package com.raldefen.common.excel;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Streams records into a sheet of an .xlsx file, keeping only a window of rows in memory. An
 * existing file is kept and the records are appended to the sheet; a new sheet gets a header row.
 * close() saves the file when it was not saved since the last write.
 */
public class ExcelStreamWriter implements Closeable {
	private final File file;
	private final List<Field> fields;
	private final ExcelOptions options;
	private final SXSSFWorkbook workbook;
	private final SXSSFSheet sheet;
	private int nextRow;
	private boolean saved;

	public ExcelStreamWriter(File file, String sheetName, List<Field> fields, ExcelOptions options) {
		this.file = file;
		this.fields = new ArrayList<>(fields);
		this.options = options == null ? new ExcelOptions() : options;
		String name = WorkbookUtil.createSafeSheetName(sheetName == null || sheetName.isBlank() ? "Sheet1" : sheetName);
		try {
			XSSFWorkbook base;
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					base = new XSSFWorkbook(in);
				}
			} else {
				base = new XSSFWorkbook();
			}
			XSSFSheet existing = base.getSheet(name);
			nextRow = existing == null ? 0 : existing.getLastRowNum() + 1;
			workbook = new SXSSFWorkbook(base);
			sheet = existing == null ? workbook.createSheet(name) : workbook.getSheet(name);
		} catch (IOException e) {
			throw new SystemException("Could not open Excel file " + file + ". " + e.getMessage(), e);
		}
		if (nextRow == 0)
			ExcelCells.writeHeader(sheet, this.fields);
		nextRow = Math.max(nextRow, 1);
	}

	public void write(Record record) {
		ExcelCells.writeRow(sheet.createRow(nextRow++), fields, record, options.isTrimToMaxLength());
		saved = false;
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
			saved = true;
		} catch (IOException e) {
			throw new SystemException("Could not write Excel file " + file + ". " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		try {
			if (!saved)
				save();
		} finally {
			workbook.dispose();
		}
	}
}
