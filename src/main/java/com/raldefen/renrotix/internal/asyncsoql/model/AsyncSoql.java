/*
 * Holds one Async Soql job: the query, operation, target object and external id field, two string
 * maps for field and value mapping, and the job id, status and message.
 * AsyncSoqlEntry.getAsyncSoql builds one from an entry's settings, AsyncSoqlEntry.addRun reads the
 * job id and status from one, and each run keeps one as its executed copy. Every setter returns
 * this, so calls can be chained.
 */
package com.raldefen.renrotix.internal.asyncsoql.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.HashMap;
import java.util.Map;

public class AsyncSoql implements JsonSerializable {
	private String jobId;
	private String status;
	private String message;
	private String query;
	private String operation;
	private String targetObject;
	private String targetExternalIdField;
    /**
     * Both maps start empty, and the setters replace the map reference rather than copying
     * entries. getAsyncSoql fills them with input field keys and output field values.
     */
    private Map<String, String> targetFieldMap = new HashMap<>();
    private Map<String, String> targetValueMap = new HashMap<>();
    
	public String getJobId() {
		return jobId;
	}
	public AsyncSoql setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}
	public String getStatus() {
		return status;
	}
	public AsyncSoql setStatus(String status) {
		this.status = status;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public AsyncSoql setMessage(String message) {
		this.message = message;
		return this;
	}
	public String getQuery() {
		return query;
	}
	public AsyncSoql setQuery(String query) {
		this.query = query;
		return this;
	}
	public String getOperation() {
		return operation;
	}
	public AsyncSoql setOperation(String operation) {
		this.operation = operation;
		return this;
	}
	public String getTargetObject() {
		return targetObject;
	}
	public AsyncSoql setTargetObject(String targetObject) {
		this.targetObject = targetObject;
		return this;
	}
	public String getTargetExternalIdField() {
		return targetExternalIdField;
	}
	public AsyncSoql setTargetExternalIdField(String targetExternalIdField) {
		this.targetExternalIdField = targetExternalIdField;
		return this;
	}
	public Map<String,String> getTargetFieldMap() {
		return targetFieldMap;
	}
	public AsyncSoql setTargetFieldMap(Map<String,String> targetFieldMapping) {
		this.targetFieldMap = targetFieldMapping;
		return this;
	}
	public Map<String,String> getTargetValueMap() {
		return targetValueMap;
	}
	public AsyncSoql setTargetValueMap(Map<String,String> targetValueMapping) {
		this.targetValueMap = targetValueMapping;
		return this;
	}
}
