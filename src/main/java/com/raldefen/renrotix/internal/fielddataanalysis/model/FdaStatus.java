/*
 * Lists the states of an analysis run, each paired with a display label returned by getUILabel;
 * FdaRun starts at not_analyzed.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum FdaStatus implements UILabelProvider {
	not_analyzed("Not Analyzed"),
	querying("Querying"),
	analyzing("Analyzing"),
	completed("Completed"),
	completed_with_errors("Completed with Errors"),
	error("Error"),
	aborted("Aborted"),
	canceled("Canceled");
	
	private String label;

	FdaStatus(String label) {
		this.label = label;
	}
	
	@Override
	public String getUILabel() {
		return label;
	}
}
