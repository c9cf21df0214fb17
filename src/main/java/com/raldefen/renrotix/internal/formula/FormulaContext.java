/*
 * Holds a single value together with a record map; each setter returns this so that calls can be
 * chained.
 */
package com.raldefen.renrotix.internal.formula;

import java.util.Map;

public class FormulaContext {
    private Object value;
    private Map<String, Object> record;

    public Object getValue() {
        return value;
    }

    public FormulaContext setValue(Object value) {
        this.value = value;
        return this;
    }

    public Map<String, Object> getRecord() {
        return record;
    }

    public FormulaContext setRecord(Map<String, Object> record) {
        this.record = record;
        return this;
    }

}
