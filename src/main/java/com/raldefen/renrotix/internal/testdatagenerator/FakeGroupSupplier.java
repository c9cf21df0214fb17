/*
 * A group of related fake values: prepare() draws a new set, and get(field) reads one value from
 * it.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

public interface FakeGroupSupplier {
    void prepare();
    
    FakeValueSupplier get(String field);
}
