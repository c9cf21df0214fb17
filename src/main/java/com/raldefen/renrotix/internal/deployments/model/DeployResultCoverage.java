/*
 * Describes coverage for one named code unit: an id, a message, a name and namespace, total and
 * uncovered location counts, and two lists of CodeLocation entries kept under dmls and soqls.
 * Setters return this for chaining. The two lists start empty and are handed out and stored by
 * reference, not copied.
 */
package com.raldefen.renrotix.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

public class DeployResultCoverage {
	private String id;
	private String message;
	private String name;
	private String namespace;
	/**
	 * The two counts are stored independently; nothing here keeps the uncovered count at or below
	 * the total or derives either one from the lists.
	 */
	private int locationsTotalCount;
	private int locationsNotCoveredCount;
	private List<CodeLocation> dmls = new ArrayList<>();
	private List<CodeLocation> soqls = new ArrayList<>();

	public String getId() {
		return id;
	}

	public DeployResultCoverage setId(String id) {
		this.id = id;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DeployResultCoverage setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getName() {
		return name;
	}

	/**
	 * The value arrives as className but is stored in, and read back from, name.
	 */
	public DeployResultCoverage setName(String className) {
		this.name = className;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public DeployResultCoverage setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public int getLocationsTotalCount() {
		return locationsTotalCount;
	}

	public DeployResultCoverage setLocationsTotalCount(int locationsTotalCount) {
		this.locationsTotalCount = locationsTotalCount;
		return this;
	}

	public int getLocationsNotCoveredCount() {
		return locationsNotCoveredCount;
	}

	public DeployResultCoverage setLocationsNotCoveredCount(int locationsNotCoveredCount) {
		this.locationsNotCoveredCount = locationsNotCoveredCount;
		return this;
	}

	public List<CodeLocation> getDmls() {
		return dmls;
	}

	public DeployResultCoverage setDmls(List<CodeLocation> dmls) {
		this.dmls = dmls;
		return this;
	}

	public List<CodeLocation> getSoqls() {
		return soqls;
	}

	public DeployResultCoverage setSoqls(List<CodeLocation> soqls) {
		this.soqls = soqls;
		return this;
	}

}
