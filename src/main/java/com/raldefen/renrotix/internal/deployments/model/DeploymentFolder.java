/*
 * Adds a fullFolder string to DeploymentBase, stored as given through a setter that returns this.
 */
package com.raldefen.renrotix.internal.deployments.model;

public class DeploymentFolder extends DeploymentBase {

	private String fullFolder;

	public String getFullFolder() {
		return fullFolder;
	}

	public DeploymentFolder setFullFolder(String fullFolder) {
		this.fullFolder = fullFolder;
		return this;
	}

}
