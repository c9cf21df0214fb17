/*
 * Background job that keeps the SobjectSummary entries whose lowercase display label contains the
 * pattern, and hands them to a consumer through Utils.syncExec. Like the field search job, it
 * first waits until 250 ms have passed since patternChangeTime. It then filters, delivers the
 * result, and runs again if the pattern changed mid-search.
 */
package com.raldefen.renrotix.internal.connection.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ComboSobjectSearchJob extends Job {
	private String pattern;
	private long patternChangeTime = System.currentTimeMillis();
	private Consumer<List<SobjectSummary>> matchedObjectsConsumer;
	private List<SobjectSummary> availableSobjects;
	
	public ComboSobjectSearchJob(List<SobjectSummary> availableSobjects, String pattern,
			Consumer<List<SobjectSummary>> matchedObjectsConsumer) {
		super("Searching for Objects...");
		this.availableSobjects = availableSobjects;
		// Lowercased once here, because isSobjectFiltered compares it against
		// getLowerDisplayLabel.
		this.pattern = Dtils.firstNotBlank(pattern, "").toLowerCase();
		this.matchedObjectsConsumer = matchedObjectsConsumer;
	}

	public ComboSobjectSearchJob setPattern(String pattern) {
		// Unlike the constructor, this stores the pattern as given, without lowercasing.
		this.pattern = pattern;
		this.patternChangeTime = System.currentTimeMillis();
		return this;
	}
	
	public ComboSobjectSearchJob setPatternChangeTime() {
		this.patternChangeTime = System.currentTimeMillis();
		return this;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		while(patternChangeTime + 250 > System.currentTimeMillis()) {
			Dtils.sleepMs(200);
		}
		
		long searchStartTime = System.currentTimeMillis();
		List<SobjectSummary> matchedObjects = this.availableSobjects.stream()
				.filter(this::isSobjectFiltered)
				.collect(Collectors.toList());
		
		// If pattern changed while this job is in progress, 
		// goto next round again
		Utils.syncExec(matchedObjectsConsumer, matchedObjects);
		// Reruns with the newer pattern when it changed after this round began, so the consumer
		// receives a second result list.
		if(patternChangeTime > searchStartTime )
			run(monitor);
			
		return Status.OK_STATUS;
	}

	private boolean isSobjectFiltered(SobjectSummary summary) {
		// Substring match, not a wildcard: pattern "acc" keeps a label lowered to "account"; a
		// blank pattern keeps every entry.
		if(Dtils.isNotBlank(pattern))
			return summary.getLowerDisplayLabel().contains(pattern);
		return true;
	}

}
