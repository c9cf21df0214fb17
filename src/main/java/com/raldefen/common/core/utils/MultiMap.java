package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

/**
 * Keeps every value put under a key, duplicates included, with keys and values in insertion order.
 * The helper methods below the core ones work through the core ones only, so a subclass that
 * overrides the core ones keeps them consistent.
 */
public class MultiMap<K, V> {

	private ListMultimap<K, V> multimap = MultimapBuilder.linkedHashKeys().arrayListValues().build();

	public MultiMap<K, V> put(K key, V value) {
		multimap.put(key, value);
		return this;
	}

	public MultiMap<K, V> put(K key, List<V> values) {
		values.forEach(v -> put(key, v));
		return this;
	}

	/**
	 * The map is new, but each list is a live view, so changing a list changes this multimap.
	 */
	public Map<K, List<V>> asMap() {
		Map<K, List<V>> asMap = new LinkedHashMap<>();
		for (K key : multimap.keySet()) {
			asMap.put(key, multimap.get(key));
		}
		return asMap;
	}

	public Set<K> keySet() {
		return multimap.keySet();
	}

	/**
	 * Returns an empty live list for an unknown key, never null.
	 */
	public List<V> get(K key) {
		return multimap.get(key);
	}

	/**
	 * Appends to existing values rather than replacing them.
	 */
	public void putAll(Map<K, List<V>> values) {
		values.keySet().forEach(key -> put(key, values.get(key)));
	}

	/**
	 * Counts key-value pairs: a→[1,2] and b→[3] give 3.
	 */
	public int size() {
		return multimap.size();
	}

	public void clear() {
		multimap.clear();
	}

	public boolean containsKey(K key) {
		return multimap.containsKey(key);
	}

	// Helpers built on the methods above.

	public Map<K, List<V>> getMap() {
		return asMap();
	}

	public MultiMap<K, V> putAll(K key, Collection<? extends V> values) {
		values.forEach(v -> put(key, v));
		return this;
	}

	/**
	 * Removes the key with all its values and returns those values.
	 */
	public List<V> remove(K key) {
		List<V> values = get(key);
		List<V> removed = new ArrayList<>(values);
		values.clear();
		return removed;
	}
}
