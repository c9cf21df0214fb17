/*
 * Filters tree viewer elements by matching a wildcard pattern against a text label that a supplied
 * function extracts from each element. Each new pattern rebuilds the matcher before the base
 * filter records it.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.common.RfeFilteredTreeFilter;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.function.Function;

import org.eclipse.jface.viewers.Viewer;

public class ViewerFilterPattern<T> extends RfeFilteredTreeFilter {
	private WildCardCompare wildcard;
	private Function<T, String> function;
	
	public ViewerFilterPattern(Function<T,String> function) {
		this.function = function;
		// Lets a pattern match text anywhere in the label, not just at its start.
		setIncludeLeadingWildcard(true);
	}
	
	@Override
	public void setPattern(String patternString) {
		wildcard = new WildCardCompare(patternString);
		
		super.setPattern(patternString);
	}
	
	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		try {
			// The element is cast unchecked to T; any exception, including one from the label
			// function or a matcher that was never set, counts as no match.
			return wildcard.matches(function.apply((T)element));
		} catch(Exception e) {
			return false;
		}
	}
}
