/*
 * One condition of a datatable filter: a column field, an operator and a value string. getValues
 * turns the value string into the list of alternatives the filterer compares, splitting on "|" and
 * caching the result until setValue replaces the value.
 */
package com.raldefen.renrotix.internal.common.datatable.filter.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.filter.FilterOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatatableFilterItem {

    private String field;
    /**
     * Defaults to equals only for the no-argument constructor; the three-argument constructor
     * stores whatever operator it is given.
     */
    private FilterOperator operator = FilterOperator.equals;
    private String value;
    private List<String> values;

    public DatatableFilterItem() {
    }

    /**
     * values starts unset here, so the first getValues call splits this value.
     */
    public DatatableFilterItem(String field, FilterOperator operator, String value) {
        super();
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public DatatableFilterItem setField(String field) {
        this.field = field;
        return this;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public DatatableFilterItem setOperator(FilterOperator operator) {
        this.operator = operator;
        return this;
    }

    public String getValue() {
        return value;
    }

    public DatatableFilterItem setValue(String value) {
        this.value = value;
        // Dropping the cached list forces getValues to re-split the new value; without it the old
        // alternatives would keep being matched.
        this.values = null;
        return this;
    }

    /**
     * StringUtils.split treats adjacent separators as one, so "a||b" yields [a, b], and
     * Arrays.asList gives a fixed-size list that cannot be added to.
     */
    public List<String> getValues() {

        if (values == null) {
            if (Dtils.isNotBlank(value)) {

                /* Splitting | separated values and sending values for multi item filter to match. it should match any of the items (OR condition) */
                values = Arrays.asList(StringUtils.split(value, "|"));
            } else {
                // A blank value caches an empty list, so any comparison loop over it finds no
                // match.
                values = new ArrayList<>();
            }
        }
        return values;

    }

}
