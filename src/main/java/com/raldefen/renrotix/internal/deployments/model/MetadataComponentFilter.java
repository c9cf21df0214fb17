/*
 * Decides whether a metadata component passes a filter made of origin by namespace, four text
 * fields checked through Searcher objects, and inclusive ranges for the created and modified
 * dates. The public fields hold the filter state, but the searchers copy the text fields only when
 * updateSearchers runs, so it must be called after changing name, parent, createdBy or modifiedBy
 * and before isMatches. The first failing test returns false at once.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.Searcher;

import java.time.ZonedDateTime;

public class MetadataComponentFilter {
	public boolean showOrgLocal = true;
	public boolean showPackagedApps = false;
	public String name;
	public String parent;
	
	public String createdBy;
	public ZonedDateTime createdDateFrom;
	public ZonedDateTime createdDateTo;
	
	public String modifiedBy;
	public ZonedDateTime modifiedDateFrom;
	public ZonedDateTime modifiedDateTo;
	
	
	// transient searchers, refreshed by updateSearchers
	transient private Searcher nameSearcher = new Searcher(true);
	transient private Searcher parentSearcher = new Searcher(true);
	transient private Searcher createdBySearcher = new Searcher(true);
	transient private Searcher modifiedBySearcher = new Searcher(true);
	
	public void updateSearchers() {
		nameSearcher.setQuery(name);
		parentSearcher.setQuery(parent);
		createdBySearcher.setQuery(createdBy);
		modifiedBySearcher.setQuery(modifiedBy);
	}
	
	/**
	 * A null component never matches. With both origin flags true, or both false, no origin test
	 * rejects anything, because each inner check needs its own flag set.
	 */
	public boolean isMatches(String namespace, MetadataResource comp) {
		if (comp == null) {
			return false;
		}
		
		
		// only filter by origin when not both org local and packaged components are shown
		if (!showOrgLocal || !showPackagedApps) {
			// if showOrgLocal is on and component is from app, return false
			
			
			if (this.showOrgLocal && !Dtils.isBlank(comp.getNamespace()) && !MetadataUtils.isOrgLocal(namespace, comp.getNamespace())) {
				// In org-local mode a component is kept if its namespace is blank or MetadataUtils
				// treats it as local for the given namespace; any other namespace is dropped.
				return false;
			}
			
			// Packaged mode is the mirror case: blank or local namespaces are dropped, so only
			// other namespaces remain.
			if (this.showPackagedApps && (Dtils.isBlank(comp.getNamespace()) || MetadataUtils.isOrgLocal(namespace, comp.getNamespace()))) {
				return false;
			}
		}
		
		if (!isTextMatches(nameSearcher, comp.getName()))  {
			return false;
		}
		
		if (!isTextMatches(parentSearcher, comp.getParent())) {
			return false;
		}
		
		if (!isTextMatches(createdBySearcher, comp.getCreatedByName())) {
			return false;
		}
		
		if (!isTextMatches(modifiedBySearcher, comp.getLastModifiedByName())) {
			return false;
		}
		
		// When a bound is set, a component with no date fails; a date equal to the bound passes
		// because isBefore and isAfter are strict.
		if (createdDateFrom != null) {
			if (comp.getCreatedDate() == null || comp.getCreatedDate().isBefore(createdDateFrom)) {
				return false;
			}
		}
		
		if (createdDateTo != null) {
			if (comp.getCreatedDate() == null || comp.getCreatedDate().isAfter(createdDateTo)) {
				return false;
			}
		}
		
		if (modifiedDateFrom != null) {
			if (comp.getLastModifiedDate() == null || comp.getLastModifiedDate().isBefore(modifiedDateFrom)) {
				return false;
			}
		}
		
		if (modifiedDateTo != null) {
			if (comp.getLastModifiedDate() == null || comp.getLastModifiedDate().isAfter(modifiedDateTo)) {
				return false;
			}
		}

		return true;
	}

	private boolean isTextMatches(Searcher searcher, String inputText) {
		// A searcher with no query accepts any text, including null, so text filters that are not
		// set never reject.
		if (searcher.isEmpty()) {
			return true;
		}
		
		if (!searcher.isMatches(inputText)) {
			return false;
		}
		
		return true;
	}
}
