/*
 * Returns a fresh marital status from the locale's Demographic faker on every call, keeping no
 * state between calls.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Demographic;

public class MaritalStatusFaker implements FakeValueSupplier {
    private Demographic demo;

    public MaritalStatusFaker() {
        this(null);
    }
    
    public MaritalStatusFaker(String locale) {
        demo = TestDataUtils.createFaker(locale).demographic();
    }
    
    public Object get() {
        return demo.maritalStatus();
    }
}
