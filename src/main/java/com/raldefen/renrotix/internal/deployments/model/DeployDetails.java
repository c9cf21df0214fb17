/*
 * Groups the detailed results of one deploy: per-component outcomes, test results and coverage
 * entries, plus a log id and a total test time. The three lists start empty, so their getters
 * return a list rather than null until a setter replaces it. Getters hand out the live list and
 * setters store the given reference, so changes made through either show up here.
 */
package com.raldefen.renrotix.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

public class DeployDetails {
	private List<DeployResultComponent> components = new ArrayList<>();
	private List<DeployResultTest> tests = new ArrayList<>();
	private List<DeployResultCoverage> coverages = new ArrayList<>();
	private String apexLogId;
	/**
	 * Stored on its own; nothing here sums it from the tests' times.
	 */
	private double totalTestTime;

	public List<DeployResultComponent> getComponents() {
		return components;
	}

	public DeployDetails setComponents(List<DeployResultComponent> components) {
		this.components = components;
		return this;
	}

	public List<DeployResultTest> getTests() {
		return tests;
	}

	public DeployDetails setTests(List<DeployResultTest> tests) {
		this.tests = tests;
		return this;
	}

	public List<DeployResultCoverage> getCoverages() {
		return coverages;
	}

	public DeployDetails setCoverages(List<DeployResultCoverage> coverageWarnings) {
		this.coverages = coverageWarnings;
		return this;
	}

	public String getApexLogId() {
		return apexLogId;
	}

	public DeployDetails setApexLogId(String apexLogId) {
		this.apexLogId = apexLogId;
		return this;
	}

	public double getTotalTestTime() {
		return totalTestTime;
	}

	public DeployDetails setTotalTestTime(double totalTestTime) {
		this.totalTestTime = totalTestTime;
		return this;
	}
}
