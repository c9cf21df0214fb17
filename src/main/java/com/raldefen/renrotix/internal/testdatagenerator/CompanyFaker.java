/*
 * Draws a company name, industry, logo and profession together on each prepare() into a fresh map.
 * The suppliers read the map at call time, so one prepare() moves all of them to the same company.
 * The constructor runs prepare() once, so values are ready immediately.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Company;

import java.util.HashMap;
import java.util.Map;

public class CompanyFaker implements FakeGroupSupplier {
    private Company company;
    private Map<String, Object> values;

    public CompanyFaker() {
        this(null);
    }

    public CompanyFaker(String locale) {
        company = TestDataUtils.createFaker(locale).company();
        prepare();
    }

    @Override
    public void prepare() {
        values = new HashMap<>();
        values.put("name", company.name());
        values.put("industry", company.industry());
        values.put("logo", company.logo());
        // Profession has no named supplier and is reached only through get("profession").
        values.put("profession", company.profession());
    }

    @Override
    public FakeValueSupplier get(String field) {
        return () -> values.get(field);
    }

    public FakeValueSupplier industry() {
        return () -> values.get("industry");
    }

    public FakeValueSupplier name() {
        return () -> values.get("name");
    }

    public FakeValueSupplier logo() {
        return () -> values.get("logo");
    }
}
