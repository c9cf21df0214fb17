/*
 * Parses a SOSL-begin log line into a call-stack entry of type Sosl, named by the search text and
 * carrying its code line.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SoslBeginEntry extends DebugLogCallStackEntry {

	private String sosl;

	public String getSosl() {
		return sosl;
	}

	public SoslBeginEntry setSosl(String soql) {
		this.sosl = soql;
		return this;
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Sosl);
		Dtils.runQuietly(() -> {
			String[] splits = StringUtils.split(details, "|");
			this.sosl = StringUtils.trim(splits[1]);
			setCodeUnitName(this.sosl);
			setCodeLineNum(TypeUtils.toInteger(StringUtils.substringBetween(splits[0], "[", "]")));
		});

	}

}
