/*
 * Records the outcome of deploying one component: its type, names, id and file, whether it was
 * created, changed or deleted, whether it succeeded, and any problem text with its type and
 * position. Every setter stores the value as given and returns this, so a record can be built in
 * one chained expression.
 */
package com.raldefen.renrotix.internal.deployments.model;

import java.time.ZonedDateTime;

public class DeployResultComponent {

	private boolean changed;
	private int columnNumber;
	private String componentType;
	private boolean created;
	private ZonedDateTime createdTime;
	private boolean deleted;
	private String fileName;
	private String fullName;
	private String id;
	/**
	 * Like columnNumber, this is a plain int with no range check, and zero is also what an unset
	 * record reports.
	 */
	private int lineNumber;
	private String problem;
	private boolean success;
	private String problemType;

	public boolean isChanged() {
		return changed;
	}

	public DeployResultComponent setChanged(boolean changed) {
		this.changed = changed;
		return this;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public DeployResultComponent setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
		return this;
	}

	public String getComponentType() {
		return componentType;
	}

	public DeployResultComponent setComponentType(String componentType) {
		this.componentType = componentType;
		return this;
	}

	public boolean isCreated() {
		return created;
	}

	public DeployResultComponent setCreated(boolean created) {
		this.created = created;
		return this;
	}

	public ZonedDateTime getCreatedTime() {
		return createdTime;
	}

	/**
	 * The argument named createdDate ends up in createdTime, the field that getCreatedTime
	 * returns.
	 */
	public DeployResultComponent setCreatedTime(ZonedDateTime createdDate) {
		this.createdTime = createdDate;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public DeployResultComponent setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public DeployResultComponent setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public DeployResultComponent setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getId() {
		return id;
	}

	public DeployResultComponent setId(String id) {
		this.id = id;
		return this;
	}

	public String getProblem() {
		return problem;
	}

	public DeployResultComponent setProblem(String problem) {
		this.problem = problem;
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public DeployResultComponent setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public String getProblemType() {
		return problemType;
	}

	public DeployResultComponent setProblemType(String problemType) {
		this.problemType = problemType;
		return this;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public DeployResultComponent setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
		return this;
	}

}
