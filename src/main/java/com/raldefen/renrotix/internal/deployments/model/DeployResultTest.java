/*
 * Holds one test method's result: its class, method and namespace, whether it sees all data, the
 * run time, a success flag, and any message and stack trace. Each setter returns this, so a result
 * can be built by chained calls.
 */
package com.raldefen.renrotix.internal.deployments.model;

public class DeployResultTest {
	private String id;
	private String message;
	private String method;
	private String className;
	private String namespace;
	private boolean seeAllData;
	private String stacktrace;
	/**
	 * Unlike success, time has no explicit default and reads 0.0 until it is set.
	 */
	private double time;
	/**
	 * Starts false, so a result whose setSuccess is never called reports a failure.
	 */
	private boolean success = false;

	public String getId() {
		return id;
	}

	public DeployResultTest setId(String id) {
		this.id = id;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DeployResultTest setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public DeployResultTest setMethod(String method) {
		this.method = method;
		return this;
	}

	public String getClassName() {
		return className;
	}

	public DeployResultTest setClassName(String className) {
		this.className = className;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * The argument is named packageName but is stored as namespace.
	 */
	public DeployResultTest setNamespace(String packageName) {
		this.namespace = packageName;
		return this;
	}

	public boolean isSeeAllData() {
		return seeAllData;
	}

	public DeployResultTest setSeeAllData(boolean seeAllData) {
		this.seeAllData = seeAllData;
		return this;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public DeployResultTest setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
		return this;
	}

	public double getTime() {
		return time;
	}

	public DeployResultTest setTime(double time) {
		this.time = time;
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public DeployResultTest setSuccess(boolean success) {
		this.success = success;
		return this;
	}

}
