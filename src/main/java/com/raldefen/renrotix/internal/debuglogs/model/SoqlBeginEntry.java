/*
 * Parses a SOQL-begin log line into a call-stack entry. It tags the entry as a Soql code unit,
 * names it by the query text, and records the code line and the aggregation count from the
 * pipe-separated details.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SoqlBeginEntry extends DebugLogCallStackEntry {

	private String soql;
	private int aggregations;

	public String getSoql() {
		return soql;
	}

	public SoqlBeginEntry setSoql(String soql) {
		this.soql = soql;
		return this;
	}

	public int getAggregations() {
		return aggregations;
	}

	public SoqlBeginEntry setAggregations(int aggregations) {
		this.aggregations = aggregations;
		return this;
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Soql);
		Dtils.runQuietly(() -> {
			String[] splits = StringUtils.split(details, "|");
			this.soql = StringUtils.trim(splits[2]);
			setCodeUnitName(this.soql);
			setCodeLineNum(TypeUtils.toInteger(StringUtils.substringBetween(splits[0], "[", "]")));
			this.aggregations = TypeUtils.toInteger(StringUtils.substringAfter(splits[1], "Aggregations:"));
		});

	}

}
