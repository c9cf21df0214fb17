/*
 * Holds one query result row as a map from field name to FieldValue, where a value may itself be
 * an SfdcRecord standing for a related record reached by a dotted path such as "Owner.Name". Reads
 * of dotted names walk those nested records through getParentValue, and setField creates missing
 * intermediate records on the way. Edits go through updateField and setNewValue, which call
 * FieldValue.updateValue; the per-field updated flags then combine with the record's new, deleted
 * and error state in isUpdated, saved and clearChanges. Search highlights are kept per field and
 * per nested record. Equality rests on a random internal id, not on the record id.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;

public class SfdcRecord implements JsonSerializable, CrudStatusProvider {
    /**
     * Generated per instance and the only input to equals and hashCode, so a record made by copy()
     * is never equal to its source even with identical values.
     */
    private String internalId = Utils.randomUuid();
    private SobjectDetails sobject = null;
    private String url = null;
    private int rowIndex = 0;
    private String id = null;
    private Connection connection;
    /**
     * Built with Dtils.newMapIgnoreCase; the getters below look up the same fields with mixed
     * casing, e.g. "createdbyid" and "lastModifieddate".
     */
    private Map<String, FieldValue> values = Dtils.newMapIgnoreCase();
    private boolean deleted;
    private boolean newRecord;
    private String customMetadataName;
    private List<String> errors = new ArrayList<>();
    private boolean highlighted = false;
    private SfdcRecord parentRecord;
    private Object data;
    private boolean processing;

    public SfdcRecord() {}

    public String getUrl() {
        return url;
    }

    public SfdcRecord setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public SfdcRecord setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
        return this;
    }

    public String getId() {
        return id;
    }

    public SfdcRecord setId(String id) {
        this.id = id;
        return this;
    }

    public Connection getConnection() {
        return connection;
    }

    public SfdcRecord setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public Map<String, FieldValue> getValues() {
        return values;
    }

    public SfdcRecord setValues(Map<String, FieldValue> data) {
        this.values = data;
        return this;
    }

    public SobjectDetails getSobject() {
        return sobject;
    }

    public SfdcRecord setSobject(SobjectDetails sobject) {
        this.sobject = sobject;
        return this;
    }

    public SfdcRecord setField(String field, Object value) {
        // A dot at index 0 does not count as a path, so ".x" is stored as a plain key. For
        // "Owner.Name" the loop walks "Owner", creating an empty record if it is absent, then sets
        // "Name" on that record. An intermediate field holding a non-record value makes the cast
        // throw ClassCastException.
        if (field.indexOf(".") > 0) {
            SfdcRecord rec = this;
            List<String> parts = Arrays.asList(field.split("\\."));
            String finalField = parts.get(parts.size() - 1);
            for (int i = 0; i < parts.size() - 1; i++) {
                SfdcRecord recValue = (SfdcRecord) rec.getValue(parts.get(i));
                if (recValue == null) {
                    recValue = new SfdcRecord();
                    rec.setField(parts.get(i), recValue);
                }
                rec = recValue;
            }

            rec.setField(finalField, value);
            return this;
        }

        // Replaces any existing FieldValue, so pending change state on that field is dropped.
        values.put(field, new FieldValue(field, value));
        return this;
    }

    public SfdcRecord updateField(String field, Object value) {
        // Seeds a fresh FieldValue with the current value, which getValue resolves through nested
        // records for a dotted name, then applies the change; the result is stored under the
        // literal name as a top-level key.
        values.put(field, new FieldValue(field, getValue(field)).updateValue(value));
        return this;
    }

    /**
     * Dotted names are resolved through nested records; other names are a direct lookup in values.
     */
    private FieldValue getFieldValue(String field) {
        if (field.contains(".")) {
            return getParentFieldValue(field);
        }

        return getValues().get(field);
    }

    public Object getValue(String field) {
        if (field.contains(".")) {
            return getParentValueOrNull(field);
        }

        FieldValue value = getFieldValue(field);
        if (value == null) return null;

        return value.getValue();
    }

    public Object getParentValueOrNull(String field) {
        FieldValue value = getParentValue(field);

        if (value == null) return null;
        return value.getValue();
    }

    public FieldValue getParentFieldValue(String field) {
        return getParentValue(field);
    }

    public String getParentValueString(String field) {
        FieldValue value = getParentValue(field);
        if (value == null) return null;
        return value.getValueAsString();
    }

    /**
     * Stops at the first value that is not a record and returns it even when path parts remain:
     * for "Owner.Name.X" where Name holds a String, Name's FieldValue is returned. A missing field
     * at any step gives null.
     */
    public FieldValue getParentValue(String field) {
        String[] parts = field.split("\\.");
        FieldValue value = getFieldValue(parts[0]);
        if (value == null) return null;

        for (int i = 1; i < parts.length; i++) {
            if (value == null) break;

            if (value.getValue() instanceof SfdcRecord) {
                value = ((SfdcRecord) value.getValue()).getFieldValue(parts[i]);
            } else {
                break;
            }
        }

        return value;
    }

    public boolean hasId() {
        return Dtils.isNotBlank(id);
    }

    public void setDeleted(boolean delete) {
        deleted = delete;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean isUpdated(String field) {
        FieldValue value = getFieldValue(field);
        if (value == null) return false;

        return value.isUpdated();
    }

    public Object getOldValue(String field) {
        FieldValue value = getFieldValue(field);
        if (value == null) return null;

        return value.getOldValue();
    }

    /**
     * Any exception during lookup is printed and reported as not highlighted.
     */
    public boolean isHighlighted(String field) {
        try {
            FieldValue value = field.contains(".") ? getParentValue(field) : getFieldValue(field);
            if (value == null) return false;

            // For a nested record, that record's own highlight flag is used.
            if (value.getValue() instanceof SfdcRecord) {
                return ((SfdcRecord) value.getValue()).isHighlighted();
            }

            return value.isHighlight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reports true both for a field with no entry and for an entry whose value is null.
     */
    public boolean isNull(String field) {
        FieldValue value = getFieldValue(field);

        if (value == null) return true;

        if (value.getValue() == null) {
            return true;
        }

        return false;
    }

    /**
     * An existing entry is changed in place. A missing dotted field is first created with a null
     * value, which also creates intermediate records, then looked up again through the nested path
     * to apply the change. A missing plain field gets a new named FieldValue.
     */
    public void setNewValue(String field, Object newValue) {
        FieldValue value = getFieldValue(field);
        if (value != null) {
            value.updateValue(newValue);
        } else if (field.indexOf(".") > 0) {
            setField(field, null);
            getFieldValue(field).updateValue(newValue);
        } else {
            value = new FieldValue().setName(field);
            value.updateValue(newValue);

            values.put(field, value);
        }
    }

    /**
     * Resets the deleted flag, every field's changes and the errors, but leaves the new flag and
     * the highlight state as they are.
     */
    public void clearChanges() {
        deleted = false;

        for (FieldValue field : values.values()) {
            field.clearChanges();
        }

        errors.clear();
    }

    public boolean isUpdated() {
        // New and deleted records never count as updated, whatever their fields hold, so update
        // counts and updatesSaved skip them.
        if (isDeleted() || isNew()) return false;

        return getValues().values().stream()
                .filter(value -> value.isUpdated())
                .findAny().isPresent();
    }

    /**
     * Marks each field saved and clears errors; after this the record is no longer new.
     */
    public void saved() {
        getValues().values().forEach(FieldValue::saved);
        clearErrors();
        newRecord = false;
    }


    @Override
    public boolean isErrored() {
        return !errors.isEmpty();
    }

    public SfdcRecord copy() {
        // Only connection and sobject carry over; id, url, row index, flags, errors and parent are
        // left at their defaults, and the copy gets a new internal id.
        SfdcRecord newRecord = new SfdcRecord().setConnection(connection).setSobject(sobject);

        Map<String, FieldValue> newValues = Dtils.newMapIgnoreCase();

        // Each entry is replaced by its FieldValue's copy(), placed in a fresh case-insensitive
        // map.
        values.forEach((key, value) -> newValues.put(key, value.copy()));

        newRecord.setValues(newValues);

        return newRecord;
    }

    @Override
    public boolean isNew() {
        return newRecord;
    }

    public SfdcRecord setNew(boolean newRecord) {
        this.newRecord = newRecord;
        return this;
    }

    public String getInternalId() {
        return internalId;
    }

    /**
     * The typed getters all parse the String form from getString through TypeUtils, so they accept
     * dotted names as well.
     */
    public Integer getInteger(String field) {
        return TypeUtils.toInteger(getString(field));
    }

    /**
     * A null from TypeUtils.toInteger becomes 0.
     */
    public Integer getIntegerOrZero(String field) {
        Integer value = TypeUtils.toInteger(getString(field));
        return value == null ? 0 : value;
    }

    public Double getDouble(String field) {
        return TypeUtils.toDouble(getString(field));
    }

    public Boolean getBoolean(String field) {
        return TypeUtils.toBoolean(getString(field));
    }

    public LocalDate getDate(String field) {
        return TypeUtils.toDate(getString(field));
    }

    public ZonedDateTime getDatetime(String field) {
        return TypeUtils.toDateTime(getString(field));
    }

    public String getString(String field) {
        // A field holding a nested record yields that record's toString text.
        FieldValue value = field.contains(".") ? getParentValue(field) : getFieldValue(field);
        if (value == null || value.getValue() == null) return null;

        return String.valueOf(value.getValue());
    }

    public String getCustomMetadataName() {
        return customMetadataName;
    }

    public SfdcRecord setCustomMetadataName(String customMetadataName) {
        this.customMetadataName = customMetadataName;
        return this;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }

    public SfdcRecord setErrors(List<String> errors) {
        this.errors = errors;
        return this;
    }

    public SfdcRecord addError(String message) {
        // Duplicate messages are ignored, so each error appears once.
        if (!errors.contains(message)) {
            errors.add(message);
        }

        return this;
    }

    public SfdcRecord clearErrors() {
        errors.clear();
        return this;
    }

    public String getName() {
        return getString("Name");
    }

    public String getNamespacePrefix() {
        return getString("NamespacePrefix");
    }

    public String getDeveloperName() {
        return getString("DeveloperName");
    }

    public String getDescription() {
        return getString("Description");
    }

    public String getCreatedById() {
        return getString("createdbyid");
    }

    public String getCreatedByName() {
        return getString("createdby.name");
    }

    public String getOwnerId() {
        return getString("OwnerId");
    }

    public String getOwnerName() {
        return getString("Owner.Name");
    }

    public ZonedDateTime getCreatedDate() {
        return getDatetime("createddate");
    }

    public String getModifiedById() {
        return getString("lastModifiedbyid");
    }

    public String getModifiedByName() {
        return getString("lastModifiedby.name");
    }

    public ZonedDateTime getModifiedDate() {
        return getDatetime("lastModifieddate");
    }

    /**
     * Recurses into nested records, clearing their own flags and their fields; this record's own
     * highlighted flag is not reset here.
     */
    public void clearHighlights() {
        for (String key : getValues().keySet()) {
            FieldValue fv = getFieldValue(key);
            if (fv != null) {
                fv.setHighlight(false);
                if (fv.getValue() instanceof SfdcRecord) {
                    ((SfdcRecord) fv.getValue()).setHighlighted(false).clearHighlights();
                }
            }
        }
    }

    public boolean highlightIfMatches(Searcher searcher, List<SoqlField> searchableCols) {
        // Every column is checked instead of stopping at the first match, so every matching field
        // gets its highlight set. A column whose value is a nested record is passed to that record
        // with the same column list.
        List<SoqlField> matchedCols = searchableCols.parallelStream().filter(fld -> {
            FieldValue value = getFieldValue(fld.getName());
            boolean fieldHighlighted = false;

            if (value != null) {
                if (value.getValue() instanceof SfdcRecord) {
                    fieldHighlighted = ((SfdcRecord) value.getValue()).highlightIfMatches(searcher, searchableCols) || fieldHighlighted;
                } else {
                    fieldHighlighted = value.highlightIfMatches(searcher) || fieldHighlighted;
                }
            }

            return fieldHighlighted;
        }).collect(Collectors.toList());

        // The record's flag becomes true when any column matched and false otherwise, and that
        // flag is returned.
        return highlighted = !matchedCols.isEmpty();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public SfdcRecord setHighlighted(boolean filterMatched) {
        this.highlighted = filterMatched;
        return this;
    }

    public boolean isFrozen() {
        // The Boolean from getBoolean is unboxed, so a null there throws NullPointerException.
        return getBoolean("IsFrozen");
    }

    public boolean isPasswordLocked() {
        return getBoolean("IsPasswordLocked");
    }

    public SfdcRecord getParentRecord() {
        return parentRecord;
    }

    public SfdcRecord setParentRecord(SfdcRecord parentRecord) {
        this.parentRecord = parentRecord;
        return this;
    }

    public Object getData() {
        return data;
    }

    public SfdcRecord setData(Object data) {
        this.data = data;
        return this;
    }

    public Color getUpdatedBgColor(String field) {
        // A null color means no special background for the cell.
        return isUpdated(field) ? UIResources.getColorWarning() : null;
    }

    public Color getDeletedColor() {
        return deleted ? UIResources.getColorErrorLight() : null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((internalId == null) ? 0 : internalId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SfdcRecord other = (SfdcRecord) obj;
        if (internalId == null) {
            if (other.internalId != null)
                return false;
        } else if (!internalId.equals(other.internalId))
            return false;
        return true;
    }

    public String getParentId() {
        return getString("ParentId");
    }

    public boolean isProcessing() {
        return processing;
    }

    public SfdcRecord setProcessing(boolean processing) {
        this.processing = processing;
        return this;
    }

    public String getLabel() {
        return getString("Label");
    }

    /**
     * Clears one field's changes; record flags and errors are untouched.
     */
    public void clearChanges(String field) {
        FieldValue fv = getFieldValue(field);
        if (fv != null) {
            fv.clearChanges();
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("Record [")
                .append("sobject=").append(sobject == null ? null : sobject.getName())
                .append(", values=").append(values)
                .append("]")
                .toString();
    }

    /**
     * Copies each top-level key with its raw value; a nested record is passed on as an SfdcRecord
     * object, not flattened.
     */
    public com.raldefen.common.core.model.Record toRecord() {
        com.raldefen.common.core.model.Record rec = new com.raldefen.common.core.model.Record();

        getValues().keySet().forEach(key -> rec.set(key, getValue(key)));

        return rec;
    }
}
