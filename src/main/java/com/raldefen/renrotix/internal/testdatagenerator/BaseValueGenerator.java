/*
 * Holds the mode shared by configurable generators. The mode is matched case-insensitively against
 * "fixed", "listValues" and "random". A null mode matches none of them, and subclasses then fall
 * through to random values.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

public abstract class BaseValueGenerator  implements FakeValueSupplier {
    protected String mode;
    protected String listValues;
    protected int blanks;
    
    protected boolean isFixed() {
        return "fixed".equalsIgnoreCase(mode);
    }
    
    protected boolean isLov() {
        return "listValues".equalsIgnoreCase(mode);
    }
    
    protected boolean isRandom() {
        return "random".equalsIgnoreCase(mode);
    }
}
