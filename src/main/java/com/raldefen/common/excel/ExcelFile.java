package com.raldefen.common.excel;

import com.raldefen.common.core.exception.SystemException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A new .xlsx workbook built in memory and written to the file on save.
 */
public class ExcelFile implements Closeable {
	private final File file;
	private final XSSFWorkbook workbook = new XSSFWorkbook();
	private final Map<String, ExcelSheet> sheets = new HashMap<>();

	public ExcelFile(File file) {
		this.file = file;
	}

	/**
	 * Sheet names are made valid for Excel (at most 31 characters, no []:*?/\).
	 */
	public ExcelSheet getOrCreateSheet(String name) {
		return sheets.computeIfAbsent(WorkbookUtil.createSafeSheetName(name), n -> new ExcelSheet(workbook.createSheet(n)));
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		} catch (IOException e) {
			throw new SystemException("Could not write Excel file " + file + ". " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		try {
			workbook.close();
		} catch (IOException e) {
			// nothing to release
		}
	}
}
