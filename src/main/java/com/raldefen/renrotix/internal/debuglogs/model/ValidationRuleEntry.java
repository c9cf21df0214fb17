/*
 * Builds a validation-rule call-stack entry. The rule name comes from the line's second detail,
 * and the object and record id come from the nearest earlier code-unit-started entry. The pass
 * flag is set separately through setPassed.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import java.util.List;

public class ValidationRuleEntry extends DebugLogCallStackEntry {

	private String sobject;
	private String recordId;
	private String rule;
	private boolean passed;

	public ValidationRuleEntry setRule(String soql) {
		this.rule = soql;
		return this;
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Validation);

		this.rule = getDetails2();

		// getPrevEntry looks in prevEntries. The details of the started entry hold the object and
		// the record id as ":"-separated parts 1 and 2.
		DebugLogEntry entry = getPrevEntry(prevEntries, LogEventType.CODE_UNIT_STARTED);
		if (entry != null) {
			this.sobject = getPart(entry.getDetails2(), ":", 1);
			this.recordId = getPart(entry.getDetails2(), ":", 2);

		}

		// Without such an entry, sobject stays null, so the name reads "null." followed by the
		// rule.
		setCodeUnitName(this.sobject + "." + this.rule);
	}

	public String getRule() {
		return rule;
	}

	public String getSobject() {
		return sobject;
	}

	public String getRecordId() {
		return recordId;
	}

	public boolean isPassed() {
		return passed;
	}

	public ValidationRuleEntry setPassed(boolean passed) {
		this.passed = passed;
		return this;
	}

	public String getDisplayLabel() {
		// passed defaults to false, so the label says fail until setPassed(true) is called.
		return this.getCodeUnitName() + " (" + (this.passed ? "pass" : "fail") + ")";
	}
}
