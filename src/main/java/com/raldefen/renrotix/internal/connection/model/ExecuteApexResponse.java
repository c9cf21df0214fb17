/*
 * Wraps the result of executing anonymous Apex together with the source that was run, a debug log,
 * its raw text and the time taken. The compile and run status, error position and exception
 * details are read straight from the wrapped ExecuteAnonymousResult, so those getters need a
 * non-null result. toString shows only the wrapped result.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.sforce.soap.apex.ExecuteAnonymousResult;

public class ExecuteApexResponse implements JsonSerializable {
	private String apex;
	private ExecuteAnonymousResult result;
	private String logText;
	private DebugLog debugLog;
	/**
	 * Stays zero until setTimeTaken is called.
	 */
	private int timeTaken;

	public ExecuteApexResponse(String apex, ExecuteAnonymousResult result) {
		this.apex = apex;
		this.result = result;
	}

	public int getColumn() {
		return result.getColumn();
	}

	public String getCompileProblem() {
		return result.getCompileProblem();
	}

	public boolean isCompiled() {
		return result.isCompiled();
	}

	public String getExceptionMessage() {
		return result.getExceptionMessage();
	}

	public String getExceptionStackTrace() {
		return result.getExceptionStackTrace();
	}

	public int getLine() {
		return result.getLine();
	}

	public boolean isSuccess() {
		return result.isSuccess();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExecuteAnonymousResponse [result=");
		builder.append(result);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns void, as setTimeTaken does, so these two setters cannot be chained like the others.
	 */
	public void setDebugLog(DebugLog log) {
		this.debugLog = log;
	}

	public DebugLog getDebugLog() {
		return debugLog;
	}

	public void setTimeTaken(int timeTaken) {
		this.timeTaken = timeTaken;
	}

	public int getTimeTaken() {
		return timeTaken;
	}

	public String getApex() {
		return apex;
	}

	public ExecuteApexResponse setApex(String apex) {
		this.apex = apex;
		return this;
	}

	public String getLogText() {
		return logText;
	}

	public ExecuteApexResponse setLogText(String logText) {
		this.logText = logText;
		return this;
	}
}
