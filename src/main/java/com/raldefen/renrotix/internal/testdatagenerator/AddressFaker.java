/*
 * Produces one consistent fake address at a time from the locale's Address faker. prepare() draws
 * every part at once (street, city, state, country code, postal code, coordinates and full
 * address) into a fresh map. The suppliers handed out read that map only when called, so one
 * prepare() call moves all of them to the same new address and keeps a row's fields consistent.
 * The constructor runs prepare() once, so values exist before the first read.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.github.javafaker.Address;

import java.util.HashMap;
import java.util.Map;

public class AddressFaker implements FakeGroupSupplier {
    private Address address;
    private Map<String,Object> values;

    public AddressFaker() {
        this(null);
    }
    
    public AddressFaker(String locale) {
        address = TestDataUtils.createFaker(locale).address();
        prepare();
    }
    
    @Override
    public void prepare() {
        // A new map is built on each call, and the lambdas read the field at call time, so they
        // see it without being handed out again.
        values = new HashMap<>();
        values.putAll(
                Dtils.mapOf(
                    "street", address.streetAddress(),
                    "city", address.city(),
                    "state", address.stateAbbr(),
                    "countryCode", address.countryCode(),
                    "postalCode", address.zipCode(),
                    "latitude", address.latitude(),
                    "longitude", address.longitude(),
                    "full", address.fullAddress()
                )); 
    }
    
    @Override
    public FakeValueSupplier get(String field) {
        // An unknown field name yields null from the map rather than an error.
        return () -> values.get(field);
    }
    
    public FakeValueSupplier street() {
        return () -> values.get("street");
    }
    
    public FakeValueSupplier city() {
        return () -> values.get("city");
    }
    
    public FakeValueSupplier state() {
        return () -> values.get("state");
    }
    
    public FakeValueSupplier country() {
        return () -> values.get("countryCode");
    }
    
    public FakeValueSupplier postalCode() {
        return () -> values.get("postalCode");
    }
    
    public FakeValueSupplier latitude() {
        return () -> values.get("latitude");
    }
    
    public FakeValueSupplier longitude() {
        return () -> values.get("longitude");
    }
    
    /**
     * Returns the whole current map of parts, not a single value.
     */
    public FakeValueSupplier address() {
        return () -> values;
    }
}
