/*
 * Matches strings against a query. The query is lowercased and split on commas into alternatives,
 * and each alternative is split on plus signs into patterns that must all hold. A value matches
 * when any alternative holds in full. Each pattern may start with ! to negate it, be wrapped in
 * quotes for an exact match, or use a ^ prefix or $ suffix. Otherwise it is matched term by term
 * through Utils.isTermsMatch. With no usable pattern, every non-null value matches. Results can be
 * cached per normalised value, and the cache is dropped whenever the query changes.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Searcher {

    /**
     * Patterns shorter than this after their markers are stripped are dropped. For example, "a+bc"
     * keeps only "bc", and "!x" is discarded entirely.
     */
    private static final int MIN_SEARCH_CHARS = 2;

    // Search Query
    private String query;

    // Divide the string based on comma(,) -> List<List>, inner list will have and
    // (+) conditions
    // should match
    private List<List<SearcherPatternEntry>> parsedPatterns = new ArrayList<>();

    private Cache<String, Boolean> cache;

    /**
     * The cache holds up to 10485760 entries.
     */
    public Searcher(boolean enableCaching) {
        if (enableCaching)
            cache = Caffeine.newBuilder()
                .maximumSize(10L * 1024 * 1024)
                .recordStats()
                .build();
    }

    public String getQuery() {
        return query;
    }

    public Searcher setQuery(String query) {
        // An unchanged query returns early, so the parsed patterns and cached results stay valid.
        if (!Dtils.isUpdated(this.query, query))
            return this;

        this.query = query;
        parse();
        if (cache != null) {
            cache.invalidateAll();
        }
        return this;
    }

    private void parse() {
        parsedPatterns.clear();
        if (Dtils.isBlank(query)) {
            return;
        }

        // The stored query itself is replaced by its lowercased, trimmed form, so getQuery and
        // isUpdated see the normalised text.
        query = query.toLowerCase().trim();
        // For example, "foo+!bar, ^baz" becomes two alternatives: [foo, !bar] and [^baz].
        Arrays.asList(org.apache.commons.lang3.StringUtils.split(query, ","))
            .stream()
            .map(query -> query.trim())
            .filter(Dtils::isNotBlank)
            .forEach(part -> {
                List<SearcherPatternEntry> list = Arrays.asList(StringUtils.split(part, "+"))
                    .stream()
                    .filter(Dtils::isNotBlank)
                    .map(SearcherPatternEntry::new)
                    .filter(v -> Dtils.emptyIfNull(v.getValue()).length() >= MIN_SEARCH_CHARS)
                    .collect(Collectors.toList());
                // Only non-empty alternatives are kept, so every inner list checked in isMatches
                // has at least one pattern.
                if (!list.isEmpty())
                    parsedPatterns.add(list);
            });
    }

    public boolean isMatches(String inValue) {
        if (inValue == null) {
            return false;
        }

        if (parsedPatterns.isEmpty()) {
            return true;
        }

        // The input is normalised before the cache lookup, so "AB " and "ab" share one cache
        // entry.
        inValue = inValue.toLowerCase().trim();
        if (cache != null) {
            Boolean priorValue = cache.getIfPresent(inValue);
            if (priorValue != null)
                return priorValue.booleanValue();
        }

        // The inner loop stops at the first failing pattern with matched false. The outer loop
        // stops at the first alternative whose patterns all pass. With query "ab+cd,ef" and value
        // "ef", the first alternative fails at "ab" and the second passes, giving true. If the
        // last alternative fails, the result is false.
        boolean matched = true;
        for (List<SearcherPatternEntry> list : parsedPatterns) {
            for (SearcherPatternEntry pattern : list) {
                if (!pattern.isMatches(inValue)) {
                    matched = false;
                    break;
                }
                matched = true;
            }
            if (matched) {
                break;
            }
        }

        if (cache != null)
            cache.put(inValue, matched);

        return matched;
    }

    /**
     * Compares against the stored normalised query, not the raw text last passed to setQuery.
     */
    public boolean isUpdated(String newQuery) {
        return Dtils.isUpdated(newQuery, query);
    }

    public boolean isEmpty() {
        return Dtils.isBlank(query);
    }

    private static class SearcherPatternEntry {
        // Search text
        private String value;

        // Space separated terms of the value
        private List<String> terms = new ArrayList<>();

        // Exclude this term
        private boolean exclude;

        // equals, startsWith, endsWith
        private String searchType;

        public SearcherPatternEntry(String value) {

            value = value.trim();

            // The ! is removed before the other markers are checked, so "!^ab" excludes values
            // that start with "ab".
            if (value.startsWith("!")) {
                exclude = true;
                value = value.substring(1);
            }

            if (value.startsWith("\"") && value.endsWith("\"")) {
                searchType = "equals";
                value = StringUtils.substringBetween(value, "\"", "\"");
            }
            else if (value.startsWith("'") && value.endsWith("'")) {
                searchType = "equals";
                value = StringUtils.substringBetween(value, "'", "'");
            }
            else if (value.startsWith("^")) {
                searchType = "startsWith";
                value = StringUtils.substringAfter(value, "^");
            }
            else if (value.startsWith("$")) {
                searchType = "endsWith";
                value = StringUtils.substringAfter(value, "$");
            }

            this.value = Dtils.emptyIfNull(value).toLowerCase();

            // The space-separated terms are used only by the term match, when no marker was given.
            terms = Arrays.asList(this.value.split(" "))
                .stream()
                .filter(val -> Dtils.isNotBlank(val))
                .map(val -> val.trim())
                .collect(Collectors.toList());
        }

        public boolean isMatches(String inValue) {
            boolean result = isMatchesInternal(inValue);
            // Exclusion inverts the result of whichever match type applies.
            return (exclude ? !result : result);
        }

        private boolean isMatchesInternal(String inValue) {
            // If no special symbols found, use all terms else use direct value (if quotes
            // used to match exact)
            if (searchType == null) {
                if (Utils.isTermsMatch(terms, Dtils.listOf(inValue)) >= 0)
                    return true;
                else
                    return false;
            }
            else if ("equals".equals(searchType)) {
                // Compares against the whole input after it has been lowercased and trimmed, so
                // only an identical value matches.
                return value.equals(inValue);
            }
            else if ("startsWith".equals(searchType)) {
                return inValue.startsWith(value);
            }
            else if ("endsWith".equals(searchType)) {
                return inValue.endsWith(value);
            }
            else {
                if (Utils.isTermsMatch(terms, Dtils.listOf(inValue)) >= 0)
                    return true;
                else
                    return false;
            }
        }

        public String getValue() {
            return value;
        }
    }
}
