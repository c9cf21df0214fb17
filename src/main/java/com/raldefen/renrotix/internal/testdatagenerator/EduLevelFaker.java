/*
 * Returns a fresh educational attainment value from the locale's Demographic faker on every call,
 * keeping no state between calls.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Demographic;

public class EduLevelFaker implements FakeValueSupplier {
    private Demographic demo;

    public EduLevelFaker() {
        this(null);
    }
    
    public EduLevelFaker(String locale) {
        demo = TestDataUtils.createFaker(locale).demographic();
    }
    
    public Object get() {
        return demo.educationalAttainment();
    }
}
