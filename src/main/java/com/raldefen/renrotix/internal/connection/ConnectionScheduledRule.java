package com.raldefen.renrotix.internal.connection;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

@SuppressWarnings({"restriction"})
public class ConnectionScheduledRule implements ISchedulingRule {

	private Connection connection  = null;

	public ConnectionScheduledRule(Connection connection) {
		this.connection  = connection;
	}

	public boolean contains(ISchedulingRule rule) {
		//return this connection only
		if (this == rule) return true;
		return false;
	}
	
	// Rules for equal connections conflict only while that connection is being connected. Once
	// login ends, jobs on the same connection may run together. Rules for other connections or of
	// other types never conflict.
	public boolean isConflicting(ISchedulingRule rule) {
		// Job cannot run if selected conn is there.
		if (rule == this)
			return true;

		// other jobs can run in case of any other connection
		if (!(rule instanceof ConnectionScheduledRule)) {
			return false;
		}
		
		ConnectionScheduledRule connectionRule = (ConnectionScheduledRule) rule;
		if (connectionRule.connection.equals(connection)) {
			// if selected conn is being connected, return true 
			// It can run after its connecting is over
			if (connection.isBeingConnected()) {
				return true;
			}
		}

		return false;
	}
	
}
