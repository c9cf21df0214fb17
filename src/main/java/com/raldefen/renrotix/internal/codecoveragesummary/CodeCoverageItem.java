/*
 * Holds one row of the coverage table: totals of covered and uncovered lines for one Apex class or
 * trigger.
 */
package com.raldefen.renrotix.internal.codecoveragesummary;

import java.time.ZonedDateTime;

public class CodeCoverageItem {
	public String id;
	public String name;
	public String type; // trigger / class
	public int linesCovered;
	public int linesNotCovered;
	public double percentage;
	public ZonedDateTime lastRefreshed;
}
