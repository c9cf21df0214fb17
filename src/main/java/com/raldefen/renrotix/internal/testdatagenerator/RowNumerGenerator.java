/*
 * Yields 1, 2, 3 and so on from an atomic counter; reset sets it back to zero, so the next get
 * returns 1 again.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import java.util.concurrent.atomic.AtomicLong;

public class RowNumerGenerator implements FakeValueSupplier {
	private AtomicLong counter = new AtomicLong();
	
	public RowNumerGenerator() {
	}
	
	@Override
	public Object get() {
		return counter.incrementAndGet();
	}
	
	@Override
	public void reset() {
		counter.set(0);
	}
}
