package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;

/**
 * Returns a random Boolean, true exactly when the shared generator's randomInt(0, 2) gives 1.
 */
public class BooleanFaker implements FakeValueSupplier {

    private RandomGenerator randomGenerator = RandomGenerator.INSTANCE;
    
    @Override
    public Object get() {
        return randomGenerator.randomInt(0, 2)==1; 
    }

}
