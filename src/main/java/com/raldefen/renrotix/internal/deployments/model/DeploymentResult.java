/*
 * Declares a class with no fields or methods of its own.
 */
package com.raldefen.renrotix.internal.deployments.model;

public class DeploymentResult {

}
