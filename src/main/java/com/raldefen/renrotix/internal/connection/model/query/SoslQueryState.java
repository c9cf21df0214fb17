/*
 * Holds the search text, the connection and a list of record sets as the results of one search
 * run, with chainable setters.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class SoslQueryState {
	
	private String sosl;

	private Connection connection;
	private List<SfdcRecordSet> results = new ArrayList<SfdcRecordSet>();

	public SoslQueryState() {
		
	}
	
	public SoslQueryState(Connection connection, String soql) {
		this.connection = connection;
		this.sosl = soql;
	}

	
	public String getSosl() {
		return sosl;
	}
	
	public SoslQueryState setSosl(String soql) {
		this.sosl = soql;
		return this;
	}

	public Connection getConnection() {
		return connection;
	}

	public SoslQueryState setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * Replaces results with a new empty list rather than clearing it, so lists obtained earlier
	 * from getResults keep the previous run's sets.
	 */
	public void setNewInput(Connection connection, String soql) {
		this.connection = connection;
		this.sosl = soql;
		results = new ArrayList<SfdcRecordSet>();
	}

	public List<SfdcRecordSet> getResults() {
		return results;
	}

	public SoslQueryState setResults(List<SfdcRecordSet> results) {
		this.results = results;
		return this;
	}

}
