/*
 * Adapts Guava's ArrayListMultimap to the common MultiMap base type. Each key maps to an ordered
 * list that keeps duplicate values, and list puts add values one at a time.
 */
package com.raldefen.renrotix.internal.utils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> extends com.raldefen.common.core.utils.MultiMap<K, V> {
	
	private ListMultimap<K, V> multimap = ArrayListMultimap.create();
	
	public MultiMap<K, V> put(K key, V value) {
		multimap.put(key, value);
		
		return this;
	}

	/**
	 * Builds a new HashMap on each call. Its lists are Guava's per-key views, so they reflect
	 * later puts.
	 */
	public Map<K, List<V>>  asMap() {
		Map<K, List<V>> asMap = new HashMap<>();
		
		for(K key: multimap.keySet()) {
			asMap.put(key, multimap.get(key));
		}
		
		return asMap;
	}

	public Set<K> keySet() {
		return multimap.keySet();
	}

	public List<V> get(K key) {
		return multimap.get(key);
	}

	public MultiMap<K, V> put(K key, List<V> values) {
		values.forEach(v -> put(key, v));
		
		return this;
	}

	public void putAll(Map<K, List<V>> values) {
		values.keySet().forEach(key -> put(key, values.get(key)));
	}

	/**
	 * Counts key-value pairs, not distinct keys.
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


	
}
