/*
 * Background job that finds the fields of one SobjectDetails whose name or label matches a
 * wildcard pattern, ignoring case, and passes them to a consumer. run first waits out a quiet
 * period measured from patternChangeTime, then filters and delivers the matches through
 * Utils.syncExec. It runs again if setPattern or setPatternChangeTime moved patternChangeTime
 * during the search.
 */
package com.raldefen.renrotix.internal.connection.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ComboSobjectFieldSearchJob extends Job {
	private String pattern;
	/**
	 * Starts at construction time, so a job scheduled straight away still waits out the quiet
	 * period.
	 */
	private long patternChangeTime = System.currentTimeMillis();
	private Consumer<List<SobjectField>> matchedItemsConsumer;
	private SobjectDetails sobject;
	
	public ComboSobjectFieldSearchJob(SobjectDetails sobject, String pattern, Consumer<List<SobjectField>> matchedItemsConsumer) {
		super("Searching for Fields...");
		this.sobject = sobject;
		this.pattern = pattern;
		this.matchedItemsConsumer = matchedItemsConsumer;
	}
	
	public ComboSobjectFieldSearchJob setPattern(String pattern) {
		this.pattern = pattern;
		this.patternChangeTime = System.currentTimeMillis();
		return this;
	}
	
	public ComboSobjectFieldSearchJob setPatternChangeTime() {
		this.patternChangeTime = System.currentTimeMillis();
		return this;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Polls in 200 ms steps until 250 ms have passed since the last change: created at t=0 and
		// started at t=10, it sleeps to about 210, sees 250 > 210, sleeps to about 410 and then
		// goes on.
		while(patternChangeTime + 250 > System.currentTimeMillis()) {
			Dtils.sleepMs(200);
		}
		
		long searchStartTime = System.currentTimeMillis();
		List<SobjectField> matchedFields = this.sobject.getFields().stream()
				.filter(this::isSobjectFieldFiltered)
				.collect(Collectors.toList());
		Utils.syncExec(matchedItemsConsumer, matchedFields);
		
		// If pattern changed while this job is in progress, 
		// goto next round again
		if(patternChangeTime > searchStartTime )
			run(monitor);
			
		return Status.OK_STATUS;
	}

	private boolean isSobjectFieldFiltered(SobjectField field) {
		// A blank pattern keeps every field; otherwise the lowercased name and then the lowercased
		// label are tried against the trimmed, lowercased pattern.
		if(Dtils.isNotBlank(pattern)) {
			if(WildCardCompare.matches(field.getName().toLowerCase(), pattern.toLowerCase().trim()))
				return true;
			if(WildCardCompare.matches(field.getLabel().toLowerCase(), pattern.toLowerCase().trim()))
				return true;
			return false;
		}
		
		return true;
	}

}
