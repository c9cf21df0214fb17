package com.raldefen.renrotix.internal.testdatagenerator;

/**
 * Supplies null on every call, for fields left empty.
 */
public class BlankGenerator implements FakeValueSupplier {

    @Override
    public Object get() {
        return null;
    }

}
