/*
 * Holds one code location: a line, a column, a time and an execution count. Each setter returns
 * the same object, so calls can be chained, and any number left unset stays zero.
 */
package com.raldefen.renrotix.internal.deployments.model;

public class CodeLocation {
	private int line;
	private int column;
	private double time;
	private int executions;


	public int getLine() {
		return line;
	}
	public CodeLocation setLine(int line) {
		this.line = line;
		return this;
	}
	public int getColumn() {
		return column;
	}
	public CodeLocation setColumn(int column) {
		this.column = column;
		return this;
	}
	public double getTime() {
		return time;
	}
	public CodeLocation setTime(double time) {
		this.time = time;
		return this;
	}
	public int getExecutions() {
		return executions;
	}
	public CodeLocation setExecutions(int executions) {
		this.executions = executions;
		return this;
	}

}
