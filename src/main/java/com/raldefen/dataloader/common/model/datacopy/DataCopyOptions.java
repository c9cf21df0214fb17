/*
 * Holds run-wide settings for a data copy, with defaults set at declaration: all six disable flags
 * start true, both save-file flags start false, threads starts at 5 and write_batch_size at 200.
 * Each setter stores its argument unchecked and returns this for chaining.
 */
package com.raldefen.dataloader.common.model.datacopy;

public class DataCopyOptions {
	/**
	 * Default upsert field name, used when the caller sets none. The fields have package access,
	 * so classes in this package can read them without the getters.
	 */
	String upsert_field = "Renrotix_DataCopy_Id__c";

	/**
	 * Each disable flag defaults to true, so a fresh options object asks for all six to be turned
	 * off unless a setter clears one.
	 */
	boolean disable_triggers = true;

	boolean disable_validation_rules = true;

	boolean disable_workflows = true;

	boolean disable_duplicate_rules = true;

	boolean disable_required_fields = true;

	boolean disable_process_flows = true;

	/**
	 * These are primitive booleans, so both save flags default to false without an initializer.
	 */
	boolean save_input_data_files;

	boolean save_output_data_files;

	/**
	 * No range check is made: setThreads(0) or a negative value is stored as given, and so is a
	 * write_batch_size of 0.
	 */
	int threads = 5;
	
	int write_batch_size = 200;
	
	public String getUpsert_field() {
		return upsert_field;
	}

	public DataCopyOptions setUpsert_field(String upsert_field) {
		this.upsert_field = upsert_field;
		return this;
	}

	public boolean isDisable_triggers() {
		return disable_triggers;
	}

	public DataCopyOptions setDisable_triggers(boolean disable_triggers) {
		this.disable_triggers = disable_triggers;
		return this;
	}

	public boolean isDisable_validation_rules() {
		return disable_validation_rules;
	}

	public DataCopyOptions setDisable_validation_rules(boolean disable_validation_rules) {
		this.disable_validation_rules = disable_validation_rules;
		return this;
	}

	public boolean isDisable_workflows() {
		return disable_workflows;
	}

	public DataCopyOptions setDisable_workflows(boolean disable_workflows) {
		this.disable_workflows = disable_workflows;
		return this;
	}

	public boolean isDisable_duplicate_rules() {
		return disable_duplicate_rules;
	}

	public DataCopyOptions setDisable_duplicate_rules(boolean disable_duplicate_rules) {
		this.disable_duplicate_rules = disable_duplicate_rules;
		return this;
	}

	public boolean isDisable_required_fields() {
		return disable_required_fields;
	}

	public DataCopyOptions setDisable_required_fields(boolean disable_required_fields) {
		this.disable_required_fields = disable_required_fields;
		return this;
	}

	public boolean isDisable_process_flows() {
		return disable_process_flows;
	}

	public DataCopyOptions setDisable_process_flows(boolean disable_process_flows) {
		this.disable_process_flows = disable_process_flows;
		return this;
	}

	public boolean isSave_input_data_files() {
		return save_input_data_files;
	}

	public DataCopyOptions setSave_input_data_files(boolean save_input_data_files) {
		this.save_input_data_files = save_input_data_files;
		return this;
	}

	public boolean isSave_output_data_files() {
		return save_output_data_files;
	}

	public DataCopyOptions setSave_output_data_files(boolean save_output_data_files) {
		this.save_output_data_files = save_output_data_files;
		return this;
	}
	public int getThreads() {
		return threads;
	}
	public DataCopyOptions setThreads(int threads) {
		this.threads = threads;
		return this;
	}
	public int getWrite_batch_size() {
		return write_batch_size;
	}
	public DataCopyOptions setWrite_batch_size(int write_batch_size) {
		this.write_batch_size = write_batch_size;
		return this;
	}
}
