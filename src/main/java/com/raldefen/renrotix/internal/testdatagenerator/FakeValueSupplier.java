/*
 * A single-value generator: get() yields a value, and reset() does nothing unless overridden.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

public interface FakeValueSupplier {
    Object get();
    
    default void reset() {
    }
}
