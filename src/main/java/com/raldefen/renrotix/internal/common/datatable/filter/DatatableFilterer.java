/*
 * Filters records against a DatatableFilter whose items must all match. Each record is checked
 * item by item: the item's field selects a column from the shared DatatableOptions, and the column
 * gives the record's value. The value and the filter text then go through the operator-specific
 * test. Every operator first resolves blank cases the same way: both blank matches, one blank
 * fails. Only then are the "|"-separated filter values compared, and any single one can satisfy
 * the test.
 */
package com.raldefen.renrotix.internal.common.datatable.filter;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilterItem;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DatatableFilterer<T> {

    private DatatableOptions<T> options;

    public DatatableFilterer(DatatableOptions<T> options) {
        this.options = options;
    }

    /**
     * Returns the given list itself, not a copy, when the filter or list is null or the list is
     * empty; otherwise returns a new list of the matching records.
     */
    public List<T> filterRecords(DatatableFilter filter, List<T> records) {
        if (filter == null || records == null || records.isEmpty()) {
            return records;
        }
        return records.stream().filter(r -> isMatches(filter, r)).collect(Collectors.toList());
    }

    /**
     * Items are ANDed: the first failing item ends the loop with false, and a filter with no items
     * matches every record.
     */
    public boolean isMatches(DatatableFilter filter, T record) {
        if (filter == null) {
            return true;
        }

        for (DatatableFilterItem item : filter.getItems()) {
            DatatableCol<T> col = options.getColumn(item.getField());
            // Items naming a field that has no column are skipped rather than failing the record.
            if (col == null) {
                continue;
            }

            // The search value provider takes precedence, so a column can be filtered on a value
            // other than what it displays.
            Object value = col.getSearchValueProvider() != null ? col.getSearchValueProvider().apply(record) : col.getDisplayValueProvider().apply(record);

            if (!isMatches(item, value)) {
                return false;
            }

        }
        return true;
    }

    private boolean isMatches(DatatableFilterItem item, Object value) {

        // Blankness of the filter comes from the raw value string, while the comparisons below use
        // its split parts from getValues.
        boolean filterBlank = Dtils.isBlank(item.getValue());
        boolean valueBlank = Dtils.isBlank(value);
        String stringValue = TypeUtils.toString(value);

        switch (item.getOperator()) {
            case equals:
                return equals(item, filterBlank, valueBlank, stringValue, value);
            case not_equals:
                // Negations invert the whole result, including the blank rules: with both sides
                // blank, equals is true, so not_equals is false.
                return !equals(item, filterBlank, valueBlank, stringValue, value);
            case contains:
                return contains(item, filterBlank, valueBlank, stringValue, value);
            case does_not_contains:
                return !contains(item, filterBlank, valueBlank, stringValue, value);
            case greater_than:
                return greater_than(item, filterBlank, valueBlank, stringValue, value);
            case less_than:
                return less_than(item, filterBlank, valueBlank, stringValue, value);
            default:
                return false;
        }
    }

    /**
     * True when the record value is greater than any one filter value; e.g. value "12" with filter
     * "20|5" fails on 20 but passes on 5.
     */
    private boolean greater_than(DatatableFilterItem item, boolean filterBlank, boolean valueBlank, String stringValue, Object value) {
        if (filterBlank && valueBlank) {
            return true;
        }
        if (filterBlank || valueBlank) {
            return false;
        }
        double doubleValue = TypeUtils.toDouble(stringValue);

        for (String itemVal : item.getValues()) {
            if (doubleValue > TypeUtils.toDouble(itemVal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors greater_than: true when the record value is below at least one of the filter values.
     */
    private boolean less_than(DatatableFilterItem item, boolean filterBlank, boolean valueBlank, String stringValue, Object value) {
        if (filterBlank && valueBlank) {
            return true;
        }
        if (filterBlank || valueBlank) {
            return false;
        }
        double doubleValue = TypeUtils.toDouble(stringValue);

        for (String itemVal : item.getValues()) {
            if (doubleValue < TypeUtils.toDouble(itemVal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test against each value; e.g. "Invoice-7" matches filter
     * "xyz|inv" through "inv", so does_not_contains would be false.
     */
    private boolean contains(DatatableFilterItem item, boolean filterBlank, boolean valueBlank, String stringValue, Object value) {
        if (filterBlank && valueBlank) {
            return true;
        }
        if (filterBlank || valueBlank) {
            return false;
        }

        boolean matchesAny = false;
        for (String itemVal : item.getValues()) {
            if (StringUtils.containsIgnoreCase(stringValue, itemVal)) {
                matchesAny = true;
                break;
            }
        }

        if (!matchesAny) {
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive whole-string comparison of the value's string form with each filter value,
     * true on the first equal one.
     */
    private boolean equals(DatatableFilterItem item, boolean filterBlank, boolean valueBlank, String stringValue, Object value) {

        if (filterBlank && valueBlank) {
            return true;
        }
        if (filterBlank || valueBlank) {
            return false;
        }

        boolean matchesAny = false;

        for (String itemVal : item.getValues()) {
            if (StringUtils.equalsIgnoreCase(stringValue, itemVal)) {
                matchesAny = true;
                break;
            }
        }

        if (!matchesAny) {
            return false;
        }
        return true;
    }

}
