/*
 * Wraps the Metadata API deploy result and derives from it success, per-component errors, a
 * readable error report and warnings. Component failures and successes are read from the result's
 * details, and a result without details yields empty lists everywhere.
 */
package com.raldefen.common.sfdc.model;

import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployStatus;
import com.sforce.soap.metadata.RunTestFailure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps the Metadata API deploy result and formats its errors and warnings.
 */
public class DeployResult {
	private final com.sforce.soap.metadata.DeployResult result;

	public DeployResult(com.sforce.soap.metadata.DeployResult result) {
		this.result = result;
	}

	public com.sforce.soap.metadata.DeployResult getResult() {
		return result;
	}

	public DeployStatus getStatus() {
		return result.getStatus();
	}

	public boolean isDone() {
		return result.isDone();
	}

	/**
	 * A result built locally (no status, e.g. from renames) succeeds when no component failed.
	 */
	public boolean isSuccess() {
		return result.getStatus() == null ? getFailures().isEmpty() : result.isSuccess();
	}

	private List<DeployMessage> getFailures() {
		DeployDetails details = result.getDetails();
		// Absent details give a new empty list, otherwise a fixed-size list over the failures
		// array.
		return details == null ? new ArrayList<>() : Arrays.asList(details.getComponentFailures());
	}

	/**
	 * Problems of the failed components with the given full name.
	 */
	public List<String> getErrors(String fullName) {
		// Matching ignores case, so "account.foo__c" finds failures reported for "Account.Foo__c";
		// no match gives an empty list.
		return getFailures().stream().filter(m -> StringUtils.equalsIgnoreCase(m.getFullName(), fullName))
				.map(DeployMessage::getProblem).collect(Collectors.toList());
	}

	public String getErrorDetails() {
		List<String> lines = new ArrayList<>();
		// The overall error message, when present, comes first, then one line per component
		// failure, then one per failed test.
		if (StringUtils.isNotBlank(result.getErrorMessage()))
			lines.add(result.getErrorMessage());
		for (DeployMessage msg : getFailures()) {
			lines.add(StringUtils.defaultString(msg.getFileName(), msg.getFullName())
					+ (msg.getLineNumber() > 0 ? " (line " + msg.getLineNumber() + ")" : "") + ": " + msg.getProblem());
		}
		DeployDetails details = result.getDetails();
		if (details != null && details.getRunTestResult() != null) {
			for (RunTestFailure test : details.getRunTestResult().getFailures()) {
				lines.add("Test " + test.getName() + "." + test.getMethodName() + ": " + test.getMessage());
			}
		}
		// An empty string when nothing failed.
		return String.join("\n", lines);
	}

	/**
	 * Problems reported on components that were deployed, i.e. warnings.
	 */
	public List<String> getMessages() {
		DeployDetails details = result.getDetails();
		if (details == null)
			return new ArrayList<>();
		// Only successes carrying a non-blank problem text are reported, each as "fullName:
		// problem".
		return Stream.of(details.getComponentSuccesses()).filter(m -> StringUtils.isNotBlank(m.getProblem()))
				.map(m -> m.getFullName() + ": " + m.getProblem()).collect(Collectors.toList());
	}

	public String getWarningDetails() {
		List<String> messages = getMessages();
		// Null rather than an empty string when there are no warnings.
		return messages.isEmpty() ? null : String.join("\n", messages);
	}
}
