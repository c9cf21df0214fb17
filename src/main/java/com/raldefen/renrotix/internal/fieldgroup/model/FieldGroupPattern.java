/*
 * Matches a field name against a set of wildcard patterns, giving true when any one pattern
 * matches and inverting the result when negated is set.
 */
package com.raldefen.renrotix.internal.fieldgroup.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.List;
import java.util.Map;

public class FieldGroupPattern {
	private boolean negated;
	private Map<String, WildCardCompare> partsMap = Dtils.newMapIgnoreCase();

	public FieldGroupPattern(boolean negated, List<String> fields) {
		this.negated = negated;
		// Skips blank entries and trims the rest, keying them in a map so a repeated pattern
		// builds one comparer.
		fields.stream().filter(field -> Dtils.isNotBlank(field)).forEach(field -> partsMap.put(field.trim(), new WildCardCompare(field.trim(), false)));
	}

	public boolean isMatches(String field) {
		boolean matches = isMatchesInternal(field);
		if (negated)
			matches = !matches;
		return matches;
	}

	private boolean isMatchesInternal(String field) {
		for (String key : partsMap.keySet()) {
			if (partsMap.get(key).matches(field))
				return true;
		}
		// With no patterns nothing matches, so a negated empty group matches every field.
		return false;
	}
}
