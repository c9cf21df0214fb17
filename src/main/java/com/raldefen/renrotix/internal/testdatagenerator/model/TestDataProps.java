/*
 * Gives typed access to an untyped property map that drives one generator column. The map is the
 * one passed in, not a copy, so every write changes the caller's map. Mode, fixed, min, max and
 * list-value keys have dedicated accessors, and other keys go through get, set, getString, getInt
 * and getDouble.
 */
package com.raldefen.renrotix.internal.testdatagenerator.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.HashMap;
import java.util.Map;

public class TestDataProps {
    public static final String PROP_MODE = "mode";
    public static final String PROP_OUTPUT_FORMAT = "outputFormat";
    /**
     * These are the values stored under PROP_MODE. List mode has no constant of its own and reuses
     * PROP_LIST_VALUES as its mode value.
     */
    public static final String PROP_MODE_RANDOM = "random";
    public static final String PROP_MODE_FIXED = "fixed";
    public static final String PROP_FIXED_VALUE = "fixedValue";
    public static final String PROP_MIN_VALUE = "minValue";
    public static final String PROP_MAX_VALUE = "maxValue";
    public static final String PROP_MIN_LENGTH = "minLength";
    public static final String PROP_MAX_LENGTH = "maxLength";
    public static final String PROP_LIST_VALUES = "listValues";

    private final Map<String, Object> props;

    public TestDataProps() {
        this(new HashMap<>());
    }

    public TestDataProps(Map<String, Object> props) {
        this.props = props;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public boolean isModeFixed() {
        return PROP_MODE_FIXED.equals(props.get(PROP_MODE));
    }

    /**
     * The comparison is against the string "listValues", the same value that setModeList stores.
     */
    public boolean isModeList() {
        return PROP_LIST_VALUES.equals(props.get(PROP_MODE));
    }

    public void setModeFixed() {
        props.put(PROP_MODE, PROP_MODE_FIXED);
    }

    public void setModeList() {
        props.put(PROP_MODE, PROP_LIST_VALUES);
    }

    public void setModeRandom() {
        props.put(PROP_MODE, PROP_MODE_RANDOM);
    }

    /**
     * The stored value is cast to String, so a non-string value under this key throws
     * ClassCastException.
     */
    public String getListValues() {
        return (String) props.get(PROP_LIST_VALUES);
    }

    public Object getFixedValue() {
        return props.get(PROP_FIXED_VALUE);
    }

    public Object getMinValue() {
        return props.get(PROP_MIN_VALUE);
    }

    public Object getMaxValue() {
        return props.get(PROP_MAX_VALUE);
    }

    public TestDataProps setFixedValue(Object value) {
        props.put(PROP_FIXED_VALUE, value);
        return this;
    }

    public TestDataProps setListValues(String value) {
        props.put(PROP_LIST_VALUES, value);
        return this;
    }

    public TestDataProps setMinValue(Object value) {
        props.put(PROP_MIN_VALUE, value);
        return this;
    }

    public TestDataProps setMaxValue(Object value) {
        props.put(PROP_MAX_VALUE, value);
        return this;
    }

    public Object get(String key) {
        return props.get(key);
    }

    public String getString(String key) {
        return TypeUtils.toString(get(key));
    }

    public TestDataProps set(String key, Object value) {
        props.put(key, value);
        return this;
    }

    /**
     * The value is first turned into a string and then parsed by Dtils, with the default supplied
     * for a value that cannot be parsed; getDouble works the same way.
     */
    public int getInt(String key, int defaultValue) {
        return Dtils.parseInt(getString(key), defaultValue);
    }

    public String getMode() {
        return getString(PROP_MODE);
    }

    public double getDouble(String key, double defaultValue) {
        return Dtils.parseDouble(getString(key), defaultValue);
    }

    public TestDataProps setOutputFormat(String value) {
        props.put(PROP_OUTPUT_FORMAT, value);
        return this;
    }

    public String getOutputFormat() {
        return (String) props.get(PROP_OUTPUT_FORMAT);
    }
}
