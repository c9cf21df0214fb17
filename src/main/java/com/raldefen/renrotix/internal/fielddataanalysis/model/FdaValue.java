/*
 * Pairs a value's text with its count, which starts at 0; increment adds one and setCount replaces
 * the total.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

public class FdaValue {
	private String value;
	private int count;

	public String getValue() {
		return value;
	}

	public FdaValue setValue(String value) {
		this.value = value;
		return this;
	}

	public int getCount() {
		return count;
	}

	public FdaValue setCount(int count) {
		this.count = count;
		return this;
	}

	public void increment() {
		this.count++;
	}
	
}
