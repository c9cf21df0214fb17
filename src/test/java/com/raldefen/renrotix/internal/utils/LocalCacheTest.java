package com.raldefen.renrotix.internal.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The process-wide cache, kept within the size in bytes it is built with.
 */
class LocalCacheTest {

	@Test
	void valuesBeyondTheByteLimitAreEvicted() throws Exception {
		LocalCache cache = new LocalCache(Utils.mbToBytes(1));
		String value = "x".repeat(100_000);
		for (int i = 0; i < 50; i++) {
			cache.put("k" + i, value);
		}
		// eviction runs in the background; cleanUp runs it now
		var field = LocalCache.class.getDeclaredField("localCache");
		field.setAccessible(true);
		((Cache<?, ?>) field.get(cache)).cleanUp();

		long kept = IntStream.range(0, 50).filter(i -> cache.contains("k" + i)).count();
		assertTrue(kept <= 10, kept + " values of 100 KB kept within 1 MB");
	}
}
