/*
 * Holds the field statistics produced by one run, tagged with its run, job and connection ids.
 * getStats hands out exactly one FdaField for each sobject and field pair: it creates the entry on
 * first request and records it in both the serialized fields list and a transient lookup map.
 * Equality and hashing use only runId.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FdaResult {
	private String runId;
	private String jobId;
	private String connId;
	private List<FdaField> fields = new ArrayList<>();

	/**
	 * Marked transient and filled only by getStats; fields passed in through setFields are not
	 * added here, so a later getStats call for one of them creates a new entry.
	 */
	private transient Map<String, FdaField> fieldsMap = Dtils.newMapIgnoreCase();

	public List<FdaField> getFields() {
		return fields;
	}

	public FdaResult setFields(List<FdaField> fields) {
		this.fields = fields;
		return this;
	}

	/**
	 * synchronized so that concurrent workers asking for the same key get the same instance
	 * instead of adding duplicates. The key joins the two names with a dot, e.g. Account and Name
	 * give "Account.Name". On a miss, the new FdaField is filled from the sobject and field
	 * metadata and added to both fields and fieldsMap.
	 */
	public synchronized FdaField getStats(SobjectDetails sobject, SobjectField fld) {
		String key = sobject.getName() + "." + fld.getName();
		FdaField statsObj = fieldsMap.get(key);
		if (statsObj == null) {
			statsObj = new FdaField();
			statsObj.setSobjectName(sobject.getName());
			statsObj.setSobjectLabel(sobject.getLabel());
			statsObj.setFieldName(fld.getName());
			statsObj.setFieldLabel(fld.getLabel());
			statsObj.setFieldType(fld.getTypeExtended());
			statsObj.setFieldCreatedBy(fld.getCreatedByName());
			statsObj.setFieldCreatedDate(fld.getCreatedDate());
			statsObj.setFieldModifiedBy(fld.getLastModifiedByName());
			statsObj.setFieldModifiedDate(fld.getLastModifiedDate());
			fields.add(statsObj);
			fieldsMap.put(key, statsObj);
		}

		return statsObj;
	}

	/**
	 * Only runId contributes, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getRunId() == null) ? 0 : getRunId().hashCode());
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
		FdaResult other = (FdaResult) obj;
		if (getRunId() == null) {
			if (other.getRunId() != null)
				return false;
		} else if (!getRunId().equals(other.getRunId()))
			return false;
		return true;
	}
	
	public String getRunId() {
		return runId;
	}

	public String getJobId() {
		return jobId;
	}

	public FdaResult setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	public FdaResult setRunId(String runId) {
		this.runId = runId;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public FdaResult setConnId(String connId) {
		this.connId = connId;
		return this;
	}

}
