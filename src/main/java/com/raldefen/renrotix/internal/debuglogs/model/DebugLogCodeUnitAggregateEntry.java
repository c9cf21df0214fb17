/*
 * Aggregates every occurrence of one code unit, identified by type and name. It holds the step
 * numbers where the unit appears, running time and row statistics, and a lowercase search key for
 * filtering.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import java.util.ArrayList;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.LongSummaryStatistics;

public class DebugLogCodeUnitAggregateEntry {

	private CodeUnitType type;
	private List<Integer> stepNums = new ArrayList<>();
	private String name;
	/**
	 * An empty LongSummaryStatistics reports count 0, average 0 and min Long.MAX_VALUE until
	 * values are accepted.
	 */
	private LongSummaryStatistics timeStats = new LongSummaryStatistics();
	private IntSummaryStatistics rowsStats = new IntSummaryStatistics();
	private String searchKey;

	public CodeUnitType getType() {
		return type;
	}

	public DebugLogCodeUnitAggregateEntry setType(CodeUnitType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	public DebugLogCodeUnitAggregateEntry setName(String name) {
		this.name = name;
		return this;
	}

	public String getSearchKey() {
		// Computed on first use and then cached, so Method with "Foo.Bar" gives "method foo.bar".
		// Calling setType or setName afterwards does not refresh the key unless setSearchKey(null)
		// clears it first.
		if (searchKey == null) {
			searchKey = type + " " + name;
			searchKey = searchKey.toLowerCase();
		}
		return searchKey;
	}

	public DebugLogCodeUnitAggregateEntry setSearchKey(String searchKey) {
		this.searchKey = searchKey;
		return this;
	}

	public LongSummaryStatistics getTimeStats() {
		return timeStats;
	}

	public DebugLogCodeUnitAggregateEntry setTimeStats(LongSummaryStatistics timeStats) {
		this.timeStats = timeStats;
		return this;
	}

	public IntSummaryStatistics getRowsStats() {
		return rowsStats;
	}

	public DebugLogCodeUnitAggregateEntry setRowsStats(IntSummaryStatistics rowStats) {
		this.rowsStats = rowStats;
		return this;
	}

	public List<Integer> getStepNums() {
		return stepNums;
	}

	public DebugLogCodeUnitAggregateEntry setStepNums(List<Integer> stepNums) {
		this.stepNums = stepNums;
		return this;
	}

	/**
	 * Appends to whatever list is current, including a list handed in through setStepNums.
	 */
	public DebugLogCodeUnitAggregateEntry addStepNum(Integer stepNum) {
		stepNums.add(stepNum);
		return this;
	}


}
