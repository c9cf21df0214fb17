/*
 * Enumerates the kinds of run operation, each carrying the display text returned by getUILabel,
 * and each is* method tests for exactly one constant. DeploymentRun stores one of these, derives
 * retrieve or deploy from the deployment type when none was set, and maps each one to an action
 * label.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DeploymentRunOperation implements UILabelProvider {
	freeze("Freeze"),
	retrieve("Retrieve"),
	validate("Validate"),
	deploy("Deploy"),
	quickdeploy("Quick Deploy")
	;
	
	private String label;

	DeploymentRunOperation(String label) {
		this.label = label;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isValidate() {
		if (this == validate) {
			return true;
		}
		return false;
	}
	
	public boolean isFreeze() {
		if (this == freeze) {
			return true;
		}
		return false;
	}

	public boolean isRetrieve() {
		if (this == retrieve) {
			return true;
		}
		return false;
	}
	
	public boolean isQuickDeploy() {
		if (this == quickdeploy) {
			return true;
		}
		return false;
	}

	public boolean isDeploy() {
		if (this == deploy) {
			return true;
		}
		return false;
	}
	
}
