/*
 * Turns a workflow create-interview begin log line into a call-stack entry of type
 * WorkflowCreateInterview, named by its full getDetails() text.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

public class WorkflowCreateInterviewBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.WorkflowCreateInterview);

		Dtils.runQuietly(() -> {
			setCodeUnitName(getDetails());
		});
	}

}
