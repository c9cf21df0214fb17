/*
 * Mutable pair linking a table name to a CSV file string, held as one entry of a CsvDb; both
 * setters return the entry so calls can be chained.
 */
package com.raldefen.renrotix.internal.csvdb.model;

public class CsvDbEntry {
    private String tableName;
    private String csvFile;

    public String getTableName() {
        return tableName;
    }

    public CsvDbEntry setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getCsvFile() {
        return csvFile;
    }

    public CsvDbEntry setCsvFile(String csvFile) {
        this.csvFile = csvFile;
        return this;
    }
}
