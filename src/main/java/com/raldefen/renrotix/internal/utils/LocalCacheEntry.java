/*
 * Wraps a cached value with an absolute expiry time, computed from a TTL at creation or renewal,
 * which LocalCache checks on each read through Utils.isExpired.
 */
package com.raldefen.renrotix.internal.utils;

import java.time.ZonedDateTime;

class LocalCacheEntry {

	private ZonedDateTime expiryDateTime;
	private Object value;
	
	public LocalCacheEntry(Object value, int ttlSeconds) {
		this(value, ZonedDateTime.now().plusSeconds(ttlSeconds));
	}

	public LocalCacheEntry(Object value, ZonedDateTime expiryDateTime) {
		this.expiryDateTime = expiryDateTime;
		this.value = value;
	}

	public boolean isExpired() {
		return Utils.isExpired(expiryDateTime);
	}

	/**
	 * The new expiry counts from this call, not from the old expiry.
	 */
	public LocalCacheEntry renew(int ttlSeconds) {
		expiryDateTime = ZonedDateTime.now().plusSeconds(ttlSeconds);
		
		return this;
	}

	public Object getValue() {
		return value;
	}

	
	
}
