/*
 * Enumerates look-back windows of zero to six months; getDateTime subtracts the window from now,
 * so all returns the current time.
 */
package com.raldefen.renrotix.internal.reports.loginhistory;

import java.time.ZonedDateTime;

public enum HistoryDuration {
	all(0), month1(1), month2(2), month3(3), month4(4), month5(5), month6(6);

	private int months;

	private HistoryDuration(int months) {
		this.months = months;
	}

	public ZonedDateTime getDateTime() {
		return ZonedDateTime.now().minusMonths(months);
	}

}
