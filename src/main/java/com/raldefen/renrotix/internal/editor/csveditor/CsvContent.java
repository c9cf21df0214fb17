/*
 * Holds a CSV table in memory as an ordered list of column names plus a list of CsvRecord rows.
 * Edits to columns (add, move, duplicate, delete) change every record and the field list at the
 * same index, so values stay aligned with their names. Most edits call setDirty, which stores the
 * flag and passes it to an optional callback. Two lookup maps built from the field list are cached
 * and set to null whenever that list changes, so the next lookup rebuilds them.
 * populateErrorsIntoFields and populateErrorsFromFields move each record's status and errors
 * between the records and two leading columns.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class CsvContent {

    public static final String fld_renrotix_status = "renrotix_status";
    public static final String fld_renrotix_errors = "renrotix_errors";
    /**
     * Starts true so records appended by add while loading do not mark the content dirty;
     * doneReading ends this phase.
     */
    private boolean reading = true;
    private List<String> fields = new ArrayList<>();
    /**
     * Cached name-to-position lookup; null means stale and is rebuilt by getFieldsIndexMap on next
     * use.
     */
    private Map<String, Integer> fieldsIndexMap;
    private List<CsvRecord> records = new ArrayList<>();
    private boolean dirty;
    private Consumer<Boolean> dirtyCallback;
    private Map<String, String> fieldsMap;

    /**
     * Copies the given list, so later column edits do not touch the caller's list; setFields
     * instead keeps the list it is given.
     */
    public CsvContent(List<String> fields, Consumer<Boolean> dirtyCallback) {
        this.dirtyCallback = dirtyCallback;
        this.fields = new ArrayList<>(fields);
    }

    public CsvContent(List<String> fields) {
        this(fields, null);
    }

    public List<String> getFields() {
        return fields;
    }

    public CsvContent setFields(List<String> fields) {
        this.fields = fields;
        fieldsMap = null;
        fieldsIndexMap = null;
        setDirty(true);
        return this;
    }

    public List<CsvRecord> getRecords() {
        return records;
    }

    public CsvContent setRecords(List<CsvRecord> records) {
        this.records = records;
        setDirty(true);
        return this;
    }

    public CsvContent add(CsvRecord record) {
        records.add(record);
        if(!reading) setDirty(true);
        return this;
    }

    /**
     * Every record gets the default at the new index before the name is inserted into fields. A
     * blank default is stored as null. Example: fields [a, b] with position "b" gives index 1, so
     * the result is [a, name, b].
     */
    public CsvContent addColumn(String position, String name, String defaultValue) {
        int newIndex = findNewColumnIndex(position);

        String newDefaultValue = Dtils.isBlank(defaultValue) ? null : defaultValue;

        records.forEach(record -> {
            record.add(newIndex, newDefaultValue);
        });

        fields.add(newIndex, name);
        fieldsMap = null;
        fieldsIndexMap = null;

        setDirty(true);

        return this;
    }

    /**
     * "<start>" gives 0 and "<end>" gives the current size, both ignoring case. A column name
     * gives that column's index, so the new column lands before it. An unknown name falls back to
     * the end.
     */
    protected int findNewColumnIndex(String position) {
        int newIndex = 0;

        if("<start>".equalsIgnoreCase(position)) {
            newIndex = 0;
        } else if("<end>".equalsIgnoreCase(position)) {
            newIndex = fields.size();
        } else {
            int index = getFieldIndex(position);
            if(index == -1) {
                index = fields.size();
            }
            newIndex = index;
        }
        return newIndex;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * The callback runs on every call, even when the flag does not change.
     */
    public CsvContent setDirty(boolean dirty) {
        this.dirty = dirty;
        if(dirtyCallback != null) dirtyCallback.accept(dirty);
        return this;
    }

    public CsvRecord getRecord(int rowIndex) {
        return records.get(rowIndex);
    }

    /**
     * toIndex refers to the list after removal: [a, b, c] moved from 0 to 2 becomes [b, c] and
     * then [b, c, a].
     */
    public CsvContent moveColumn(int fromIndex, int toIndex) {
        records.forEach(record -> {
            record.move(fromIndex, toIndex);
        });

        String field = fields.remove(fromIndex);
        fields.add(toIndex, field);
        this.fieldsMap = null;
        this.fieldsIndexMap = null;

        setDirty(true);

        return this;
    }

    public void clearDirty() {
        records.forEach(rec -> rec.clearDirty());
        setDirty(false);
    }

    /**
     * Removes the half-open range start to end-1, going from the highest index down so each
     * removal does not shift indices still to be removed. Example: start 1, end 3 removes index 2,
     * then index 1.
     */
    public void deleteRows(int start, int end) {
        for(int i = end - 1; i >= start; i--) {
            records.remove(i);
        }
        setDirty(true);
    }

    public String getField(int colIndex) {
        return fields.get(colIndex);
    }

    private CsvContent deleteColumn(int colIndex) {
        records.forEach(record -> {
            record.removeValue(colIndex);
        });

        fields.remove(colIndex);
        fieldsMap = null;
        fieldsIndexMap = null;

        setDirty(true);

        return this;
    }

    /**
     * Linear scan ignoring case; returns -1 when no field matches, which deleteColumn(String)
     * reports as a status error while leaving the content unchanged.
     */
    private int getColumnIndex(String name) {
        for(int i=0; i < fields.size(); i++) {
            if(fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public CsvContent deleteColumn(String colName) {
        int colIndex = getColumnIndex(colName);
        if(colIndex < 0) {
            Utils.setStatusError("Specified column doesn't exist " + colName);
            return this;
        }

        return deleteColumn(colIndex);
    }

    public void deleteRow(int rowIndex) {
        records.remove(rowIndex);
        setDirty(true);
    }

    /**
     * The new record holds one null per current field and is flagged as new; a negative rowIndex
     * appends it at the end.
     */
    public CsvContent addRow(int rowIndex) {
        CsvRecord record = new CsvRecord(addNulls(new ArrayList<>(), fields.size()));
        record.setNew(true);
        if(rowIndex < 0) {
            records.add(record);
        } else {
            records.add(rowIndex, record);
        }
        setDirty(true);
        return this;
    }

    /**
     * Fills the list in place and also marks the content dirty.
     */
    private List<String> addNulls(List<String> values, int count) {
        IntStream.range(0, count).forEach(i -> values.add(null));
        setDirty(true);
        return values;
    }

    /**
     * The copied value and the new name go in at the anchor's own index, so the copy sits left of
     * the original. Example: anchor 1 in [a, b, c] gives [a, name, b, c].
     */
    public CsvContent duplicateColumn(int anchorColumnIndex, String name) {
        records.forEach(record -> record.add(anchorColumnIndex, record.getValue(anchorColumnIndex)));
        fields.add(anchorColumnIndex, name);
        fieldsMap = null;
        fieldsIndexMap = null;
        setDirty(true);
        return this;
    }

    /**
     * The copy is built from getWriteValues into a new list, flagged as new and placed directly
     * after the original row.
     */
    public void duplicateRow(int rowIndex) {
        CsvRecord oldRec = records.get(rowIndex);
        CsvRecord newRec = new CsvRecord(new ArrayList(oldRec.getWriteValues()));
        newRec.setNew(true);
        records.add(rowIndex+1, newRec);
        setDirty(true);
    }

    public void sort(int columnIndex, SortDirectionEnum sortDirection) {
        // nullsFirst wraps the record comparator, so it orders null records rather than null cell
        // values. Cell values are compared through Dtils.compareStringsIgnoreCase.
        Comparator<CsvRecord> comparator = Comparator.nullsFirst((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getValue(columnIndex), o2.getValue(columnIndex)));

        if(sortDirection != null && sortDirection == SortDirectionEnum.DESC) {
            // Reversing the whole comparator also moves null records to the end.
            comparator = comparator.reversed();
        }
        records.sort(comparator);

        setDirty(true);
    }

    public void clearRecords() {
        this.records.clear();
    }

    public void setValue(int rowIndex, int columnIndex, String newValue) {
        CsvRecord rec = getRecords().get(rowIndex);
        rec.setValue(columnIndex, Dtils.nullIfEmpty(newValue));
        setDirty(true);
    }

    public boolean isColumnExists(String name) {
        return fields.contains(name);
    }

    /**
     * Clears both lookup caches so later name lookups see the new name.
     */
    public void renameColumn(int column, String newName) {
        fields.set(column, newName);
        fieldsMap = null;
        fieldsIndexMap = null;
    }

    /**
     * Uses the cached map; -1 when absent. The map is filled in order, so with duplicate names
     * such as [x, y, x] the last position wins: "x" gives 2.
     */
    public int getFieldIndex(String field) {
        if(getFieldsIndexMap().containsKey(field)) {
            return getFieldsIndexMap().get(field);
        }
        return -1;
    }

    public void doneReading() {
        reading = false;
    }

    public void clearHighlights() {
        getRecords().forEach(rec -> rec.clearHighlight());
    }

    public int getRecordCount() {
        return getRecords().size();
    }

    /**
     * The record count is read on every pass, and each record is passed with its current position;
     * a null consumer does nothing.
     */
    public CsvContent forEach(BiConsumer<Integer, CsvRecord> consumer) {
        if(consumer == null) return this;
        for(int i=0; i < getRecordCount(); i++) {
            consumer.accept(i, getRecord(i));
        }
        return this;
    }

    public String getValue(int rowIndex, int colIndex) {
        CsvRecord rec = getRecord(rowIndex);
        return rec.getValue(colIndex);
    }

    public String getValue(CsvRecord record, String fld) {
        int index = getFieldIndex(fld);
        return record.getValue(index);
    }

    /**
     * Takes the clicked cell's value and asks each record to mark its matching cells.
     */
    public void highlightMatchingCells(int rowIndex, int colIndex) {
        String value = getValue(rowIndex, colIndex);
        getRecords().forEach(rec -> {
            rec.highlightMatchingCells(value);
        });
    }

    public void highlightMatchingCellsInColumn(int rowIndex, int colIndex) {
        String value = getValue(rowIndex, colIndex);
        getRecords().forEach(rec -> {
            rec.highlightMatchingCellsInColumn(colIndex, value);
        });
    }

    public void highlightMatchingCellsInRow(int rowIndex, int colIndex) {
        String value = getValue(rowIndex, colIndex);
        CsvRecord rec = getRecord(rowIndex);
        rec.highlightMatchingCells(value);
    }

    /**
     * Groups records by calculateHash. Every record in a group of two or more is marked. Example:
     * hashes h1, h1, h2 mark the first two. Existing highlights are not cleared here.
     */
    public void highlightDuplicateRows() {
        Multimap<String, CsvRecord> hashMap = HashMultimap.create();
        getRecords().forEach(rec -> {
            hashMap.put(rec.calculateHash(), rec);
        });

        hashMap.keySet().forEach(key -> {
            Collection<CsvRecord> collection = hashMap.get(key);
            if(collection.size() > 1) {
                collection.forEach(rec -> rec.markForHighlight());
            }
        });
    }

    public CsvContent setDirtyCallback(Consumer<Boolean> dirtyCallback) {
        this.dirtyCallback = dirtyCallback;
        return this;
    }

    public boolean hasField(String field) {
        return getFieldsMap().containsKey(field);
    }

    /**
     * Built on first use, mapping each field name to itself; hasField uses it only for membership.
     */
    private Map<String, String> getFieldsMap() {
        if(fieldsMap == null) {
            fieldsMap = Dtils.newMapIgnoreCase();
            fields.forEach(fld -> {
                fieldsMap.put(fld, fld);
            });
        }
        return fieldsMap;
    }

    private Map<String, Integer> getFieldsIndexMap() {
        if(fieldsIndexMap == null) {
            fieldsIndexMap = Dtils.newMapIgnoreCase();
            for(int i=0; i < fields.size(); i++) {
                fieldsIndexMap.put(fields.get(i), i);
            }
        }
        return fieldsIndexMap;
    }

    public void setValue(CsvRecord rec, String field, String alias) {
        int index = getFieldIndex(field);
        rec.setValue(index, Dtils.nullIfEmpty(alias));
        setDirty(true);
    }

    /**
     * Any existing status or errors column is removed first so it is never added twice. Errors
     * goes in at the start, then status, leaving status at 0 and errors at 1. Errored records get
     * their status, or "error" when blank, plus their deduplicated errors. Other records get their
     * status, or "success", and a null errors cell.
     */
    public void populateErrorsIntoFields() {
        if(hasField(fld_renrotix_status)) deleteColumn(fld_renrotix_status);
        if(hasField(fld_renrotix_errors)) deleteColumn(fld_renrotix_errors);

        addColumn("<start>", fld_renrotix_errors, null);
        addColumn("<start>", fld_renrotix_status, null);

        for(CsvRecord rec: records) {
            if(rec.isErrored()) {
                setValue(rec, fld_renrotix_status, Dtils.firstNotBlank(rec.getStatus(), "error"));
                setValue(rec, fld_renrotix_errors, Dtils.toSpacedCsv(Dtils.dedupe(rec.getErrors())));
            } else {
                setValue(rec, fld_renrotix_status, Dtils.firstNotBlank(rec.getStatus(), "success"));
                setValue(rec, fld_renrotix_errors, null);
            }
        }
    }

    /**
     * Reverses populateErrorsIntoFields: it copies whichever of the two columns exist into each
     * record, then deletes them. It returns early when neither column exists.
     */
    public void populateErrorsFromFields() {
        if(!hasField(fld_renrotix_status) && !hasField(fld_renrotix_errors)) return;

        for(CsvRecord rec: records) {
            if(hasField(fld_renrotix_status)) rec.setStatus(getValue(rec, fld_renrotix_status));
            if(hasField(fld_renrotix_errors)) rec.setErrors(Dtils.fromCsv(getValue(rec, fld_renrotix_errors)));
        }

        if(hasField(fld_renrotix_status)) deleteColumn(fld_renrotix_status);
        if(hasField(fld_renrotix_errors)) deleteColumn(fld_renrotix_errors);
    }

    /**
     * Clears only each record's status and errors; columns and the dirty flag stay unchanged.
     */
    public void clearErrorsAndStatus() {
        for(CsvRecord rec: records) {
            rec.setStatus(null);
            rec.clearErrors();
        }
    }

    /**
     * Returns a new list on each call, so changing it does not change the records list.
     */
    public List<CsvRecord> getErrorRecords() {
        return records.stream().filter(rec -> rec.isErrored()).collect(Collectors.toList());
    }
}
