/*
 * Returns a fresh sex value from the locale's Demographic faker on every call, keeping nothing
 * between calls.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Demographic;

public class GenderFaker implements FakeValueSupplier {
    private Demographic demo;

    public GenderFaker() {
        this(null);
    }
    
    public GenderFaker(String locale) {
        demo = TestDataUtils.createFaker(locale).demographic();
    }
    
    public Object get() {
        return demo.sex();
    }
}
