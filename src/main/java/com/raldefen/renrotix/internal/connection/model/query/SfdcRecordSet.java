/*
 * Holds one page-able query result for a single sobject: the record list, the column definitions
 * as SoqlField entries, and paging state in done, nextPageUrl, totalSize and fetchedSize. Columns
 * are deduplicated through fieldsMap, and two name lists derived from them are built on demand and
 * reset by every column change. getValue resolves dotted paths by splitting each name once and
 * caching the parts. After a save, updatesSaved and insertsSaved mark records saved and
 * deletesSaved drops deleted ones from the list, leaving errored records as they are.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SfdcRecordSet {
    /**
     * Width bounds used by calculateFieldWidth.
     */
    private static final int MIN_WIDTH = 150;
    private static final int MAX_WIDTH = 300;

    protected SfdcRecord parent;
    protected boolean done;
    protected String nextPageUrl;
    protected List<String> nextPageUrls = new ArrayList<>();
    protected int totalSize;
    /**
     * Incremented by addRecord and duplicateRow, not by setRecords.
     */
    private int fetchedSize;
    protected SobjectDetails sobject;
    protected List<SoqlField> fields = new ArrayList<>();
    protected List<String> fieldNames;
    protected List<String> fieldSoqlResponseNames;
    protected Map<String, String> fieldsMap = Dtils.newMapIgnoreCase();

    private List<SfdcRecord> records = new ArrayList<>();

    /**
     * Caches of the split of each dotted name, keyed by the full name; clear() does not empty
     * them.
     */
    private Map<String, String> firstPartMap = Dtils.newMapIgnoreCase();
    private Map<String, String> restPartMap = Dtils.newMapIgnoreCase();

    private boolean hasChildRecords = false;

    public SfdcRecordSet() {}

    public SfdcRecordSet(SobjectDetails sobject, List<SfdcRecord> records) {
        this.sobject = sobject;
        this.records = records;
    }

    public boolean isDone() {
        return done;
    }

    public SfdcRecordSet setDone(boolean done) {
        this.done = done;
        return this;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public SfdcRecordSet setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
        return this;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public SfdcRecordSet setTotalSize(int totalRecords) {
        this.totalSize = totalRecords;
        return this;
    }

    public List<SoqlField> getFields() {
        // Returns a snapshot that cannot be modified, so column changes must go through addField,
        // setFields or sortFields.
        return ImmutableList.copyOf(fields);
    }

    public List<String> getFieldNames() {
        // Built lazily. addField, setFields, sortFields and clear reset it to null.
        if (fieldNames == null) {
            fieldNames = fields.stream().map(field -> field.getName()).collect(Collectors.toList());
        }

        return fieldNames;
    }

    public List<String> getFieldSoqlResponseNames() {
        if (fieldSoqlResponseNames == null) {
            fieldSoqlResponseNames = fields.stream().map(field -> field.getSoqlResponseName()).collect(Collectors.toList());
        }

        return fieldSoqlResponseNames;
    }

    public SobjectDetails getSobject() {
        return sobject;
    }

    public SfdcRecordSet setSobject(SobjectDetails sobject) {
        this.sobject = sobject;
        return this;
    }

    public List<SfdcRecord> getRecords() {
        return records;
    }

    public SfdcRecordSet addRecord(int row, SfdcRecord record) {
        setFetchedSize(getFetchedSize() + 1);
        // The row index is set to the list size before insertion, so with 3 records addRecord(1,
        // r) gives r index 3 while placing it at position 1. A negative or out-of-range row
        // appends.
        record.setRowIndex(getRecords().size());
        if (row >= 0 && row < getRecords().size()) {
            records.add(row, record);
        } else {
            records.add(record);
        }
        return this;
    }

    public SfdcRecordSet addField(String field) {
        if (!fieldsMap.containsKey(field)) {
            // Requires sobject to be set, since its field metadata supplies the width; names
            // already in fieldsMap are skipped.
            fields.add(new SoqlField(field, calculateFieldWidth(sobject.getField(field))));
            fieldsMap.put(field, field);

            fieldNames = null;
            fieldSoqlResponseNames = null;
        }

        return this;
    }

    /**
     * For a name of 11 characters and length 32000: max(11,150)=150, min(32000,300)=300, result
     * 300. With length 40 the result is max(150,40)=150. A name longer than 150 characters gives
     * its own length.
     */
    private int calculateFieldWidth(SobjectField field) {
        if (field == null) return MIN_WIDTH;

        int minLength = Math.max(field.getName().length(), MIN_WIDTH);

        int maxLength = Math.min(Dtils.getInt(field.getLength()), MAX_WIDTH);

        return Math.max(minLength, maxLength);
    }

    public void clear() {
        // Empties the record list in place and drops columns and sobject; paging state and
        // fetchedSize are kept.
        getRecords().clear();
        fields = new ArrayList<>();
        fieldsMap.clear();

        fieldNames = null;
        fieldSoqlResponseNames = null;
        sobject = null;
    }

    public Object getValue(int rowIndex, String field) {
        return getValue(getRecords().get(rowIndex), field);
    }

    /**
     * For "Owner.Name" the first part "Owner" is read; if it holds a record, the call repeats with
     * "Name", whose rest part is empty. A non-record value is returned at once even if path parts
     * remain.
     */
    public Object getValue(SfdcRecord record, String field) {
        String firstPart = null;
        String restPart = null;

        if (firstPartMap.containsKey(field)) {
            firstPart = firstPartMap.get(field);
            restPart = restPartMap.get(field);
        } else {
            firstPart = StringUtils.substringBefore(field, ".");
            restPart = StringUtils.substringAfter(field, ".");

            firstPartMap.put(field, firstPart);
            restPartMap.put(field, restPart);
        }

        Object value = record.getValue(firstPart);
        if (value == null) return null;

        if (value instanceof SfdcRecord) {
            return getValue((SfdcRecord) value, restPart);
        }
        
        return value;
    }

    public SfdcRecord getParent() {
        return parent;
    }

    public SfdcRecordSet setParent(SfdcRecord parent) {
        this.parent = parent;
        return this;
    }

    public SfdcRecordSet setRecords(List<SfdcRecord> records) {
        this.records = records;
        return this;
    }

    public SfdcRecordSet setFields(List<SoqlField> fields) {
        // The given list is used directly, and fieldsMap is rebuilt from it.
        this.fields = fields;
        fieldsMap = Dtils.newMapIgnoreCase();
        for (SoqlField field : fields) {
            fieldsMap.put(field.getName(), field.getName());
        }

        this.fieldNames = null;
        this.fieldSoqlResponseNames = null;

        return this;
    }

    public boolean isCustomObject() {
        // Requires sobject to be set.
        return sobject.isCustom();
    }

    public SobjectField getSobjectField(int column) {
        // A negative or out-of-range column, or a missing sobject, gives null.
        if (column < 0) return null;

        if (fields.size() <= column) return null;

        SoqlField field = fields.get(column);
        if (field != null && sobject != null) {
            return sobject.getField(field.getName());
        }

        return null;
    }

    public void updatesSaved() {
        // Only records that are neither deleted nor errored and have changed fields are marked
        // saved.
        getRecords().stream()
            .filter(rec -> !rec.isDeleted() && rec.isUpdated() && !rec.isErrored())
            .forEach(rec -> rec.saved());
    }

    public void deletesSaved() {
        // Keys are the record id, or the internal id when the id is blank; Collectors.toMap throws
        // IllegalStateException if two deleted records share a key. The filter that follows
        // matches on the same key, so any record sharing a deleted record's id also leaves the
        // list.
        Map<String, SfdcRecord> deletedRecordsById = getRecords()
                .stream()
                    .filter(rec -> rec.isDeleted() && !rec.isErrored())
                    .collect(Collectors.toMap(rec -> Dtils.firstNotBlank(rec.getId(), rec.getInternalId()), rec -> rec));

        // Remove deleted records from the record list
        setRecords(getRecords().stream()
                    .filter(rec -> !deletedRecordsById.containsKey(Dtils.firstNotBlank(rec.getId(), rec.getInternalId())))
                    .collect(Collectors.toList()));
    }

    public Long getToBeDeletedCount() {
        // Counts deleted records, including errored ones.
        return getRecords().stream()
                    .filter(rec -> rec.isDeleted())
                    .collect(Collectors.counting());
    }

    public Long getToBeUpdatedCount() {
        return getRecords().stream()
                    .filter(rec -> !rec.isDeleted() && rec.isUpdated())
                    .collect(Collectors.counting());
    }

    public void duplicateRow(int row){
        setFetchedSize(getFetchedSize() + 1);
        // The copy is new, has no id, and keeps the default row index; a row outside the list
        // throws IndexOutOfBoundsException.
        SfdcRecord newSfdcRecord = getRecords().get(row).copy().setNew(true);
        // The copy goes right after its source, appended when the source is last.
        if(row+1 == getRecords().size()){
            records.add(newSfdcRecord);
        }else{
            records.add(row+1,newSfdcRecord);
        }
    }

    public void insertsSaved() {
        // New records without errors are marked saved, which clears their new flag.
        getRecords().stream()
                    .filter(rec -> rec.isNew() && !rec.isErrored())
                    .forEach(rec -> rec.saved());

    }

    public void sortFields() {
        // Sorts by name ignoring case.
        fields.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()));
        fieldNames = null;
        fieldSoqlResponseNames = null;
    }

    public boolean isEmpty() {
        // A null record list counts as empty.
        if (getRecords() != null && !getRecords().isEmpty()) return false;

        return true;
    }

    public SfdcRecord getRecord(int row) {
        if (row < 0) return null;

        if (getRecords().size() <= row) return null;

        return getRecords().get(row);
    }

    public void addRecord(SfdcRecord record) {
        addRecord(-1, record);
    }

    /**
     * Comparator helper: DESC uses TypeUtils.compareReverse, any other direction
     * TypeUtils.compare.
     */
    public int sortRecords(SfdcRecord o1, SfdcRecord o2, SobjectField field, SortDirectionEnum order) {
        Object value1 = o1.getValue(field.getName());
        Object value2 = o2.getValue(field.getName());

        return order == SortDirectionEnum.DESC 
                    ? TypeUtils.compareReverse(value1, value2)
                    : TypeUtils.compare(value1, value2);
    }

    public void clearHighlights() {
        for(SfdcRecord record: records) {
            record.clearHighlights();
        }
    }

    public void highlightIfMatches(Searcher searcher, List<SoqlField> searchableCols) {
        // Each record stores its own highlight flag; the per-record results are not collected.
        for(SfdcRecord record: records) {
            record.highlightIfMatches(searcher, searchableCols);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("RecordSet [")
                .append(sobject == null ? null : sobject.getName())
                .append(", records=")
                .append(records.size())
                .append("]").toString();
    }

    public int getFetchedSize() {
        return fetchedSize;
    }

    public SfdcRecordSet setFetchedSize(int fetchedSize) {
        this.fetchedSize = fetchedSize;
        return this;
    }

    public boolean isHasChildRecords() {
        return hasChildRecords;
    }

    public SfdcRecordSet setHasChildRecords(boolean hasChildRecords) {
        this.hasChildRecords = hasChildRecords;
        return this;
    }
}
