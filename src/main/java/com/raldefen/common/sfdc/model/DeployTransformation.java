package com.raldefen.common.sfdc.model;

/**
 * Standard changes applied to the deployment folder before it is deployed.
 */
public enum DeployTransformation {
	/** Deploys only the profiles and permission sets, keeping their access entries for the other components. */
	profilespermsets_only
}
