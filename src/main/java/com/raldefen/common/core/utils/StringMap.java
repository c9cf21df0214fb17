package com.raldefen.common.core.utils;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.collect.ForwardingMap;

/**
 * A map with case-insensitive String keys, sorted by key. Keys keep the case of their first put.
 * The threadSafe variant synchronizes every call, for caches filled from several threads.
 */
public class StringMap<V> extends ForwardingMap<String, V> {
	private final Map<String, V> map;

	public StringMap() {
		this(false);
	}

	public StringMap(boolean threadSafe) {
		Map<String, V> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		this.map = threadSafe ? Collections.synchronizedMap(sorted) : sorted;
	}

	@Override
	protected Map<String, V> delegate() {
		return map;
	}
}
