/*
 * Draws a product name and a promotion code together on each prepare(), so both suppliers refer to
 * the same draw. The map starts empty and the constructor does not fill it, so every supplier
 * returns null until prepare() runs. Later calls overwrite the same two entries in place.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Commerce;

import java.util.HashMap;
import java.util.Map;

public class CommerceFaker implements FakeGroupSupplier {
    private Commerce commerce;
    private Map<String,Object> values = new HashMap<>();

    public CommerceFaker() {
        this(null);
    }
    
    public CommerceFaker(String locale) {
        commerce = TestDataUtils.createFaker(locale).commerce();
    }
    
    @Override
    public void prepare() {
        values.put("productName", commerce.productName());
        values.put("promotionCode", commerce.promotionCode());
    }

    @Override
    public FakeValueSupplier get(String field) {
        return () -> values.get(field);
    }
    
    public FakeValueSupplier productName() { 
        return () -> values.get("productName"); 
    }
    
    public FakeValueSupplier promotionCode() {
        return () -> values.get("promotionCode");
    }
}
