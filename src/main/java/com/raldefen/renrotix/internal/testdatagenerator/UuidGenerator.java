/*
 * Supplies a new random UUID string for each requested value.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import java.util.UUID;

public class UuidGenerator implements FakeValueSupplier {

    @Override
    public Object get() {
        return UUID.randomUUID().toString();
    }
}
