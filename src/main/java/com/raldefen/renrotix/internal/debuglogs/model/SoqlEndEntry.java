/*
 * Parses a SOQL-end log line into a plain log entry that holds the code line and the row count the
 * query returned.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SoqlEndEntry extends DebugLogEntry {

	private int rows;

	public int getRows() {
		return rows;
	}

	public SoqlEndEntry setRows(int rows) {
		this.rows = rows;
		return this;
	}
	
	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		Dtils.runQuietly(() -> {
			String[] splits = StringUtils.split(details, "|");
			setCodeLineNum(TypeUtils.toInteger(StringUtils.substringBetween(splits[0], "[", "]")));
			this.rows = TypeUtils.toInteger(StringUtils.substringAfter(splits[1], "Rows:"));
		});
	}

}
