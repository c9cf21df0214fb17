/*
 * Two kinds of deployment, retrieve and deploy, each with a label from getLabel or getUILabel;
 * DeploymentRun.initOperation maps retrieve to the retrieve operation and deploy to the deploy
 * operation.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DeploymentType implements UILabelProvider {
	retrieve("Retrieve"),
	deploy("Deploy")
	;
	
	private String label;

	DeploymentType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}


	public boolean isRetrieve() {
		if (this == retrieve) {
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

	@Override
	public String getUILabel() {
		return label;
	}
	
}
