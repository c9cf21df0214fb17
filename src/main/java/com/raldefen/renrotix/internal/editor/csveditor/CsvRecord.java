/*
 * Holds one editor row as a list of CsvValue cells, plus row state: an id and row index, new,
 * deleted and highlighted flags, a content hash, a status text and error messages. Cell queries go
 * through getCsvValue, which returns null for an out-of-range index, so getValue, isNull and the
 * per-column flag checks answer null, true or false instead of throwing. setValue, move,
 * removeValue and highlightMatchingCellsInColumn throw on such an index. clearDirty and
 * clearHighlight reset the row flag and then each cell's flags.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CsvRecord implements Comparable<CsvRecord> {

    private long id;
    private int rowIndex;

    private List<CsvValue> values = new ArrayList<>();

    private boolean isNew;
    private boolean deleted;
    private boolean highlighted;

    private String hash;

    private String status;

    private List<String> errors = new ArrayList<>();


    /**
     * Every cell starts with a null original and a null current value, so CsvRecord(3) is a
     * three-column blank row.
     */
    public CsvRecord(int fields) {
        List<CsvValue> values = new ArrayList<>();
        for (int i = 0 ; i < fields ; i++) {
            values.add(new CsvValue(null));
        }
        this.values = values;
    }

    /**
     * Each string becomes both the original and the current value of its cell, so no cell starts
     * out flagged as updated.
     */
    public CsvRecord(List<String> values) {
        this.values = values.stream().map(value -> new CsvValue(value)).collect(Collectors.toList());
    }

    public long getId() {
        return id;
    }

    public CsvRecord setId(long id) {
        this.id = id;
        return this;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public CsvRecord setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
        return this;
    }

    /**
     * Returns null both for a column outside the record and for a cell holding null.
     */
    public String getValue(int colIndex) {
        CsvValue csvValue = getCsvValue(colIndex);
        if (csvValue == null)
            return null;

        return csvValue.getValue();
    }

    @Override
    public int compareTo(CsvRecord o) {
        return 0;
    }


    // Appends a value at the end of the record
    public CsvRecord add(String value) {
        // Unlike the indexed add, the appended cell is not flagged as new.
        values.add(new CsvValue(value));
        return this;
    }

    // Inserts a value at the given column index, marked as new
    public CsvRecord add(int index, String value) {
        // Later cells shift one place to the right; an index equal to the current size appends.
        values.add(index, new CsvValue(value).setNew(true));
        return this;
    }

    /**
     * The cell is only flagged as updated when the text really changes; an out-of-range index
     * gives a NullPointerException, because getCsvValue returns null.
     */
    public void setValue(int colIndex, String newValue) {
        CsvValue value = getCsvValue(colIndex);
        value.setValue(newValue);
    }

    public boolean isNew() {
        return isNew;
    }

    public CsvRecord setNew(boolean isNew) {
        this.isNew = isNew;
        return this;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public CsvRecord setDeleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }
    public boolean isUpdated(int colIndex) {
        CsvValue csvValue = getCsvValue(colIndex);
        if (csvValue == null)
            return false;

        return csvValue.isUpdated();
    }

    public boolean isNew(int colIndex) {
        CsvValue csvValue = getCsvValue(colIndex);
        if (csvValue == null)
            return false;

        return csvValue.isNew();
    }

    private CsvValue getCsvValue(int colIndex) {
        if (colIndex < 0 || colIndex >= values.size())
            return null;

        return values.get(colIndex);
    }

    public boolean isDeleted(int colIndex) {
        CsvValue csvValue = getCsvValue(colIndex);
        if (csvValue == null)
            return false;

        return csvValue.isDeleted();
    }

    /**
     * The removal happens first, so toIndex counts positions after the shift: for [a, b, c],
     * move(0, 2) gives [b, c, a].
     */
    public void move(int fromIndex, int toIndex) {
        CsvValue value = values.remove(fromIndex);
        values.add(toIndex, value);
    }

    /**
     * Returns current values in column order, nulls included; cell deleted flags are not
     * consulted.
     */
    public List<String> getWriteValues() {
        return values.stream().map(value -> value.getValue()).collect(Collectors.toList());
    }

    public void clearDirty() {
        this.isNew = false;
        this.deleted = false;
        this.values.forEach(value -> value.clearDirty());
    }

    public void removeValue(int colIndex) {
        values.remove(colIndex);
    }

    /**
     * True when no cell passes Dtils.isNotBlank, including a record with no cells.
     */
    public boolean isBlankRow() {
        boolean nonEmptyPresent = values.stream().filter(value -> Dtils.isNotBlank(value.getValue())).findFirst().isPresent();
        return !nonEmptyPresent;
    }

    public void markForHighlight() {
        highlighted = true;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void clearHighlight() {
        highlighted = false;
        this.values.forEach(value -> value.clearHighlight());
    }

    /**
     * Also true for a column index outside the record.
     */
    public boolean isNull(int colIndex) {
        if (this.getValue(colIndex) == null)
            return true;

        return false;
    }

    /**
     * Only ever sets highlights; earlier highlights stay until clearHighlight is called.
     */
    public void highlightMatchingCells(String cellValue) {
        this.values.forEach(value -> value.highlightIfMatches(cellValue));
    }

    public boolean isHighlighted(int colIndex) {
        CsvValue csvValue = getCsvValue(colIndex);
        if (csvValue == null)
            return false;

        return csvValue.isHighlighted();
    }

    public void highlightMatchingCellsInColumn(int colIndex, String cellValue) {
        CsvValue csvValue = values.get(colIndex)  ;
        if (csvValue == null)
            return;

        csvValue.highlightIfMatches(cellValue);
    }

    public String getHash() {
        return hash;
    }

    /**
     * Each value is appended through String.valueOf, so a null cell adds the text "null"; the hash
     * is stored for getHash, which returns null until this has run.
     */
    public String calculateHash() {
        StringBuilder sb = new StringBuilder();
        values.forEach(value -> sb.append(String.valueOf(value.getValue())));
        hash = Dtils.getMd5Hash(sb.toString());
        return hash;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * The given list itself is kept, and addError and clearErrors change it.
     */
    public CsvRecord setErrors(List<String> errors) {
        this.errors = errors;
        return this;
    }

    public void addError(String error) {
        this.errors.add(error);
    }

    /**
     * True once any error has been added or set.
     */
    public boolean isErrored () {
        return !this.errors.isEmpty();
    }

    public String getStatus() {
        return status;
    }

    public CsvRecord setStatus(String status) {
        this.status = status;
        return this;
    }

    public void clearErrors() {
        this.errors.clear();
    }
}
