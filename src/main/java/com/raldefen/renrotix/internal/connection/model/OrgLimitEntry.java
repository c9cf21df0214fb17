/*
 * Holds one named org limit for one connection: its maximum, remaining and used counts plus a used
 * percentage. Each setter returns this so calls can be chained.
 */
package com.raldefen.renrotix.internal.connection.model;

public class OrgLimitEntry {
	/**
	 * The connection is kept as a plain string here, not as the Connection object that OrgLimits
	 * holds.
	 */
	private String connection;
	private String name;
	private int max;
	private int remaining;
	private int used;
	/**
	 * Stored exactly as given; nothing in this class derives it from used and max, so a caller
	 * that updates either of those must also set this.
	 */
	private double usedPercentage;

	public int getMax() {
		return max;
	}

	public OrgLimitEntry setMax(int max) {
		this.max = max;
		return this;
	}

	public int getRemaining() {
		return remaining;
	}

	public OrgLimitEntry setRemaining(int remaining) {
		this.remaining = remaining;
		return this;
	}

	public String getName() {
		return name;
	}

	public OrgLimitEntry setName(String name) {
		this.name = name;
		return this;
	}

	public int getUsed() {
		return used;
	}

	public OrgLimitEntry setUsed(int used) {
		this.used = used;
		return this;
	}

	public double getUsedPercentage() {
		return usedPercentage;
	}

	public OrgLimitEntry setUsedPercentage(double usedPercentage) {
		this.usedPercentage = usedPercentage;
		return this;
	}

	public String getConnection() {
		return connection;
	}

	public OrgLimitEntry setConnection(String connection) {
		this.connection = connection;
		return this;
	}

}
