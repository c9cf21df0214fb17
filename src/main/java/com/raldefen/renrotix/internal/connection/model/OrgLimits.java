/*
 * Collects the limit entries of one Connection; add appends to whichever list is current.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class OrgLimits {
	private Connection connection;
	/**
	 * Starts empty so add works without setEntries. setEntries swaps in the caller's list and
	 * later add calls write into it, so that list must be mutable and non-null.
	 */
	private List<OrgLimitEntry> entries = new ArrayList<>();

	public List<OrgLimitEntry> getEntries() {
		return entries;
	}

	public OrgLimits setEntries(List<OrgLimitEntry> limits) {
		this.entries = limits;
		return this;
	}

	public Connection getConnection() {
		return connection;
	}

	public OrgLimits setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public OrgLimits add(OrgLimitEntry limitEntry) {
		this.entries.add(limitEntry);
		return this;
	}

}
