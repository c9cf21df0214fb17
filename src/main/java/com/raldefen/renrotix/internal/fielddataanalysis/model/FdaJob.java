/*
 * Describes one analysis job: the connection to use, which sobjects and fields to look at, options
 * for deep value analysis, an extra SOQL suffix, the number of threads, and the runs it has
 * produced. Every instance gets a fresh id when it is built, and equality and hashing use only
 * that id. deepClone copies the job through JSON and then gives the copy its own id and a new
 * name.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FdaJob {
	public static final String JOB_PREFIX = "fda-job";
	
	private String connId = null;
	/**
	 * Assigned when the object is constructed, so two jobs built separately never compare equal
	 * unless one's id is copied into the other.
	 */
	private String id = newId();
	private String name;
	private List<String> sobjects = new ArrayList<>();
	private String fields = null;
	private String deepAnalyzeFields = null;
	private boolean deepAnalyzePicklists = false;
	private String soqlSuffix;
	/**
	 * Starts at 5 unless setThreads is called.
	 */
	private int threads = 5;
	private List<FdaRun> runs = new ArrayList<>();
	
	
	private String newId() {
		// Produces ids shaped as "fda-job-" followed by whatever Utils.generateId returns.
		return JOB_PREFIX+"-"+Utils.generateId();
	}
	
	public String getName() {
		return name;
	}

	public FdaJob setName(String name) {
		this.name = name;
		return this;
	}
	
	public String getSoqlSuffix() {
		return soqlSuffix;
	}

	public FdaJob setSoqlSuffix(String whereClause) {
		this.soqlSuffix = whereClause;
		return this;
	}

	/**
	 * Uses only id, which keeps hashCode consistent with equals; FdaContent.delete depends on this
	 * to match jobs.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		FdaJob other = (FdaJob) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	
	public List<String> getSobjects() {
		return sobjects;
	}

	public FdaJob setSobjects(List<String> sobjects) {
		this.sobjects = sobjects;
		return this;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * A new id has to be set after cloning, or the copy would equal the original. The copy's name
	 * gets " Copy" added, e.g. "Weekly" becomes "Weekly Copy", and a null name becomes "null
	 * Copy".
	 */
	public FdaJob deepClone() {
		FdaJob newThis = JsonMapper.INSTANCE.deepClone(this);
		newThis.id = newId();
		newThis.setName(newThis.getName()+" Copy");
		return newThis;
	}

	public int getThreads() {
		return threads;
	}

	public FdaJob setThreads(int threads) {
		this.threads = threads;
		return this;
	}

	public String getDeepAnalyzeFields() {
		return deepAnalyzeFields;
	}

	public FdaJob setDeepAnalyzeFields(String deepAnalyzeFields) {
		this.deepAnalyzeFields = deepAnalyzeFields;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public FdaJob setConnId(String connId) {
		this.connId = connId;
		return this;
	}

	public List<FdaRun> getRuns() {
		return runs;
	}

	public FdaJob setRuns(List<FdaRun> runs) {
		this.runs = runs;
		return this;
	}

	public boolean isDeepAnalyzePicklists() {
		return deepAnalyzePicklists;
	}

	public FdaJob setDeepAnalyzePicklists(boolean deepAnalyzePicklistFields) {
		this.deepAnalyzePicklists = deepAnalyzePicklistFields;
		return this;
	}

	/**
	 * True when picklist deep analysis is switched on or deepAnalyzeFields has non-blank text.
	 * Either one is enough, and the picklist flag is checked first.
	 */
	public boolean isDeepAnalyzeValues() {
		if (isDeepAnalyzePicklists()) {
			return true;
		}
		if (Dtils.isNotBlank(this.getDeepAnalyzeFields())) {
			return true;
		}
		
		return false;
	}

	public String getFields() {
		return fields;
	}

	public FdaJob setFields(String fields) {
		this.fields = fields;
		return this;
	}

	
}
