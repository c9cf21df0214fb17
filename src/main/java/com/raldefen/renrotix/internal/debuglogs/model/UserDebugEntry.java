/*
 * Parses a user debug log line into an entry whose display text combines the event number, the
 * time and the message.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserDebugEntry extends DebugLogEntry {

	private String debugDetails;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		Dtils.runQuietly(() -> {
			try {
				// The limit of three parts keeps any further "|" characters inside the message.
				String[] splits = StringUtils.split(details, "|", 3);
				setCodeLineNum(TypeUtils.toInteger(StringUtils.substringBetween(splits[0], "[", "]")));
				// The time text is right-padded to 11 characters so messages line up. A line with
				// only two parts gets an empty message.
				debugDetails = StringUtils.rightPad(getTimeText(), 11) + "] " + (splits.length > 2 ? splits[2] : "");
			} catch (Exception e) {
				System.out.println("Exception decoding " + details + " " + e);
				e.printStackTrace();
			}
		});
	}

	public String getDebugDetails() {
		// For event 5, this yields "[#5 " followed by the padded time, "] " and the message.
		return "[#" + getEventNum() + " " + debugDetails;
	}

}
