/*
 * Holds the input, options and paging state of one query run, on top of the record set it
 * inherits. A run starts either from query text or, through the type-and-id overload of
 * setNewInput, from a single record, and isSingleRecordMode tells the two apart by whether soql is
 * null. Both setNewInput overloads clear fetched records and paging state, so one instance can be
 * reused for the next run. Setters return this for chaining, and getQueryOptions turns three of
 * the flags into execution options.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;

import java.util.List;
import java.util.stream.Collectors;

public class SoqlQueryState extends SfdcRecordSet {
	/**
	 * Read when each instance is created, so changing it affects only instances built afterwards.
	 */
	public static int default_batchsize = 2000;
	
	private String soql;
	private String processedSoql;
	private String listViewId;
	private String type;
	private String id;
	
	private Connection connection;

	private boolean countQuery;
	private int batchSize=default_batchsize;
	private boolean includeDeleted;
	private boolean queryPassThrough;
	private boolean rawOutput;
	private boolean toolingApi;
	
	private int executionTime=0;
	
	private String rawResponse;

	public SoqlQueryState() {
		
	}
	
	public SoqlQueryState(Connection connection, String soql) {
		this.connection = connection;
		this.soql = soql; 
	}

	/**
	 * Carries over the connection, query text, list view, type, sobject and the batch, deleted,
	 * pass-through and tooling flags; id, processedSoql, countQuery, rawOutput, execution time,
	 * raw response and fetched rows start at their defaults.
	 */
	public SoqlQueryState(SoqlQueryState currentState) {
		this.connection = currentState.connection;
		this.batchSize = currentState.batchSize;
		this.includeDeleted = currentState.includeDeleted;
		this.listViewId = currentState.listViewId;
		this.queryPassThrough = currentState.queryPassThrough;
		this.sobject = currentState.sobject;
		this.soql = currentState.soql;
		this.toolingApi = currentState.toolingApi;
		this.type = currentState.type;
	}
	
	public String getSoql() {
		return soql;
	}
	
	public SoqlQueryState setSoql(String soql) {
		this.soql = soql;
		return this;
	}

	public Connection getConnection() {
		return connection;
	}

	public SoqlQueryState setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * Keeps batchSize and includeDeleted from the previous run; only type, id, countQuery and the
	 * result and paging state are reset, with totalSize set to -1 and the fetched size set to 0.
	 */
	public void setNewInput(Connection connection, String soql) {
		this.connection = connection;
		this.soql = soql;
		this.type = null;
		this.id = null;
		this.totalSize=-1;
		setFetchedSize(0);
		done = false;
		nextPageUrl = null;
		countQuery = false;
		super.clear();
	}

	/**
	 * Single-record input sets soql to null, which is what isSingleRecordMode checks. Unlike the
	 * query overload, this one also sets batchSize to -1 and turns includeDeleted off.
	 */
	public void setNewInput(Connection connection, String type, String id) {
		this.connection = connection;
		this.soql = null;
		this.type = type;
		this.id = id;
		this.totalSize=-1;
		setFetchedSize(0);
		batchSize=-1;
		includeDeleted=false;
		done = false;
		nextPageUrl = null;
		countQuery = false;
		super.clear();
	}

	public boolean isCountQuery() {
		return countQuery;
	}

	public SoqlQueryState setCountQuery(boolean countQuery) {
		this.countQuery = countQuery;
		
		return this;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public SoqlQueryState setBatchSize(int batchSize) {
		this.batchSize = batchSize;
		return this;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	public SoqlQueryState setIncludeDeleted(boolean queryAll) {
		this.includeDeleted = queryAll;
		return this;
	}
	
	/**
	 * True for any state whose soql is null, including one built by the no-argument constructor
	 * before setSoql is called.
	 */
	public boolean isSingleRecordMode() {
		if(soql==null) {
			return true;
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}
	
	public SoqlQueryState setType(String type) {
		this.type =type;
		return this;
	}
	
	/**
	 * Delegates to the inherited sobject, so that must be set before this is called.
	 */
	public SobjectField getSfdcField(String field) {
		return sobject.getField(field);
	}
	
	/**
	 * Each of these three builds a new list on every call by filtering getRecords(), so adding to
	 * or removing from the returned list leaves the set unchanged, while the records themselves
	 * are shared.
	 */
	public List<SfdcRecord> getNewRecords() {
		return getRecords().stream().filter(rec -> rec.isNew()).collect(Collectors.toList());
	}
	
	public List<SfdcRecord> getUpdatedRecords() {
		return getRecords().stream().filter(rec -> rec.isUpdated()).collect(Collectors.toList());
	}
	
	public List<SfdcRecord> getDeletedRecords() {
		return getRecords().stream().filter(rec -> rec.isDeleted()).collect(Collectors.toList());
	}

	public String getListViewId() {
		return listViewId;
	}

	public SoqlQueryState setListViewId(String listViewId) {
		this.listViewId = listViewId;
		return this;
	}

	public String getProcessedSoql() {
		return processedSoql;
	}

	public SoqlQueryState setProcessedSoql(String processedSoql) {
		this.processedSoql = processedSoql;
		return this;
	}

	public boolean isQueryPassThrough() {
		return queryPassThrough;
	}
	
	public SoqlQueryState setQueryPassThrough(boolean queryPassThrough) {
		this.queryPassThrough = queryPassThrough;
		return this;
	}

	public boolean isToolingApi() {
		return toolingApi;
	}

	public SoqlQueryState setToolingApi(boolean toolingApi) {
		this.toolingApi = toolingApi;
		return this;
	}

	/**
	 * Built fresh on each call from includeDeleted, queryPassThrough and toolingApi only;
	 * batchSize, countQuery and rawOutput are not passed into the options.
	 */
	public ScriptExecutionOptions getQueryOptions() {
		return new ScriptExecutionOptions()
				.setIncludeDeletedRecords(includeDeleted)
				.setExecuteDirect(queryPassThrough)
				.setUseToolingApi(toolingApi)
				;
	}

	public int getExecutionTime() {
		return executionTime;
	}

	public SoqlQueryState setExecutionTime(int executionTime) {
		this.executionTime = executionTime;
		return this;
	}

	public boolean isRawOutput() {
		return rawOutput;
	}

	public SoqlQueryState setRawOutput(boolean rawOutput) {
		this.rawOutput = rawOutput;
		return this;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public SoqlQueryState setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
		return this;
	}
	
}
