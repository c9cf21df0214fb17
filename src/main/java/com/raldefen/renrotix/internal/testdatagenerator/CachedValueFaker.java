/*
 * Wraps another supplier and repeats each value it fetches for a random run of calls.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import java.util.Random;

public class CachedValueFaker implements FakeValueSupplier  {

    private int cacheLimit;
    private FakeValueSupplier source;
    private Object value;
    private int iterationsLeft = 0; 
    private Random random = new Random();
    
    public CachedValueFaker(int cacheLimit, FakeValueSupplier source) {
        this.cacheLimit = cacheLimit;
        this.source = source;
    }
    
    @Override
    public Object get() {
        // After a fetch, nextInt(cacheLimit) more calls reuse the value. With cacheLimit 3, a
        // value appears 1 to 3 times in a row. nextInt throws if cacheLimit is not positive.
        if (iterationsLeft <= 0) {
            value = source.get();
            iterationsLeft = random.nextInt(cacheLimit);
        } else {
            iterationsLeft--;
        }
        return value;
    }

}
