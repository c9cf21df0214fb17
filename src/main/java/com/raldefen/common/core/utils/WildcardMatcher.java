package com.raldefen.common.core.utils;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Matches values against comma separated patterns, where * stands for any text and ? for one
 * character, ignoring case. A value matches when any pattern matches all of it.
 */
public class WildcardMatcher {
	private final List<String> patterns;

	public WildcardMatcher(String patterns) {
		this.patterns = Dtils.fromCsv(patterns);
	}

	/**
	 * False when there are no patterns.
	 */
	public boolean matches(String value) {
		return value != null && patterns.stream().anyMatch(p -> FilenameUtils.wildcardMatch(value, p, IOCase.INSENSITIVE));
	}

	/**
	 * Like matches, but no patterns means no filter, so everything matches.
	 */
	public boolean isMatches(String value) {
		return patterns.isEmpty() || matches(value);
	}
}
