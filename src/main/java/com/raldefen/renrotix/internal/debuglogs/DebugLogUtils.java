/*
 * Builds the entry count status: Showing N Entries when both lists are the same size, otherwise
 * Showing N of M Entries.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

public class DebugLogUtils {


	public static String getStatus(List<?> entries, List<?> allEntries) {
		return entries.size() == allEntries.size()
				? "Showing " + Utils.formatNumber(entries.size()) + " Entries"
				: "Showing " + Utils.formatNumber(entries.size()) + " of "
						+ Utils.formatNumber(allEntries.size()) + " Entries";
	}

}
