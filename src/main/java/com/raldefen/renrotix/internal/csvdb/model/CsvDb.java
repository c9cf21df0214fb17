/*
 * Mutable model of a named CSV database: a name plus an ordered list of entries, each tying a
 * table to a CSV file; setters return this for chaining.
 */
package com.raldefen.renrotix.internal.csvdb.model;

import java.util.ArrayList;
import java.util.List;

public class CsvDb {
    private String name;
    private List<CsvDbEntry> entries = new ArrayList<>();

    public String getName() {
        return name;
    }

    public CsvDb setName(String name) {
        this.name = name;
        return this;
    }

    public List<CsvDbEntry> getEntries() {
        return entries;
    }

    public CsvDb setEntries(List<CsvDbEntry> entries) {
        this.entries = entries;
        return this;
    }
}
