package com.raldefen.renrotix.internal.common;

/**
 * The init() method will be called once the object is initialized and will call
 * any application specific processing
 */
public interface Initable {
	public void init();
}
