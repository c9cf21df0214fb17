/*
 * Carries the settings for a single dataload start as a fluent builder, with every setter
 * returning this so calls can be chained. By default a new instance includes default
 * notifications, monitors status and uses the workspace dataloads directory read at construction.
 * Prompts are not suppressed, debug, dry-run and DML are off, and there is no finished-run
 * consumer.
 */
package com.raldefen.renrotix.internal.dataload;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.function.Consumer;

public class DataloadRunnerOptions {
	private boolean includeDefaultNotifications = true;
	/**
	 * When true, the Salesforce confirmation dialog is skipped for every run.
	 */
	private boolean noPrompts;
	/**
	 * Receives the run after the dataloader returns, with status and message copied from the run
	 * file; it is not called if the dataloader throws.
	 */
	private Consumer<DataloadRun> finishedRunConsumer;
	private boolean debug;
	private boolean dryRun;
	private boolean monitorStatus = true;
	/**
	 * Being non-blank by default, this keeps the DML dataloads directory from being used unless a
	 * caller clears it.
	 */
	private String dataloadsDir = WorkspaceManager.INSTANCE.getDataloadsDir();
	/**
	 * DML runs also skip the confirmation dialog, and, when this directory is blank, load their
	 * dataload file from the DML dataloads directory.
	 */
	private boolean dml;

	public boolean isIncludeDefaultNotifications() {
		return includeDefaultNotifications;
	}

	public DataloadRunnerOptions setIncludeDefaultNotifications(boolean includeDefaultNotifications) {
		this.includeDefaultNotifications = includeDefaultNotifications;
		return this;
	}

	public boolean isNoPrompts() {
		return noPrompts;
	}

	public DataloadRunnerOptions setNoPrompts(boolean noPrompts) {
		this.noPrompts = noPrompts;
		return this;
	}

	public Consumer<DataloadRun> getFinishedRunConsumer() {
		return finishedRunConsumer;
	}

	public DataloadRunnerOptions setFinishedRunConsumer(Consumer<DataloadRun> finishedRunConsumer) {
		this.finishedRunConsumer = finishedRunConsumer;
		return this;
	}

	public boolean isDebug() {
		return debug;
	}

	public DataloadRunnerOptions setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public DataloadRunnerOptions setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
		return this;
	}


	public boolean isMonitorStatus() {
		return monitorStatus;
	}

	public DataloadRunnerOptions setMonitorStatus(boolean monitorStatus) {
		this.monitorStatus = monitorStatus;
		return this;
	}

	public String getDataloadsDir() {
		return dataloadsDir;
	}

	public DataloadRunnerOptions setDataloadsDir(String dataloadsHomeDir) {
		this.dataloadsDir = dataloadsHomeDir;
		return this;
	}

	public boolean isDml() {
		return dml;

	}

	public DataloadRunnerOptions setDml(boolean dml) {
		this.dml = dml;
		return this;
	}
}
