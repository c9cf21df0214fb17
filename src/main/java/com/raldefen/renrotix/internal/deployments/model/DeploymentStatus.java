/*
 * Lists the states a run can be in, each with a display label served by both getLabel and
 * getUILabel, plus predicates that group the states.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DeploymentStatus implements UILabelProvider {
	created("Created"),
	pending("Pending"),
	in_progress("In Progress"),
	error("Error"),
	canceled("Canceled"),
	canceling("Canceling"),
	completed("Completed"),
	completed_with_errors("Completed with Errors"),
	unknown("Unknown")
	;
	
	private String label;

	DeploymentStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
	
	/**
	 * completed_with_errors still counts as success; every other state, including canceled, does
	 * not.
	 */
	public boolean isSuccess() {
		if (this == completed || this == completed_with_errors) {
			return true;
		}
		return false;
	}
	
	/**
	 * Finished covers the four end states error, completed, completed_with_errors and canceled;
	 * canceling and unknown are not finished.
	 */
	public boolean isFinished() {
		if (this == error || this == completed || this == completed_with_errors || this == canceled) {
			return true;
		}
		return false;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isCompleted() {
		if (this == completed) {
			return true;
		}
		return false;
	}



	public boolean isError() {
		if (this == error) {
			return true;
		}
		return false;
	}



	public boolean isCanceling() {
		if (this == canceling) {
			return true;
		}
		return false;
	}
	
}
