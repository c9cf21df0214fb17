/*
 * Wraps a list of deployments that starts empty; setDeployments replaces the list by reference and
 * add appends to whichever list is current, so a list passed in must accept additions.
 */
package com.raldefen.renrotix.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

public class DeploymentsContent {
	
	private List<Deployment> deployments = new ArrayList<>();

	public List<Deployment> getDeployments() {
		return deployments;
	}

	public DeploymentsContent setDeployments(List<Deployment> jobs) {
		this.deployments = jobs;
		return this;
	}
	
	public void add(Deployment migration) {
		deployments.add(migration);
	}

}
