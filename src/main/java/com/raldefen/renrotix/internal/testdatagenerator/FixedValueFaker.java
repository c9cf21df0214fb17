/*
 * Returns the value given at construction on every call, including null if null was given.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

public class FixedValueFaker implements FakeValueSupplier {
    private Object value;

    public FixedValueFaker(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

}
