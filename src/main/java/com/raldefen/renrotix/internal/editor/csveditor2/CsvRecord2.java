/*
 * Models one CSV row as a case-insensitive map from column name to value, with flags for new,
 * deleted and highlighted state and a list of error messages. setValue keeps the first prior value
 * of each column in oldValues. isUpdated compares against that value, and clearChanges or
 * clearDirty resets that baseline. Search highlighting records matching column names in a separate
 * map that highlightIfMatches rebuilds and clearHighlight empties. Rename, duplicate and remove
 * operations let a caller reshape every row the same way.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CsvRecord2 implements Comparable<CsvRecord2> {
	/**
	 * Each record gets a random id at construction, and setId can replace it; uniqueness is not
	 * checked here.
	 */
	private long id = RandomGenerator.INSTANCE.randomLong();
	// flags
	private boolean isNew;
	private boolean deleted;
	private boolean highlighted;
	private String hash;
	private String status;
	private List<String> errors = new ArrayList<>();

	// key  - column name
	private Map<String, Object> values = Dtils.newMapIgnoreCase();
	/**
	 * Holds the value a column had before its first change since the last clear. A column absent
	 * from values at that moment gets no entry.
	 */
	private Map<String, Object> oldValues = Dtils.newMapIgnoreCase();
	// highlighted columns - holds true for highlighted
	private Map<String, Object> highlights = Dtils.newMapIgnoreCase();

	public CsvRecord2() {
		this(null);
	}

	public CsvRecord2(Map<String, Object> values) {
		this.values.putAll(Dtils.initMap(values));
	}

	
	public long getId() {
		return id;
	}

	public CsvRecord2 setId(long id) {
		this.id = id;
		return this;
	}

	public Object getValue(String field) {
		return values.get(field);
	}
	
	public String getString(String field) {
		return TypeUtils.toString(values.get(field));
	}

	@Override
	public int compareTo(CsvRecord2 o) {
		// Every pair of records compares as equal.
		return 0;
	}

	public CsvRecord2  removeValue(String field) {
		// Removing the old-value entry as well means isUpdated reports false for this column
		// afterwards.
		setValue(field, null);
		oldValues.remove(field);
		return this;
	}

	public CsvRecord2 setValue(String field, Object value) {
		// store old value only if value for the column exists
		if(!oldValues.containsKey(field)
				&& values.containsKey(field)) {
			oldValues.put(field, values.get(field));
		}
		// A null value removes the column rather than storing null, so getValue and getValues both
		// treat it as absent.
		if(value == null)
			values.remove(field);
		else
			values.put(field, value);
		return this;
	}
	
	public boolean isNew() {
		return isNew;
	}

	public CsvRecord2 setNew(boolean isNew) {
		this.isNew = isNew;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public CsvRecord2 setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}
	
	public boolean isUpdated(String field) {
		// A column not changed since the last clear is never reported as updated, whatever its
		// current value.
		if(!oldValues.containsKey(field))
			return false;
		Object oldValue = oldValues.get(field);
		Object newValue = values.get(field);
		return Dtils.isUpdated(oldValue, newValue);
	}
	public Map<String, String> getWriteValues() {
		// Values go through TypeUtils.toString into a new case-insensitive map, so edits to the
		// result do not reach the record.
		Map<String, String> writeValues = Dtils.newMapIgnoreCase();
		for(String key : values.keySet()) {
			writeValues.put(key, TypeUtils.toString(values.get(key)));
		}
		return writeValues;
	}

	/**
	 * Drops the new and deleted flags and makes the current values the baseline for isUpdated;
	 * highlights and errors are kept.
	 */
	public void clearChanges() {
		isNew = false;
		deleted = false;
		oldValues.clear();
	}

	public boolean isBlankRow() {
		// True when no value passes Dtils.isNotBlank, which includes a record with no columns at
		// all.
		return values.keySet().stream()
				.map(key -> values.get(key))
				.filter(val -> Dtils.isNotBlank(val))
				.findAny().isEmpty();
	}

	public void markForHighlight() {
		highlighted = true;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
	public void clearHighlight() {
		highlighted = false;
		highlights.clear();
	}

	public boolean highlightIfMatches(Searcher searcher) {
		// Cleared first so columns matched by an earlier search do not linger; the highlighted
		// flag is left as it is.
		highlights.clear();
		values.forEach((key, value) ->  {
			if(searcher.isMatches(TypeUtils.toString(value)))
				highlights.put(key,  true);
		});
		return !highlights.isEmpty();
	}

	public boolean isHighlighted(String field) {
		return highlights.containsKey(field);
	}

	public void highlightInColumn(String field, Searcher searcher) {
		// Adds to the existing highlights without clearing them first.
		if(searcher.isMatches(TypeUtils.toString(getValue(field)))) {
			highlights.put(field,  true);
		}
	}

	public String getHash() {
		return hash;
	}

	public List<String> getErrors() {
		return errors;
	}

	public CsvRecord2 setErrors(List<String> errors) {
		// The given list is stored by reference, so later addError calls also change the caller's
		// list.
		this.errors = errors;
		return this;
	}

	public void addError(String error) {
		this.errors.add(error);
	}

	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public String getStatus() {
		return status;
	}

	public CsvRecord2 setStatus(String status) {
		this.status = status;
		return this;
	}

	public void clearErrors() {
		this.errors.clear();
	}

	public Map<String, Object> getValues() {
		// Read-only view of the live map, so it reflects later changes but cannot be modified
		// through it.
		return Collections.unmodifiableMap(values);
	}

	public CsvRecord2 setValues(Map<String, Object> values) {
		// Replaces every value without recording old values, so this call does not make any column
		// count as updated.
		this.values.clear();
		this.values.putAll(values);
		return this;
	}

	public void renameColumn(String oldColumn, String newColumn) {
		// The old value moves with the column so isUpdated still works under the new name; any
		// existing entry under newColumn is overwritten.
		if(values.containsKey(oldColumn))
			values.put(newColumn, values.remove(oldColumn));
		if(oldValues.containsKey(oldColumn))
			oldValues.put(newColumn, oldValues.remove(oldColumn));
	}

	public void duplicateColumns(List<String> columns, List<String> newColumns) {
		for(int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			String newColumn = newColumns.get(i);
			// Copies values only, so the copy starts with no old value; source columns that are
			// missing are skipped. Lists are paired by index, so newColumns must be at least as
			// long as columns.
			if(values.containsKey(column))
				values.put(newColumn, values.get(column));
		}
	}
	public void removeValues(List<String> fields) {
		for(String field : fields) {
			removeValue(field);
		}
	}

	public void clearDirty() {
		isNew = false;
		deleted = false;
		oldValues.clear();
	}
}
