/*
 * Holds the full proset list and a filtered view of it, which callers index by column.
 * filterProsets narrows the view by matching each proset's display label with a search query.
 * Entity search only stores a query, which subclasses test through isEntityMatches.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.List;
import java.util.stream.Collectors;

public class ProsetSecurityDataModel {
	
	private List<Proset> allProsets;
	protected List<Proset> prosets;
	protected ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	protected Searcher entitySearcher = new Searcher(true);
	protected Searcher prosetSearcher = new Searcher(true);
	
	public ProsetSecurityDataModel(List<Proset> allProsets) {
		this.allProsets = allProsets;
		// Until a filter is applied, prosets is the same list object as allProsets.
		this.prosets = allProsets;
	}
	
	public List<Proset> getProsets() {
		return prosets;
	}
	
	public Proset getProset(Integer colIndex) {
		// colIndex refers to the filtered list, so a column number changes meaning after
		// filterProsets.
		return prosets.get(colIndex);
	}
	
	public void filterProsets(String query) {
		prosetSearcher.setQuery(query);
		
		// A blank query restores the full list rather than filtering with an empty match.
		if(Dtils.isBlank(query)) {
			prosets = allProsets;
		} else {
			prosets = allProsets.stream().filter(proset -> isProsetMatches(getProsetDisplayLabel(proset)))
					.collect(Collectors.toList());
		}
	}

	protected boolean isProsetMatches(String label) {
		return prosetSearcher.isMatches(label);
	}
	
	public String getProsetDisplayLabel(Proset proset) {
		// For example, profile "Admin", not custom, licence "L", on connection "Dev" gives "System
		// Administrator\n(Profile* - L) \n Dev". The asterisk marks a non-custom proset.
		String label = Dtils.urlDecode(proset.getLabel());
		if(proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		label = label 
				+ "\n" 
				+ "("+ (proset.isProfile()?"Profile":"Permset") +(proset.isCustom()?"":"*")+ (Dtils.isBlank(proset.getLicense())?"":" - "+proset.getLicense()) +")"
				+ " \n "
				+ proset.getConnection().getName() ;
		
		return label.trim();
	}

	protected String getProsetsStatus() {
		// The text is "10 Profiles/Permsets" when unfiltered and "3 of 10 Profiles/Permsets" when
		// filtered.
		return allProsets.size() == prosets.size()?prosets.size() + " Profiles/Permsets":prosets.size()+ " of " + allProsets.size() + " Profiles/Permsets";
	}

	public void setEntityQuery(String query) {
		entitySearcher.setQuery(query);
	}
	
	protected boolean isEntityMatches(String label) {
		return entitySearcher.isMatches(label);
	}
	
}
