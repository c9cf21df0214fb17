/*
 * Counts the records of a CSV file once, at construction, by parsing it to the end with a
 * univocity CsvParser. It keeps a separate parser that getPage restarts from the beginning of the
 * file on every call. close stops whichever parser getPage last opened.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class LargeCsvReader implements AutoCloseable {

	private CsvParser parser;
	private int pageSize;
	private String file;
	private long totalRecords;
	
	/**
	 * Counting runs in the constructor, so creating a reader on a large file blocks until the
	 * whole file is parsed and the sleep that follows has elapsed.
	 */
	public LargeCsvReader(String file, int pageSize) {
		this.file = file;
		this.pageSize = pageSize;
		initTotalRecords();
	}
	
	protected void initTotalRecords() {
		long start = System.currentTimeMillis();
		CsvParser countParser = new CsvParser(new CsvParserSettings());
		countParser.beginParsing(getReader(file));
		
		long count = 0;
		List<String[]> rows = new ArrayList<>();
		String row[] = null;
		System.gc();
		while ((row=countParser.parseNext())!=null) {
			rows.add(row);
			count++;
			// Progress is printed every 10,000 rows, at 10000, 20000 and so on.
			if (count % 10000 == 0) System.out.println("Read "+count+" records");			
		}
		totalRecords = count;
		System.gc();
		Dtils.sleepSecs(10);
	}

	private Reader getReader(String file) {
		try {
			return new FileReader(file);
		} catch (FileNotFoundException e) {
			// A missing file surfaces as an unchecked SystemException that carries the path.
			throw new SystemException("Exception while initializing csv reader to read file "+file, e);
		}
	}

	@Override
	public void close() throws Exception {
		if (parser != null) {
			parser.stopParsing();
		}
	}
	
	public void getPage(int pageNum) {
		// Any earlier parser is stopped first, so each instance holds at most one parser opened by
		// getPage.
		if (parser != null) parser.stopParsing();
		parser = new CsvParser(new CsvParserSettings());
		parser.beginParsing(getReader(file));
	}

	public String getFile() {
		return file;
	}

	public long getTotalRecords() {
		return totalRecords;
	}
	
}
