/*
 * Holds one parsed debug log event: its number, time text, event type, raw details and the
 * pipe-separated columns split from them, plus timing values and child entries that form a tree.
 * setDetails does the parsing, while getSearchKey, isError and isUserDebug classify the entry from
 * its event type. Each Long timing setter also fills a matching Double millisecond field, and the
 * children list lets entries nest under one another.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.TreeNode;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DebugLogEntry implements TreeNode<DebugLogEntry>, ChildrenProvider<DebugLogEntry> {
	private int eventNum;
	private String timeText;
	private LogEventType eventType;
	private String eventTypeString;
	private String details;
	private String details1;
	private String details2;
	private String details3;
	private String details4;
	private String searchKey;
	private Long startTime;
	private Long blockExecutionTime;
	private Long unitExecutionTime;
	private Double unitExecutionTimeMs;
	private Double blockExecutionTimeMs;
	/**
	 * Stays at -1 until setCodeLineNum is called.
	 */
	private int codeLineNum = -1;

	/**
	 * Starts as an empty list so add works without setup, and transient keeps it out of default
	 * Java serialization.
	 */
	private transient List<DebugLogEntry> children = new ArrayList<>();

	public DebugLogEntry() {

	}
	public DebugLogEntry(LogEventType eventType) {
		this.eventType = eventType;
	}

	public int getEventNum() {
		return eventNum;
	}

	public void setEventNum(int entryNo) {
		this.eventNum = entryNo;
	}

	public String getDetails() {
		return this.details;
	}

	/**
	 * Trims the raw text and splits it on '|' with empty tokens kept, so 'a||b' yields three
	 * columns. For '[1]|Op:Update|Type:Account|Rows:1', details1 becomes '1' (the text between the
	 * brackets), details2 'Op:Update', details3 'Type:Account' and details4 'Rows:1'. When details
	 * is null or blank, the column fields keep whatever values they had before.
	 */
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		this.details = StringUtils.trim(details);

		// Now split the details based on | and store them into individual columns
		if (Dtils.isNotBlank(this.details)) {
			String[] splits = StringUtils.splitPreserveAllTokens(this.details, "|");
			if (splits.length > 0) {
				this.details1 = splits[0];

				// If the first column has '[' but no ']', substringBetween returns null and
				// details1 becomes null.
				if (this.details1.contains("[")) {
					this.details1 = StringUtils.substringBetween(this.details1, "[", "]");
				}
			}

			if (splits.length > 1) {
				this.details2 = splits[1];
			}
			if (splits.length > 2) {
				this.details3 = splits[2];
			}
			// Everything from the fourth column on is joined again with '|', so 'a|b|c|d|e' gives
			// details4 'd|e'.
			if (splits.length > 3) {
				this.details4 = Arrays.asList(Arrays.copyOfRange(splits, 3, splits.length)).stream().collect(Collectors.joining("|"));
			}

		}
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public LogEventType getEventType() {
		return eventType;
	}

	public void setEventType(LogEventType eventType) {
		this.eventType = eventType;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DebugLogEntry [entry#=");
		builder.append(this.eventNum);
		builder.append(", eventType=");
		builder.append(this.eventType);
		builder.append(", timeText=");
		builder.append(this.timeText);
		builder.append(", startTime=");
		builder.append(getStartTime());
		builder.append(", details=");
		builder.append(this.details);
		builder.append("]");
		return builder.toString();
	}

	public String getEventTypeString() {
		return eventTypeString;
	}

	public DebugLogEntry setEventTypeString(String eventTypeString) {
		this.eventTypeString = eventTypeString;
		return this;
	}

	/**
	 * Built on the first call from the event type name, its category name and the details, all
	 * lower-cased, then cached, so later changes to those fields do not alter the key. Needs a
	 * non-null event type, or eventType.name() throws.
	 */
	public String getSearchKey() {
		if (this.searchKey == null) {
			this.searchKey = new StringBuilder(this.eventType.name()).append(" ").append(this.eventType.getCategory().name())
					.append(" ").append(this.details).toString().toLowerCase();
		}
		return this.searchKey;
	}

	public boolean isUserDebug() {
		if ( this.eventType == LogEventType.USER_DEBUG) {
			return true;
		}
		return false;
	}

	/**
	 * True for exactly the eleven listed event types; every other type, and a null type, gives
	 * false, so a new error type counts only once it is added here.
	 */
	public boolean isError() {
		if (this.eventType == LogEventType.VALIDATION_FAIL || 
			this.eventType == LogEventType.FATAL_ERROR || 
			this.eventType == LogEventType.FLOW_CREATE_INTERVIEW_ERROR || 
			this.eventType == LogEventType.FLOW_ELEMENT_ERROR ||
			this.eventType == LogEventType.FLOW_START_INTERVIEWS_ERROR ||
			this.eventType == LogEventType.VALIDATION_ERROR ||
			this.eventType == LogEventType.WF_FLOW_ACTION_ERROR ||
			this.eventType == LogEventType.WF_FLOW_ACTION_ERROR_DETAIL ||
			this.eventType == LogEventType.XDS_RESPONSE_ERROR ||
			this.eventType == LogEventType.EXCEPTION_THROWN ||
			this.eventType ==  LogEventType.FLOW_ELEMENT_FAULT
			) {
			return true;
		}
		return false;

	}

	public Long getStartTime() {
		return this.startTime;
	}

	public DebugLogEntry setStartTime(Long elapsedTime) {
		this.startTime = elapsedTime;
		return this;
	}

	public Long getUnitExecutionTime() {
		return unitExecutionTime;
	}

	/**
	 * Also refreshes unitExecutionTimeMs through Utils.nanoToMillis, and passing null clears both
	 * fields.
	 */
	public DebugLogEntry setUnitExecutionTime(Long deltaElapsedTime) {
		this.unitExecutionTime = deltaElapsedTime;
		
		if (this.unitExecutionTime != null) {
			this.unitExecutionTimeMs = Utils.nanoToMillis(unitExecutionTime);
		} else {
			this.unitExecutionTimeMs = null;
		}
		
		return this;
	}

	public int getCodeLineNum() {
		return codeLineNum;
	}

	public DebugLogEntry setCodeLineNum(int codeLineNum) {
		this.codeLineNum = codeLineNum;
		return this;
	}

	public List<DebugLogEntry> getChildren() {
		return children;
	}

	/**
	 * Replaces the list reference itself, so later add calls go into the caller's list; passing
	 * null makes add throw.
	 */
	public DebugLogEntry setChildren(List<DebugLogEntry> children) {
		this.children = children;
		return this;
	}

	public void add(DebugLogEntry entry) {
		this.children.add(entry);
	}

	/**
	 * Always returns null, so tree walks must go downward through the children lists.
	 */
	public DebugLogEntry getParent() {
		return null;
	}

	public Double getUnitExecutionTimeMs() {
		return unitExecutionTimeMs;
	}

	public String getDetails1() {
		return details1;
	}

	public DebugLogEntry setDetails1(String details1) {
		this.details1 = details1;
		return this;
	}

	public String getDetails2() {
		return details2;
	}

	public DebugLogEntry setDetails2(String details2) {
		this.details2 = details2;
		return this;
	}

	public String getDetails3() {
		return details3;
	}

	public String getDetails4() {
		return details4;
	}

	public DebugLogEntry setDetails3(String details3) {
		this.details3 = details3;
		return this;
	}

	/**
	 * Scans prevEntries from the end and returns the most recent entry of the given type, or null
	 * when none matches or the list is empty.
	 */
	protected DebugLogEntry getPrevEntry(List<DebugLogEntry> prevEntries, LogEventType type) {
		for (int i = prevEntries.size() - 1; i >= 0; i--) {
			DebugLogEntry entry = prevEntries.get(i);
			if (entry.getEventType() == type) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Returns the zero-based partNum-th piece of value split on separator, keeping empty pieces,
	 * or null for blank input or too few pieces; getPart("Op:Update", ":", 1) gives "Update", and
	 * part 2 gives null.
	 */
	protected String getPart(String value, String separator, int partNum) {
		if (Dtils.isBlank(value)) {
			return null;
		}
		String[] splits = StringUtils.splitPreserveAllTokens(value, separator);
		
		return splits.length > partNum ? splits[partNum]: null;
	}
	public Long getBlockExecutionTime() {
		return blockExecutionTime;
	}

	/**
	 * Fills blockExecutionTimeMs by dividing by 1,000,000, so 2,500,000 becomes 2.5; null clears
	 * both fields.
	 */
	public DebugLogEntry setBlockExecutionTime(Long blockExecutionTime) {
		this.blockExecutionTime = blockExecutionTime;
		
		if (this.blockExecutionTime != null) {
			this.blockExecutionTimeMs = blockExecutionTime.doubleValue() / 1000000d;
		} else {
			this.blockExecutionTimeMs = null;
		}
		
		return this;
	}

	public Double getBlockExecutionTimeMs() {
		return blockExecutionTimeMs;
	}

	/**
	 * Sets only the millisecond value and leaves blockExecutionTime as it was, so the two can
	 * disagree after this call.
	 */
	public DebugLogEntry setBlockExecutionTimeMs(Double blockExecutionTimeMs) {
		this.blockExecutionTimeMs = blockExecutionTimeMs;
		return this;
	}
	
	/**
	 * Compares by identity, which is exact for enum constants; a null type matches only an entry
	 * that has no event type.
	 */
	public boolean isType(LogEventType type) {
		if (this.getEventType() == type) {
			return true;
		}
		
		return false;
	}
	
	
}
