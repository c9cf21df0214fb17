/*
 * One named field of the playground's sample record, with a name, an optional FieldType and an
 * untyped value; each setter returns this. The record dialog edits these entries and converts the
 * value to match the type.
 */
package com.raldefen.renrotix.internal.formula;

import com.raldefen.common.core.model.FieldType;

public class FormulaRecordEntry {
    private String name;
    private FieldType type;
    private Object value;

    public String getName() {
        return name;
    }

    public FormulaRecordEntry setName(String name) {
        this.name = name;
        return this;
    }

    public FieldType getType() {
        return type;
    }

    public FormulaRecordEntry setType(FieldType type) {
        this.type = type;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public FormulaRecordEntry setValue(Object value) {
        this.value = value;
        return this;
    }
}
