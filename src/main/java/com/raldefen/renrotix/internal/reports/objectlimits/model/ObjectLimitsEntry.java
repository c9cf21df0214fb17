/*
 * Plain record for one row of the object limits grid, with chained setters that return this. Used
 * and usedPercentage are not derived here: whoever fills the entry computes them from max and
 * remaining, so changing those later leaves the two derived fields as they were.
 */
package com.raldefen.renrotix.internal.reports.objectlimits.model;

import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

public class ObjectLimitsEntry {
	private SobjectSummary object;
	private String label;
	private int max;
	private int remaining;
	private int used;
	/**
	 * Holds a percentage value, for example 75.0 for three quarters, not a fraction.
	 */
	private double usedPercentage;

	public String getLabel() {
		return label;
	}

	public ObjectLimitsEntry setLabel(String label) {
		this.label = label;
		return this;
	}

	public int getMax() {
		return max;
	}

	public ObjectLimitsEntry setMax(int max) {
		this.max = max;
		return this;
	}

	public int getUsed() {
		return used;
	}

	public ObjectLimitsEntry setUsed(int used) {
		this.used = used;
		return this;
	}

	public double getUsedPercentage() {
		return usedPercentage;
	}

	public ObjectLimitsEntry setUsedPercentage(double usedPercentage) {
		this.usedPercentage = usedPercentage;
		return this;
	}

	public int getRemaining() {
		return remaining;
	}

	public ObjectLimitsEntry setRemaining(int remaining) {
		this.remaining = remaining;
		return this;
	}

	public SobjectSummary getObject() {
		return object;
	}

	public ObjectLimitsEntry setObject(SobjectSummary object) {
		this.object = object;
		return this;
	}
}
