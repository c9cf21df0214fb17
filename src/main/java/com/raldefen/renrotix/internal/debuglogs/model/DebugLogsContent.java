/*
 * Keeps a list of debug logs, adds selected logs without duplicates and attaches a description to
 * each one.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public class DebugLogsContent implements JsonSerializable {
	private List<DebugLog> debugLogs = new ArrayList<>();

	public List<DebugLog> getDebugLogs() {
		return debugLogs;
	}

	public DebugLogsContent setDebugLogs(List<DebugLog> debugLogs) {
		this.debugLogs = debugLogs;
		return this;
	}

	/**
	 * contains uses equals, so a log equal to one already held is not added again, but its
	 * description is still applied to the stored element.
	 */
	public DebugLogsContent add(List<DebugLog> selections, String desc) {
		for (DebugLog debugLog:selections) {
			if (!this.debugLogs.contains(debugLog)) {
				this.debugLogs.add(debugLog);
			}
			setDescription(debugLog, desc);
		}
		return this;
	}

	public void remove(DebugLog debugLog) {
		this.debugLogs.remove(debugLog);
	}

	/**
	 * Finds the held element equal to log and sets the description on it, which may be a different
	 * instance than the one passed; logs that are not held are ignored.
	 */
	public void setDescription(DebugLog log, String desc) {
		int index = this.debugLogs.indexOf(log);
		if (index < 0) {
			return;
		}
		this.debugLogs.get(index).setDescription(desc);
	}
	
	
}
