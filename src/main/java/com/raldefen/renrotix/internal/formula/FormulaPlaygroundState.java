/*
 * Holds what the formula playground saves: input field name, type code, value text, formula and
 * the sample record entries, with setters that return this. FormulaPlaygroundWidget reads it from
 * the workspace settings file and saves it back from saveModel.
 */
package com.raldefen.renrotix.internal.formula;

import java.util.ArrayList;
import java.util.List;

public class FormulaPlaygroundState {
    private String field;
    private String type;
    private String value;
    private String formula;

    /**
     * Starts as an empty list, but setEntries replaces it with whatever list it is given; the
     * widget turns these entries into its record map.
     */
    private List<FormulaRecordEntry> entries;

    public FormulaPlaygroundState() {
        entries = new ArrayList<>();
    }

    public String getField() {
        return field;
    }

    public FormulaPlaygroundState setField(String field) {
        this.field = field;
        return this;
    }

    public String getType() {
        return type;
    }

    public FormulaPlaygroundState setType(String type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public FormulaPlaygroundState setValue(String value) {
        this.value = value;
        return this;
    }

    public List<FormulaRecordEntry> getEntries() {
        return entries;
    }

    public FormulaPlaygroundState setEntries(List<FormulaRecordEntry> entries) {
        this.entries = entries;
        return this;
    }

    public String getFormula() {
        return formula;
    }

    public FormulaPlaygroundState setFormula(String formula) {
        this.formula = formula;
        return this;
    }

}
