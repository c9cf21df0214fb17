package com.raldefen.sfsql.utils;

/**
 * Case-insensitive wildcard matching: '*' matches any characters, '?' one character.
 */
public class WildCardCompare {
	private final String pattern;

	/** The pattern may match anywhere in the text, e.g. "acc" matches "My Account". */
	public WildCardCompare(String pattern) {
		this(pattern, true);
	}

	/** partial false: the pattern must match the whole text, e.g. "*__c" matches "Amount__c". */
	public WildCardCompare(String pattern, boolean partial) {
		String p = pattern == null ? "" : pattern;
		this.pattern = partial ? "*" + p + "*" : p;
	}

	public boolean matches(String text) {
		return text != null && glob(pattern, text);
	}

	/** Whole-text match of text against pattern. */
	public static boolean matches(String text, String pattern) {
		return new WildCardCompare(pattern, false).matches(text);
	}

	private static boolean glob(String p, String s) {
		int i = 0, j = 0, star = -1, mark = 0;
		while (j < s.length()) {
			if (i < p.length() && p.charAt(i) == '*') {
				star = i++;
				mark = j;
			} else if (i < p.length() && (p.charAt(i) == '?' || same(p.charAt(i), s.charAt(j)))) {
				i++;
				j++;
			} else if (star >= 0) {
				// let the last '*' take one more character and retry
				i = star + 1;
				j = ++mark;
			} else {
				return false;
			}
		}
		while (i < p.length() && p.charAt(i) == '*') {
			i++;
		}
		return i == p.length();
	}

	private static boolean same(char a, char b) {
		return a == b || Character.toLowerCase(a) == Character.toLowerCase(b) || Character.toUpperCase(a) == Character.toUpperCase(b);
	}
}
