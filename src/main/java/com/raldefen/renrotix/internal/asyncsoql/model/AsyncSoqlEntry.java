/*
 * Holds one saved Async Soql definition: connection name, query, operation, source and target
 * objects, upsert field, field and value mappings, and the runs started from it. Its identity is
 * the generated asyncSoqlId alone; equals and hashCode use it, and AsyncSoqlContent.delete matches
 * on it. getAsyncSoql turns the mapping lists into maps for execution, and addRun records a
 * started job. deepClone makes a copy with a fresh id and no runs.
 */
package com.raldefen.renrotix.internal.asyncsoql.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AsyncSoqlEntry implements JsonSerializable {
	/**
	 * Generated when the object is built; deepClone overwrites it on the copy.
	 */
	private String asyncSoqlId = Utils.generateId("asoql");
	private String name;
	private String connName;
	private String query;
	/**
	 * New entries default to the insert operation.
	 */
	private String operation = "insert";
	private String sourceObject;
	private String targetObject;
	private String targetExternalIdField;
    private List<AsyncSoqlMappingEntry> fieldMapping = new ArrayList<>();
    private List<AsyncSoqlMappingEntry> valueMapping = new ArrayList<>();
    private List<AsyncSoqlRun> runs = new ArrayList<>();
    

	public String getQuery() {
		return query;
	}
	public AsyncSoqlEntry setQuery(String query) {
		this.query = query;
		return this;
	}
	public String getOperation() {
		return operation;
	}
	public AsyncSoqlEntry setOperation(String operation) {
		this.operation = operation;
		return this;
	}
	public String getTargetObject() {
		return targetObject;
	}
	public AsyncSoqlEntry setTargetObject(String targetObject) {
		this.targetObject = targetObject;
		return this;
	}
	public String getTargetExternalIdField() {
		return targetExternalIdField;
	}
	public AsyncSoqlEntry setTargetExternalIdField(String targetExternalIdField) {
		this.targetExternalIdField = targetExternalIdField;
		return this;
	}
	
	/**
	 * Hashes the lowercased connection name, query, operation, target object and upsert field,
	 * appended in that order. Entries that differ only in letter case, name, source object or
	 * mappings therefore give the same hash.
	 */
	public String createDedupeHash() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(Dtils.firstNotBlank(connName, "").toLowerCase());
		sb.append(Dtils.firstNotBlank(query, "").toLowerCase());
		sb.append(Dtils.firstNotBlank(operation, "").toLowerCase());
		sb.append(Dtils.firstNotBlank(targetObject, "").toLowerCase());
		sb.append(Dtils.firstNotBlank(targetExternalIdField, "").toLowerCase());
		return Dtils.getMd5FileHash(sb.toString());
	}
	public String getConnName() {
		return connName;
	}
	public AsyncSoqlEntry setConnName(String connName) {
		this.connName = connName;
		return this;
	}
	public List<AsyncSoqlMappingEntry> getFieldMapping() {
		return fieldMapping;
	}
	public AsyncSoqlEntry setFieldMapping(List<AsyncSoqlMappingEntry> fieldMapping) {
		this.fieldMapping = fieldMapping;
		return this;
	}
	public List<AsyncSoqlMappingEntry> getValueMapping() {
		return valueMapping;
	}
	public AsyncSoqlEntry setValueMapping(List<AsyncSoqlMappingEntry> valueMapping) {
		this.valueMapping = valueMapping;
		return this;
	}
	public String getName() {
		return name;
	}
	public AsyncSoqlEntry setName(String name) {
		this.name = name;
		return this;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id counts: the result is 31 * 1 + id.hashCode(), or 31 for a null id.
		result = prime * result + ((asyncSoqlId == null) ? 0 : asyncSoqlId.hashCode());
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
		AsyncSoqlEntry other = (AsyncSoqlEntry) obj;
		if (asyncSoqlId == null) {
			if (other.asyncSoqlId != null)
				return false;
		} else if (!asyncSoqlId.equals(other.asyncSoqlId))
			return false;
		return true;
	}
	public void addRun(AsyncSoql resp) {
		// The run takes the job id and status from the response plus this entry's id, which
		// cancelRuns later uses to find the entry again.
		runs.add(new AsyncSoqlRun().setJobId(resp.getJobId()).setStatus(resp.getStatus()).setAsyncSoqlId(asyncSoqlId));
	}
	
	/**
	 * The maps are built fresh on each call, so changing them leaves the entry's mapping lists as
	 * they were.
	 */
	public AsyncSoql getAsyncSoql() {
		AsyncSoql soql = new AsyncSoql();
		soql.setQuery(query);
		soql.setOperation(operation);
		soql.setTargetExternalIdField(targetExternalIdField);
		soql.setTargetObject(targetObject);
		soql.setTargetFieldMap(createMap(fieldMapping));
		soql.setTargetValueMap(createMap(valueMapping));
		return soql;
	}
	
	private Map<String,String> createMap(List<AsyncSoqlMappingEntry> entries) {
		// Maps input field to output field; two mappings with the same input field make
		// Collectors.toMap throw IllegalStateException.
		return entries.stream().collect(Collectors.toMap(e -> e.getInputField(), e -> e.getOutputField()));
	}
	public String getAsyncSoqlId() {
		return asyncSoqlId;
	}

	public AsyncSoqlEntry deepClone() {
		// JsonMapper copies the entry; then the id is regenerated and the runs are cleared, so the
		// copy is not equal to the source and starts with no history.
		AsyncSoqlEntry clone = JsonMapper.INSTANCE.deepClone(this);
		clone.asyncSoqlId = Utils.generateId("asoql");
		clone.runs = new ArrayList<>();
		return clone;
	}
	public List<AsyncSoqlRun> getRuns() {
		return runs;
	}
	public String getSourceObject() {
		return sourceObject;
	}
	public AsyncSoqlEntry setSourceObject(String sourceObject) {
		this.sourceObject = sourceObject;
		return this;
	}
}
