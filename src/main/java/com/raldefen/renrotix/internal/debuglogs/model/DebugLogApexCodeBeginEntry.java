/*
 * A code-unit start entry that parses its pipe-separated details into a line number, an optional
 * source id, a display name and a record id. setDetails hands the raw details to the superclass
 * first and then to parseDetails. parseDetails tries its patterns in a fixed order and keeps the
 * first match; text that matches none becomes the name unchanged.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugLogApexCodeBeginEntry extends DebugLogEntry {
	
	private static Pattern controllerPattern = Pattern.compile("(\\w*) on (\\w*) trigger event (\\w*) for \\[(.*)\\]");
	private static Pattern triggerPattern = Pattern.compile("(\\w*) on (\\w*) trigger event (\\w*) for \\[(.*)\\]");
	private static Pattern validationPattern = Pattern.compile("Validation:(.*):(\\w*)");
	private static Pattern vfPattern = Pattern.compile("VF: (.*)");
	
	private Integer lineNumber;
	private String sourceId;
	private String recordId;
	private boolean trigger;
	private String name;
	private String restOfDetails;
	
	
	public DebugLogApexCodeBeginEntry() {
		super(LogEventType.CODE_UNIT_STARTED);
	}
	public String getRestOfDetails() {
		return restOfDetails;
	}
	public void setRestOfDetails(String restOfDetails) {
		this.restOfDetails = restOfDetails;
	}
	public Integer getLineNumber() {
		return lineNumber;
	}
	public void setLineNumber(Integer lineNumber) {
		this.lineNumber = lineNumber;
	}
	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	public boolean isTrigger() {
		return trigger;
	}
	public void setTrigger(boolean trigger) {
		this.trigger = trigger;
	}	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		parseDetails(details);
	}
	private void parseDetails(String details) {
		StringTokenizer stk = new StringTokenizer(details, "|");
		
		try {
			// The first token is consumed even when it is not a number, and in that case
			// lineNumber stays null.
			lineNumber = Integer.parseInt(stk.nextToken());
		} catch(Throwable th) {}
		
		// A source id is taken only when at least two tokens remain. So "12|01pX|Foo.bar" sets it
		// to "01pX", while "12|Foo.bar" leaves it null and uses "Foo.bar" as the code details.
		if (stk.countTokens() > 1) {
			sourceId = stk.nextToken();
		}
		
		// With no token left, this throws NoSuchElementException out of setDetails.
		String codeDetails = stk.nextToken();
		
		Matcher triggerMatcher = triggerPattern.matcher(codeDetails);
		// For "MyTrig on Account trigger event BeforeInsert for [a1]", the name becomes "Trigger
		// [BeforeInsert on Account]: MyTrig" and the record id becomes "a1".
		if (triggerMatcher.matches()) {
			this.trigger = true;
			this.name = "Trigger [" + triggerMatcher.group(3) + " on " + triggerMatcher.group(2) + "]: " + triggerMatcher.group(1);
			this.recordId = triggerMatcher.group(4);
			return;
		}
		
		Matcher validationMatcher = validationPattern.matcher(codeDetails);
		// The first group is greedy and runs to the last colon, so "Validation:Account:r1" gives
		// name "Validation: Account" and record id "r1".
		if (validationMatcher.matches()) {
			this.name = "Validation: " + validationMatcher.group(1);
			this.recordId = validationMatcher.group(2);
			return;
		}
		
		Matcher controllerMatcher = controllerPattern.matcher(codeDetails);
		if (controllerMatcher.matches()) {
			this.name = "Controller: " + controllerMatcher.group(1);
			this.restOfDetails = controllerMatcher.group(2);
			return;
		}
		
		Matcher vfMatcher = vfPattern.matcher(codeDetails);
		if (vfMatcher.matches()) {
			this.name = "VF: " + vfMatcher.group(1);
			return;
		}
		
		if (codeDetails.equalsIgnoreCase("execute_anonymous_apex")) {
			this.name = "Execute Anonymous";
		} else if (codeDetails.equalsIgnoreCase("VisualForce View State")) {
			this.name = "VF: View State";
		} else if (codeDetails.equalsIgnoreCase("SLA")) {
			this.name = "SLA";
		} else {
			this.name = codeDetails;
		}
	}

}
