/*
 * Collects per-object record counts and error messages gathered while counting. Both lists start
 * empty, and the add methods append to whichever list is currently set.
 */
package com.raldefen.renrotix.internal.connection.model;

import java.util.ArrayList;
import java.util.List;

public class SobjectRecordCounts {

    private List<SobjectRecordCount> sObjects = new ArrayList<>();
    private List<String> errors = new ArrayList<>();

    public List<SobjectRecordCount> getsObjects() {
        return sObjects;
    }

    /**
     * Replaces the list outright; later addCount calls append to the list passed here.
     */
    public SobjectRecordCounts setsObjects(List<SobjectRecordCount> sObjects) {
        this.sObjects = sObjects;
        return this;
    }

    public List<String> getErrors() {
        return errors;
    }

    public SobjectRecordCounts setErrors(List<String> errors) {
        this.errors = errors;
        return this;
    }

    public SobjectRecordCounts addError(String value) {
        errors.add(value);
        return this;
    }

    public SobjectRecordCounts addCount(SobjectRecordCount value) {
        sObjects.add(value);
        return this;
    }
}
