package com.raldefen.dataloader.dao.sfdc.lookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lookup values of a step, per mapping entry id: lookup key to the matching values (usually record
 * Ids). Keys are trimmed and compared ignoring case. Safe for the parallel lookup jobs.
 */
public class LookupDataset {
	private final Map<String, Map<String, List<String>>> entries = new ConcurrentHashMap<>();

	/**
	 * Matches for the value, in the order they were added; empty when there is none.
	 */
	public List<String> getLookupValues(String entryId, String lookupValue) {
		Map<String, List<String>> values = entries.get(entryId);
		List<String> matches = values == null || lookupValue == null ? null : values.get(toKey(lookupValue));
		return matches == null ? Collections.emptyList() : matches;
	}

	/**
	 * Adds the values to those already held for the entry; a key given again is replaced.
	 */
	public void setLookupValues(String entryId, Map<String, List<String>> lookupValues) {
		Map<String, List<String>> values = entries.computeIfAbsent(entryId, id -> new ConcurrentHashMap<>());
		lookupValues.forEach((key, matches) -> values.put(toKey(key), new ArrayList<>(matches)));
	}

	public void clearLookupValues(String entryId) {
		entries.remove(entryId);
	}

	private static String toKey(String value) {
		return value.trim().toLowerCase();
	}
}
