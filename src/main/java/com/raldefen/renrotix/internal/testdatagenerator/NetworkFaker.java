/*
 * Draws a related set of internet values on each prepare(): URL, domain name, domain suffix, and
 * IPv4 and IPv6 addresses. The map starts empty, so every supplier returns null until prepare()
 * first runs. Later calls overwrite the entries in place.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Faker;
import com.github.javafaker.Internet;

import java.util.HashMap;
import java.util.Map;

public class NetworkFaker implements FakeGroupSupplier {
    /**
     * Built with the default Faker constructor, so no locale is passed to it.
     */
    private Internet internet = new Faker().internet();
    private Map<String,Object> values = new HashMap<>();
    
    @Override
    public void prepare() {
        values.put("url", internet.url());
        values.put("domainName", internet.domainName());
        values.put("domainSuffix", internet.domainSuffix());
        values.put("ipv4", internet.ipV4Address());
        values.put("ipv6", internet.ipV6Address());
    }

    @Override
    public FakeValueSupplier get(String field) {
        // An unknown field name yields null.
        return () -> values.get(field);
    }
    
    public FakeValueSupplier url() {
        return () -> values.get("url");
    }
    
    public FakeValueSupplier domainName() {
        return () -> values.get("domainName");
    }
    
    public FakeValueSupplier domainSuffix() {
        return () -> values.get("domainSuffix");
    }

    public FakeValueSupplier ipv4() {
        return () -> values.get("ipv4");
    }

    public FakeValueSupplier ipv6() {
        return () -> values.get("ipv6");
    }
}
