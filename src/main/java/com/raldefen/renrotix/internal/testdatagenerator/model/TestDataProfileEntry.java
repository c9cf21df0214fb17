/*
 * One column of a profile: the field name, the generator type, a blanks count, a transform
 * formula, an output format and a map of type-specific properties.
 */
package com.raldefen.renrotix.internal.testdatagenerator.model;

import java.util.HashMap;
import java.util.Map;

public class TestDataProfileEntry {
    private String field;
    private String type;
    private int blanks;
    private String transformFormula;
    private String format;
    private Map<String, Object> properties = new HashMap<>();

    public TestDataProfileEntry() {
    }

    /**
     * This copies only the type, the blanks count and the transform formula. In the copy, the
     * field and format stay null and the properties map starts empty.
     */
    public TestDataProfileEntry(TestDataProfileEntry entry) {
        this.type = entry.type;
        this.blanks = entry.blanks;
        this.transformFormula = entry.transformFormula;
    }

    public String getField() {
        return field;
    }

    public TestDataProfileEntry setField(String field) {
        this.field = field;
        return this;
    }

    public String getType() {
        return type;
    }

    public TestDataProfileEntry setType(String type) {
        this.type = type;
        return this;
    }

    public int getBlanks() {
        return blanks;
    }

    public TestDataProfileEntry setBlanks(int blanks) {
        this.blanks = blanks;
        return this;
    }

    public String getTransformFormula() {
        return transformFormula;
    }

    public TestDataProfileEntry setTransformFormula(String transformFormula) {
        this.transformFormula = transformFormula;
        return this;
    }

    @Override
    public String toString() {
        return "TestDataProfileEntry [field=" + field + ", type=" + type + "]";
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The new wrapper holds this entry's own map, so changes made through it (for example by an
     * editor's syncUIToModel) land directly in this entry's properties.
     */
    public TestDataProps getProps() {
        return new TestDataProps(properties);
    }

    public TestDataProfileEntry setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    public String getFormat() {
        return format;
    }

    public TestDataProfileEntry setFormat(String format) {
        this.format = format;
        return this;
    }
}
