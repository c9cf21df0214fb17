/*
 * Describes one step of a dataload: its type and name, its input, output and status sources, the
 * field mapping, file-split and data-copy settings, and run-time state such as status, stats,
 * timestamps, collected URLs, variables and the records read from input. Setters return the step
 * for chaining, and the add helpers append to the URL lists after passing them through
 * Dtils.initList. Identity is only the id, which feeds both equals and hashCode. deepClone copies
 * the whole step and then gives the copy a new id, so a clone never equals its source.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DataloadStep  {
	// unique id of the step; deepClone assigns a new one
	private String id = UUID.randomUUID().toString();
	/**
	 * Boxed so that null can mean unset: getActive returns the raw value, while isActive maps null
	 * to true.
	 */
	private Boolean active;
	private DataloadType type;
	private String name;
	private StepSource input;
	private DataloadMapping mapping;
	private FileSplitConfig filesplit_config;
	private StepSource output;
	private StepSource status;
	private ProcessingStats stats;
	private ZonedDateTime started_at;
	private ZonedDateTime completed_at;
	private int start_delay;
	private boolean prompt_to_continue;

	private List<String> input_urls = new ArrayList<>();
	private List<String> input_backup_urls = new ArrayList<>();
	private List<String> output_urls = new ArrayList<>();
	private List<String> status_urls = new ArrayList<>();
	/**
	 * addVar writes into this map directly without initList, so it must be non-null whenever
	 * addVar is called.
	 */
	private Map<String, Object> vars = new HashMap<>();

	private RunStatus run_status;
	private String run_message;
	/**
	 * toString prints this as index+1, while DataloadRun.getFilePrefix uses the value as stored.
	 */
	private int index;

	// this list contains records as were read from input 
	private List<Record> inputRecords;

	// Data Copy config
	private DataCopyConfig datacopy_config;
	
	public String getId() {
		return id;
	}

	public DataloadStep setId(String id) {
		this.id = id;
		return this;
	}

	public Boolean getActive() {
		return active;
	}

	public DataloadStep setActive(Boolean active) {
		this.active = active;
		return this;
	}

	public DataloadType getType() {
		return type;
	}

	public DataloadStep setType(DataloadType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	public DataloadStep setName(String name) {
		this.name = name;
		return this;
	}

	public StepSource getInput() {
		return input;
	}

	public DataloadStep setInput(StepSource input) {
		this.input = input;
		return this;
	}

	public DataloadMapping getMapping() {
		return mapping;
	}

	public DataloadStep setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
		return this;
	}

	public FileSplitConfig getFilesplit_config() {
		return filesplit_config;
	}

	public DataloadStep setFilesplit_config(FileSplitConfig filesplit_config) {
		this.filesplit_config = filesplit_config;
		return this;
	}

	public StepSource getOutput() {
		return output;
	}

	public DataloadStep setOutput(StepSource output) {
		this.output = output;
		return this;
	}

	public StepSource getStatus() {
		return status;
	}

	public DataloadStep setStatus(StepSource status) {
		this.status = status;
		return this;
	}

	public ProcessingStats getStats() {
		return stats;
	}

	public DataloadStep setStats(ProcessingStats stats) {
		this.stats = stats;
		return this;
	}

	public ZonedDateTime getStarted_at() {
		return started_at;
	}

	public DataloadStep setStarted_at(ZonedDateTime startedAt) {
		this.started_at = startedAt;
		return this;
	}

	public ZonedDateTime getCompleted_at() {
		return completed_at;
	}

	public DataloadStep setCompleted_at(ZonedDateTime completedAt) {
		this.completed_at = completedAt;
		return this;
	}

	public int getStart_delay() {
		return start_delay;
	}

	public DataloadStep setStart_delay(int start_delay) {
		this.start_delay = start_delay;
		return this;
	}

	public boolean isPrompt_to_continue() {
		return prompt_to_continue;
	}

	public DataloadStep setPrompt_to_continue(boolean prompt_to_continue) {
		this.prompt_to_continue = prompt_to_continue;
		return this;
	}

	public List<String> getInput_urls() {
		return input_urls;
	}

	public DataloadStep setInput_urls(List<String> input_urls) {
		this.input_urls = input_urls;
		return this;
	}

	public List<String> getInput_backup_urls() {
		return input_backup_urls;
	}

	public DataloadStep setInput_backup_urls(List<String> input_backup_urls) {
		this.input_backup_urls = input_backup_urls;
		return this;
	}

	public List<String> getOutput_urls() {
		return output_urls;
	}

	public DataloadStep setOutput_urls(List<String> output_urls) {
		this.output_urls = output_urls;
		return this;
	}

	public List<String> getStatus_urls() {
		return status_urls;
	}

	public DataloadStep setStatus_urls(List<String> status_urls) {
		this.status_urls = status_urls;
		return this;
	}

	public Map<String, Object> getVars() {
		return vars;
	}

	public DataloadStep setVars(Map<String, Object> vars) {
		this.vars = vars;
		return this;
	}

	public RunStatus getRun_status() {
		return run_status;
	}

	public DataloadStep setRun_status(RunStatus run_status) {
		this.run_status = run_status;
		return this;
	}

	public String getRun_message() {
		return run_message;
	}

	public DataloadStep setRun_message(String run_message) {
		this.run_message = run_message;
		return this;
	}

	public int getIndex() {
		return index;
	}

	public DataloadStep setIndex(int index) {
		this.index = index;
		return this;
	}

	public List<Record> getInputRecords() {
		return inputRecords;
	}

	public DataloadStep setInputRecords(List<Record> inputRecords) {
		this.inputRecords = inputRecords;
		return this;
	}

	public String getDisplayName() {
		// A blank name shows only the type, which then must be non-null or toString throws;
		// otherwise the result reads name followed by the type in parentheses, for example Load
		// accounts (type).
		return StringUtils.isBlank(getName()) ? getType().toString()
				: new StringBuilder().append(getName()).append(" (") .append(getType()).append(")").toString();
	}
	
	public DataloadStep addOutput_url(String url) {
		output_urls = Dtils.initList(output_urls);
		output_urls.add(url);
		return this;
	}

	public Boolean isActive() {
		// Only an explicit false makes a step inactive; an unset flag counts as active.
		return active == null ? true : active;
	}
	
	public DataloadStep addInput_url(String url) {
		input_urls = Dtils.initList(input_urls);
		input_urls.add(url);
		return this;
	}

	public DataloadStep addInput_backup_url(String url) {
		input_backup_urls = Dtils.initList(input_backup_urls);
		input_backup_urls.add(url);
		return this;
	}

	public DataloadStep addStatus_url(String url){
		status_urls = Dtils.initList(status_urls);
		status_urls.add(url);
		return this;
	}

	public DataloadStep addVar(String key, Object value) {
		// An existing key is overwritten with the new value.
		vars.put(key, value);
		return this;
	}
	
	@Override
	public String toString() {
		// Adds 1 so that a step at index 0 prints as [Step#1 name (type)].
		return new StringBuilder().append("[Step#").append(index+1)
				.append(" ").append(name)
				.append(" (").append(type)
				.append(")]")
				.toString();
	}
	
	public DataloadStep deepClone() {
		// The copy gets a fresh random id after cloning, so it is distinct from the original under
		// equals and hashCode and can sit beside it in a hashed collection.
		return JsonMapper.INSTANCE.deepClone(this).setId(UUID.randomUUID().toString());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id feeds the hash, so setId or deepClone changes the result; a step should not be
		// re-identified while it is held in a HashSet or as a map key.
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
		DataloadStep other = (DataloadStep) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public DataCopyConfig getDatacopy_config() {
		return datacopy_config;
	}

	public DataloadStep setDatacopy_config(DataCopyConfig datacopy_config) {
		this.datacopy_config = datacopy_config;
		return this;
	}
	
}
