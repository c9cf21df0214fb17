/*
 * Comparison operators a filter item can use, each with the label it shows in the UI;
 * DatatableFilterer switches on these constants to pick the test.
 */
package com.raldefen.renrotix.internal.common.datatable.filter;

import com.raldefen.common.core.utils.UILabelProvider;

public enum FilterOperator implements UILabelProvider {
    equals("="),
    not_equals("!="),
    contains("contains"),
    does_not_contains("does_not_contain"),
    greater_than(">"),
    less_than("<");

    private String label;

    FilterOperator(String label) {
        this.label = label;
    }

    @Override
    public String getUILabel() {
        return label;
    }
}
