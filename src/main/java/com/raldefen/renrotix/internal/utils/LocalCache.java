/*
 * Keeps an in-memory key/value store built on Caffeine, limited by total weight and dropping
 * entries a fixed time after they are written. Each value is wrapped in a LocalCacheEntry that
 * carries its own expiry time. On each read, get and getList also check that expiry, so an entry
 * lives until the earlier of the two limits. The loader forms of get and getList call a supplier
 * on a miss and store its result. Storing null removes the key.
 */
package com.raldefen.renrotix.internal.utils;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class LocalCache {
	
	/**
	 * The shared instance uses the private default constructor's size and one-day TTL.
	 */
	public static final LocalCache INSTANCE = new LocalCache();
	
	private final Cache<Object, LocalCacheEntry> localCache;
	
	/**
	 * The default per-entry TTL used by put(key, value); the constructor also passes it to
	 * Caffeine's expireAfterWrite.
	 */
	private int ttlSecs;
	
	private LocalCache() {
		this(314572800); // 300 MB
	}
	
	public LocalCache(int maxSizeBytes){
		this(maxSizeBytes, Utils.minsToSecs(24* 60)); // 1 day
	}

	public LocalCache(int maxSizeBytes, int ttlSecs){
		this.ttlSecs = ttlSecs;
		
		// Each entry weighs the length of its value's string form, about its size in bytes.
		localCache = Caffeine.newBuilder()
				  .maximumWeight(maxSizeBytes)
				  .weigher((Object key, LocalCacheEntry entry) -> String.valueOf(entry.getValue()).length())
				  .expireAfterWrite(ttlSecs, TimeUnit.SECONDS)
				  .recordStats()
				  .build();
	}
	
	public LocalCache put(String key, Object value) {
		return put(key, value, ttlSecs);
	}
	
	/**
	 * A null value removes the key instead of being stored, so the cache never holds null and a
	 * later get reports a miss.
	 */
	public LocalCache put(String key, Object value, int ttlSecs) {
		if (value == null) {
			delete(key);
			return this;
		}
		
		localCache.put(key, new LocalCacheEntry(value, ttlSecs));
		return this;
	}

	/**
	 * Rewrites the current value as a fresh entry, which restarts both expiry clocks. If the key
	 * is absent or expired, get returns null and put deletes, so the key stays absent.
	 */
	public LocalCache touch(String key, int ttlSecs) {
		put(key, get(key, Object.class), ttlSecs);
		return this;
	}
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key, Class<T> cls){
		// An entry past its own expiry is invalidated here and reported as null, even while
		// Caffeine still holds it.
		LocalCacheEntry localCacheEntry = localCache.getIfPresent(key);
		Object value = null;
		if (localCacheEntry != null) {
			if(localCacheEntry.isExpired())
				delete(key);
			else
				value = localCacheEntry.getValue(); 
		}
		
		return (List<T>)value;
	}

	/**
	 * On a miss the supplier is called and its result is stored with ttlSecs. A null result is
	 * returned but not cached, so the next call runs the supplier again.
	 */
	public <T> List<T> getList(String key, Class<T> cls, int ttlSecs, Supplier<List<T>> supplier) {
		List<T> value = getList(key, cls);
		
		if(value == null && supplier != null) {
			value = supplier.get();
			put(key, value, ttlSecs);
		}
		
		return value;
	}

	public <T> T get(String key, Class<T> cls) {
		LocalCacheEntry localCacheEntry = localCache.getIfPresent(key);
		Object value = null;
		if (localCacheEntry != null) {
			if(localCacheEntry.isExpired())
				delete(key);
			else
				value = localCacheEntry.getValue(); 
		}
		
		return (T)value;
	}
	
	public <T> T get(String key, Class<T> cls, int ttlSecs, Supplier<T> supplier) {
		Object value = get(key, Object.class);
		
		if(value == null && supplier != null) {
			value = supplier.get();
			put(key, value, ttlSecs);
		}
		
		return (T)value;
	}

	/**
	 * Returns 1 if Caffeine held the key before invalidation, else 0, counting entries whose own
	 * expiry has already passed.
	 */
	public int delete(String key) {
		int deletes = localCache.getIfPresent(key) != null ? 1 : 0;
		
		localCache.invalidate(key);
		
		return deletes;
	}

	/**
	 * Keys match on their toString form, and each match goes through delete, so the total counts
	 * only keys still present when reached.
	 */
	public int deleteByPrefix(String prefix) {
		AtomicInteger deletes = new AtomicInteger();
		
		localCache.asMap().keySet().forEach(key -> {
			if(key.toString().startsWith(prefix))
				deletes.addAndGet(delete(key.toString()));
		});
		
		return deletes.get();
	}

	public LocalCache clear() {
		localCache.invalidateAll();
		
		return this;
	}

	public int delete(List<String> keys) {
		AtomicInteger deletes = new AtomicInteger();
		
		keys.forEach(key -> deletes.addAndGet(delete(key)));
		
		return deletes.get();
	}

	public void close() {
	}

	/**
	 * This doesn't check the entry's own expiry, so it can return true for a key that get reports
	 * as null.
	 */
	public boolean contains(String key) {
		if (localCache.getIfPresent(key) != null)
			return true;
		
		return false;
	}
	
	
}
