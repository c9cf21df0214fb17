/*
 * Fixed id prefixes; Deployment.deepClone passes DEPLOYMENT_PREFIX to Utils.generateId.
 */
package com.raldefen.renrotix.internal.deployments.model;

public interface DeploymentConsts {
	public static final String DEPLOYMENT_PREFIX = "deployment-";
	public static final String RUN_PREFIX = "deployment-run-";
}
