/*
 * Produces word-based fake values in one of three ways: a fixed string, a random pick from a
 * newline-separated list, or a random number of lorem words joined by spaces. Settings come either
 * from the fluent setters or from copyFromProps, which reads them from profile props.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;
import com.github.javafaker.Lorem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class WordsFaker extends BaseValueGenerator {
    private Lorem lorem;

    private int minValue = 1;
    private int maxValue = 10;
    private String fixedValue;

    private RandomGenerator random;
    private List<String> stringValues;

    public WordsFaker() {
        this(null);
    }

    {
        this.random = RandomGenerator.INSTANCE;
        stringValues = new ArrayList<>();
    }

    public WordsFaker(String locale) {
        this.lorem = TestDataUtils.createFaker(locale).lorem();
    }

    @Override
    public Object get() {
        if (isFixed()) return fixedValue;
        if (isLov()) {
            if (stringValues.isEmpty()) return null;
            // The list size is passed as the upper bound for a zero-based index, and the word
            // count below passes maxValue + 1 in the same way.
            return stringValues.get(random.randomInt(0, stringValues.size()));
        }

        // Each call draws a fresh word count, so the number of words varies from value to value.
        return lorem.words(random.randomInt(minValue, maxValue + 1)).stream().collect(Collectors.joining(" "));
    }

    public int getMinValue() {
        return minValue;
    }

    public WordsFaker setMinValue(int minWords) {
        this.minValue = minWords;
        return this;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public WordsFaker setMaxValue(int maxWords) {
        this.maxValue = maxWords;
        return this;
    }

    public FakeValueSupplier copyFromProps(TestDataProps props) {
        this.mode = props.getMode();
        this.fixedValue = props.getString("fixedValue");
        // Missing props give a minimum of 0, unlike the field default of 1, and a maximum of 10.
        this.minValue = props.getInt("minValue", 0);
        this.maxValue = props.getInt("maxValue", 10);
        this.listValues = props.getString("listValues");
        if (StringUtils.isNotBlank(listValues))
            this.stringValues = Arrays.asList(listValues.split("\n"));
        else
            this.stringValues = new ArrayList<>();
        return this;
    }

}
