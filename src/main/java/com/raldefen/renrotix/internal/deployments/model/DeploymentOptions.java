/*
 * Holds one public boolean, promptForChanges, read and written directly without accessors.
 */
package com.raldefen.renrotix.internal.deployments.model;

public class DeploymentOptions {

	public boolean promptForChanges;
}
