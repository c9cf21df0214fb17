/*
 * Mutable holder for one picklist edit: the value lines, a sort flag, a first-value-as-default
 * flag and a field name. Every setter returns the same instance, so calls can be chained. toString
 * provides the text shown in the cell.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import java.util.ArrayList;
import java.util.List;

public class PicklistEditModel {
    private String field;
    /**
     * Starts empty, so toString and the dialog's join have a list to work on before any entries
     * are set.
     */
    private List<String> entries = new ArrayList<>();
    private boolean sortValues;
    private boolean firstDefault;

    public boolean isSortValues() {
        return sortValues;
    }

    public PicklistEditModel setSortValues(boolean sortValues) {
        this.sortValues = sortValues;
        return this;
    }

    public boolean isFirstDefault() {
        return firstDefault;
    }

    public PicklistEditModel setFirstDefault(boolean firstDefault) {
        this.firstDefault = firstDefault;
        return this;
    }

    public List<String> getEntries() {
        return entries;
    }

    public PicklistEditModel setEntries(List<String> entries) {
        // Stores the list given, not a copy.
        this.entries = entries;
        return this;
    }

    @Override
    public String toString() {
        // Three entries give "Click to Edit (3 values)".
        return "Click to Edit (" + entries.size() + " values)";
    }

    public String getField() {
        return field;
    }

    public PicklistEditModel setField(String field) {
        this.field = field;
        return this;
    }
}
