/*
 * A background job that filters field names against a wildcard pattern, ignoring case, and passes
 * the matches to a consumer through Utils.syncExec. setPattern stamps the time of each change. run
 * waits until 250 ms pass without a change, searches, and runs again if the pattern changed during
 * the search.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class FieldSearchJob extends Job {
	private List<String> availableFields;
	/**
	 * Volatile so that a pattern set from another thread is seen by the running job.
	 */
	private volatile String pattern;
	private volatile long patternChangeTime = System.currentTimeMillis();
	private Consumer<List<String>> matchedFieldsConsumer;

	public FieldSearchJob(List<String> availableFields, String pattern, Consumer<List<String>> matchedFieldsConsumer) {
		super("Searching for Fields...");
		this.availableFields = availableFields;
		this.pattern = pattern;
		this.matchedFieldsConsumer = matchedFieldsConsumer;
	}

	public FieldSearchJob setPattern(String pattern) {
		this.pattern = pattern;
		this.patternChangeTime = System.currentTimeMillis();
		return this;
	}

	public FieldSearchJob setPatternChangeTime() {
		this.patternChangeTime = System.currentTimeMillis();
		return this;
	}

	protected IStatus run(IProgressMonitor monitor) {
		// Example: a change at t=1000 with run starting at 1100 sleeps until 1350, and 1250 > 1350
		// is false, so the search begins. Each further change extends the wait.
		while (patternChangeTime + 250 > System.currentTimeMillis()) {
			Dtils.sleepMs(250);
		}

		long searchStartTime = System.currentTimeMillis();

		List<String> matchedFields = new ArrayList<>();
		// A blank pattern returns a copy of every field.
		if (Dtils.isBlank(pattern)) {
		    matchedFields = new ArrayList<>(availableFields);
		} else {
			matchedFields.addAll(availableFields.stream().filter(field -> WildCardCompare.matches(field.toLowerCase(), pattern.toLowerCase())).collect(Collectors.toList()));
		}

		Utils.syncExec(matchedFieldsConsumer, matchedFields);
		// Reruns recursively so that the consumer ends with results for the latest pattern; each
		// rerun adds a stack frame.
		if (patternChangeTime > searchStartTime)
			this.run(monitor);

		return Status.OK_STATUS;
	}

}
