/*
 * Records the state of one execution of a dataload: environment and ids, timestamps, status,
 * message and stack trace lines, the current step index, a variables map and per-source API call
 * counts. Setters return the run for chaining. Equality and hashing depend only on id, which stays
 * null until setId is called, so two runs that both lack an id compare equal. getRunDir reads the
 * run.dir entry from vars, and getFilePrefix builds a per-step output name from the dataload and
 * step names, so both need vars and dataload to be populated first.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataloadRun {

	private String id;
	private Environment env;
	private String process_id;
	private String dataload_id;
	/**
	 * started_at and updated_at take the construction time, while completed_at and cancelled_at
	 * stay null until set.
	 */
	private ZonedDateTime started_at = ZonedDateTime.now();
	private ZonedDateTime updated_at = ZonedDateTime.now();
	private ZonedDateTime completed_at;
	private ZonedDateTime cancelled_at;
	private RunStatus status = RunStatus.created;
	private String message;
	private String task;
	private List<String> stacktrace;
	private Dataload dataload;
	private Integer processing_step_index;
	private Map<String, Object> vars = new HashMap<>();
	private String dataload_run_file;
	private int run_num;

	// dry run by default is false
	private boolean dry_run;

	/**
	 * Keyed by data source name, then by call type, mapping to the call count kept by
	 * incrementApi.
	 */
	private Map<String, Map<String, Long>> api_usage = new HashMap<>();

	// default notification configuration to send emails or slack
	private DataloadNotifications default_notifications;

	public String getId() {
		return id;
	}

	public DataloadRun setId(String id) {
		this.id = id;
		return this;
	}

	public Environment getEnv() {
		return env;
	}

	public DataloadRun setEnv(Environment env) {
		this.env = env;
		return this;
	}

	public String getProcess_id() {
		return process_id;
	}

	public DataloadRun setProcess_id(String process_id) {
		this.process_id = process_id;
		return this;
	}

	public String getDataload_id() {
		return dataload_id;
	}

	public DataloadRun setDataload_id(String dataload_id) {
		this.dataload_id = dataload_id;
		return this;
	}

	public ZonedDateTime getStarted_at() {
		return started_at;
	}

	public DataloadRun setStarted_at(ZonedDateTime started_at) {
		this.started_at = started_at;
		return this;
	}

	public ZonedDateTime getUpdated_at() {
		return updated_at;
	}

	public DataloadRun setUpdated_at(ZonedDateTime updated_at) {
		this.updated_at = updated_at;
		return this;
	}

	public ZonedDateTime getCompleted_at() {
		return completed_at;
	}

	public DataloadRun setCompleted_at(ZonedDateTime completed_at) {
		this.completed_at = completed_at;
		return this;
	}

	public ZonedDateTime getCancelled_at() {
		return cancelled_at;
	}

	public DataloadRun setCancelled_at(ZonedDateTime cancelled_at) {
		this.cancelled_at = cancelled_at;
		return this;
	}

	public RunStatus getStatus() {
		return status;
	}

	public DataloadRun setStatus(RunStatus status) {
		this.status = status;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DataloadRun setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getTask() {
		return task;
	}

	public DataloadRun setTask(String task) {
		this.task = task;
		return this;
	}

	public List<String> getStacktrace() {
		return stacktrace;
	}

	public DataloadRun setStacktrace(List<String> stacktrace) {
		this.stacktrace = stacktrace;
		return this;
	}

	public Dataload getDataload() {
		return dataload;
	}

	public DataloadRun setDataload(Dataload dataload) {
		this.dataload = dataload;
		return this;
	}

	public Integer getProcessing_step_index() {
		return processing_step_index;
	}

	public DataloadRun setProcessing_step_index(Integer processing_step_index) {
		this.processing_step_index = processing_step_index;
		return this;
	}

	public Map<String, Object> getVars() {
		return vars;
	}

	public DataloadRun setVars(Map<String, Object> vars) {
		this.vars = vars;
		return this;
	}

	public String getDataload_run_file() {
		return dataload_run_file;
	}

	public DataloadRun setDataload_run_file(String dataload_run_file) {
		this.dataload_run_file = dataload_run_file;
		return this;
	}

	public int getRun_num() {
		return run_num;
	}

	public DataloadRun setRun_num(int run_num) {
		this.run_num = run_num;
		return this;
	}

	public boolean isDry_run() {
		return dry_run;
	}

	public DataloadRun setDry_run(boolean dry_run) {
		this.dry_run = dry_run;
		return this;
	}

	public Map<String, Map<String, Long>> getApi_usage() {
		return api_usage;
	}

	public DataloadRun setApi_usage(Map<String, Map<String, Long>> api_usage) {
		this.api_usage = api_usage;
		return this;
	}

	public DataloadNotifications getDefault_notifications() {
		return default_notifications;
	}

	public DataloadRun setDefault_notifications(DataloadNotifications default_notifications) {
		this.default_notifications = default_notifications;
		return this;
	}

	public String getStacktraceString() {
		if (stacktrace == null)
			return null;

		// Joins the lines with a newline and no trailing newline; an empty list gives an empty
		// string, and a null list gives null.
		return stacktrace.stream().collect(Collectors.joining("\n"));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// setId changes this hash, so the id should be set before the run is put into a hashed
		// collection.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataloadRun other = (DataloadRun) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// dataload_name prints as empty rather than null when no dataload is attached.
		return "DataloadRun [id=" + id + ", dataload_id=" + dataload_id + ", started_at=" + started_at + ", status=" + status + ", message=" + message + ", dataload_name=" + (dataload == null ? "" : dataload.getName())
				+ "]";
	}

	/**
	 * Synchronized on the run so parallel callers don't lose increments in the plain HashMaps. For
	 * example, the first call for a source and type creates the inner map and stores 1, and the
	 * next call stores 2.
	 */
	public synchronized void incrementApi(String dsName, String type) {
		Map<String, Long> map = api_usage.get(dsName);
		if (map == null) {
			map = new HashMap<>();
			api_usage.put(dsName, map);
		}

		Long count = map.get(type);
		if (count == null)
			count = 0L;

		count = count + 1L;
		map.put(type, count);
	}

	public String getRunDir() {
		// The cast throws ClassCastException if run.dir was stored as a non-String, and the method
		// returns null when the key is absent.
		return (String) vars.get("run.dir");
	}

	// we would use the same name for all the outputs generated for the step in a particular run
	public String getFilePrefix(DataloadStep step) {
		// Each name is made path-friendly, lower-cased and stripped of hyphens, giving
		// dataload-<name>-step<index>-<stepname> with the index as stored on the step rather than
		// the index+1 shown by DataloadStep.toString. If no dataload is attached,
		// dataload.getName() throws NullPointerException.
		return new StringBuilder().append("dataload-").append(Dtils.toFriendlyPath(dataload.getName()).toLowerCase().replace("-", "")).append("-step").append(step.getIndex()).append("-")
				.append(Dtils.toFriendlyPath(step.getName()).toLowerCase().replace("-", "")).toString();
	}
}
