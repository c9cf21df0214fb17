/*
 * Turns a workflow-action-begin log line into a call-stack entry of type WorkflowAction. The entry
 * is named by the text before the first "|" in its details.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkflowActionBeginEntry extends DebugLogCallStackEntry {


	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.WorkflowAction);

		Dtils.runQuietly(() -> {
			String[] splits = StringUtils.split(details, "|");			
			setCodeUnitName(splits[0]);
		});
	}

}
