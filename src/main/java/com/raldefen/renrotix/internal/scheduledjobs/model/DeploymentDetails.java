/*
 * Mutable holder for the settings of a deployment task: the deployment id and the operation to
 * run. The setters return this for chaining.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

public class DeploymentDetails {
    private String deploymentId;
    /**
     * Starts as "validation", so a deployment task that never calls setOperation reports that
     * value.
     */
    private String operation = "validation";

    public String getDeploymentId() {
        return deploymentId;
    }

    public DeploymentDetails setDeploymentId(String dataloadId) {
        this.deploymentId = dataloadId;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public DeploymentDetails setOperation(String operation) {
        this.operation = operation;
        return this;
    }
}
