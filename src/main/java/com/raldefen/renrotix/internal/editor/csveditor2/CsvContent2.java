/*
 * Holds a CSV table in memory as a list of column names and a list of records. Both lists are kept
 * twice: a full version and a visible version, which a data search narrows for rows and a field
 * search narrows for columns. Edits arrive through execute or through direct calls from the grid
 * such as setValue, sort and moveColumn. Most edits change the record lists, rebuild column state
 * through fieldsUpdated and raise the dirty flag, which is forwarded to an optional listener. read
 * replaces everything from a file, header first and then rows, and write streams the full records
 * back out, clearing dirty state only when it runs to the end.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.editor.csveditor.CsvReader;
import com.raldefen.renrotix.internal.editor.csveditor.CsvRecord;
import com.raldefen.renrotix.internal.editor.csveditor.CsvWriter;
import com.raldefen.renrotix.internal.editor.csveditor2.model.AddFields;
import com.raldefen.renrotix.internal.editor.csveditor2.model.AddRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.CsvAction;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DeleteFields;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DeleteRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DuplicateFields;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DuplicateRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.RenameField;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * Contains all actions and business logic. This class is used directly by the CSV Editor's UI part. Mostly,  
 * there is a One-2-One mapping between content's methods and User actions 
 *
 */
public class CsvContent2 {
	/**
	 * Extra columns that populateErrorsIntoFields appends to carry each record's status and error
	 * list into the table, and that populateErrorsFromFields reads back and removes.
	 */
	public static final String fld_renrotix_status = "renrotix_status";
	public static final String fld_renrotix_errors = "renrotix_errors";
	/**
	 * Position keywords accepted by findNewColumnIndex, matched case-insensitively, meaning before
	 * the first column or after the last.
	 */
	public static final String position_start = "$start";
	public static final String position_end = "$end";
	
	/**
	 * allFields is the full column order used for writing and name lookup; fields is the visible
	 * subset, and is the same list object as allFields whenever no field search is active.
	 */
	private List<String> allFields = new ArrayList<>();
	private List<String> fields = new ArrayList<>();
	/**
	 * Name-to-position cache built lazily from allFields by getFieldsMap; any change to allFields
	 * must null it, which fieldsUpdated does.
	 */
	private Map<String, Integer> fieldsMap;

	/**
	 * allRecords holds every row and records holds the rows visible after a data search. Row
	 * indices from the grid refer to records, so row edits locate the matching entry in allRecords
	 * by id.
	 */
	private List<CsvRecord2> allRecords = new ArrayList<>();
	private List<CsvRecord2> records = new ArrayList<>();
	
	private Searcher fieldsSearcher = new Searcher(false);
	private Searcher dataSearcher = new Searcher(true);
	private boolean dirty;
	private Consumer<Boolean> dirtyListener;
	/**
	 * Set by read when parsing stopped early, either at the row limit or because the status
	 * callback returned false.
	 */
	private boolean readingIncomplete;
	
	/**
	 * reading and writing mark an ongoing read or write, and searchDataInternal declines to search
	 * while reading is set. writingIncomplete records that the write callback stopped the loop,
	 * which keeps the content dirty.
	 */
	private AtomicBoolean reading = new AtomicBoolean();
	private AtomicBoolean writing = new AtomicBoolean();
	private AtomicBoolean writingIncomplete = new AtomicBoolean();

	public CsvContent2() {
		this(null, null);
	}
	
	public CsvContent2(List<String> fields) {
		this(fields, null);
	}
	
	/**
	 * The visible column list starts as the same object as the full one, so no field filter is
	 * active.
	 */
	public CsvContent2(List<String> fields, Consumer<Boolean> dirtyListener) {
		this.dirtyListener = dirtyListener;
		this.allFields = Utils.initList(fields);
		this.fields = allFields;
	}
	
	/**
	 * Read-only view, so structural changes must go through this class, which resets the name
	 * cache.
	 */
	public List<String> getAllFields() {
		return Collections.unmodifiableList(allFields);
	}
	
	public List<CsvRecord2> getAllRecords() {
		return allRecords;
	}
	
	/**
	 * Appends to both record lists, so the new rows are visible whatever search is active.
	 */
	public CsvContent2 addRecords(List<CsvRecord2> records) {
		this.allRecords.addAll(records);
		this.records.addAll(records);
		setDirty(true);
		return this;
	}
	
	public CsvContent2 add(CsvRecord2 record) {
		this.allRecords.add(record);
		this.records.add(record);
		setDirty(true);
		return this;
	}

	// Action: Add/Move columns
	protected int findNewColumnIndex(String position) {
		if (position_start.equalsIgnoreCase(position)) {
			return 0;
		} else if (position_end.equalsIgnoreCase(position)) {
			return allFields.size();
		}
		int index = getFieldIndex(position) + 1;
		if (index < 0 || index > allFields.size())
			index = allFields.size();
		return index;
	}
	

	public boolean isDirty() {
		return dirty;
	}
	
	// Action
	public CsvContent2 setDirty(boolean dirty) {
		this.dirty = dirty;
		
		if (this.dirtyListener != null)
			this.dirtyListener.accept(dirty);
		return this;
	}
	

	/**
	 * The row index refers to the visible list, not to allRecords.
	 */
	public CsvRecord2 getRecord(int rowIndex) {
		return records.get(rowIndex);
	}
	
	// Action: Duplicate record
	private CsvRecord2 duplicateRecord(int rowIndex) {
		CsvRecord2 rec = records.get(rowIndex);
		CsvRecord2 newRec = new CsvRecord2();
		newRec.setValues(rec.getValues());
		return newRec;
	}

	// Action: Move column
	public CsvContent2 moveColumn(String field, String position) {
		int index = getFieldIndex(field);
		allFields.remove(index);
		fieldsMap = null;

		int newIndex = findNewColumnIndex(position);
		allFields.add(newIndex, field);
		fieldsUpdated();
		setDirty(true);
		return this;
	}
	
	// Action: Save/operation done
	public void clearChanges() {
		this.allRecords.forEach(CsvRecord2::clearChanges);
		setDirty(false);
	}

	public String getField(int colIndex) {
		return allFields.get(colIndex);
	}
	
	public String getFilteredField(int colIndex) {
		return fields.get(colIndex);
	}
	
	// Action: delete column
	private CsvContent2 deleteColumn(String field) {
		allRecords.forEach(record -> record.removeValue(field));
		int fieldIndex = getFieldIndex(field);
		if (fieldIndex >= 0 && fieldIndex < allFields.size())
			allFields.remove(fieldIndex);
		
		fieldsUpdated();
		setDirty(true);
		return this;
	}

	/**
	 * Orders both lists with one comparator so the visible rows keep the same relative order as
	 * the full list. Sorting is ascending unless DESC is given, with null records last; for DESC
	 * the whole comparator is reversed.
	 */
	public void sort(String field, SortDirectionEnum sortDirection) {
		Comparator<CsvRecord2> comparator = Comparator.nullsLast(TypeUtils.compare(v -> v.getValue(field))); // Default sort order = ASC
		if (sortDirection != null && sortDirection == SortDirectionEnum.DESC)
			comparator = comparator.reversed();

		allRecords.sort(comparator);
		records.sort(comparator);
		setDirty(true);
	}
	
	// Action: Clear file
	public CsvContent2 deleteAllRows() {
		allRecords.clear();
		records.clear();
		return this;
	}
	
	// Action
	public void setValue(int rowIndex, String field, Object newValue) {
		CsvRecord2 rec = getRecord(rowIndex);
		if (newValue instanceof String)
			newValue = Dtils.nullIfEmpty((String) newValue);
		rec.setValue(field, newValue);
		setDirty(true);
	}

	/**
	 * Resolves through the map from getFieldsMap, returning -1 when the name is absent.
	 */
	public int getFieldIndex(String field) {
		if (getFieldsMap().containsKey(field)) {
			return getFieldsMap().get(field);
		}
		return -1;
	}

	// Action: Clear Highlights
	public void clearHighlights() {
		allRecords.forEach(CsvRecord2::clearHighlight);
	}

	/**
	 * Visits the visible rows in order with their visible index; a null consumer does nothing.
	 */
	public CsvContent2 forEach(BiConsumer<Integer, CsvRecord2> consumer) {
		if (consumer == null) return this;
		for (int i = 0; i < records.size(); i++) {
			consumer.accept(i, getRecord(i));
		}
		return this;
	}

	public Object getValue(int rowIndex, String field) {
		return getRecord(rowIndex).getValue(field);
	}

	public CsvContent2 setDirtyListener(Consumer<Boolean> dirtyCallback) {
		this.dirtyListener = dirtyCallback;
		return this;
	}

	public boolean hasField(String field) {
		return getFieldsMap().containsKey(field);
	}
	
	/**
	 * Rebuilds the map from allFields on first use after a reset; if a name repeats, the later
	 * position wins because put overwrites.
	 */
	private Map<String, Integer> getFieldsMap() {
		if (this.fieldsMap == null) {
			this.fieldsMap = Dtils.newMapIgnoreCase();
			for (int i = 0; i < allFields.size(); i++) {
				this.fieldsMap.put(allFields.get(i), i);
			} 
		}
		return this.fieldsMap;
	}

	/**
	 * Stores the value as given, without the string handling of the row-index variant.
	 */
	public void setValue(CsvRecord2 rec, String field, String value) {
		rec.setValue(field, value);
		setDirty(true);
	}

	// Action: Clear errors, populate errors into fields
	public void populateErrorsIntoFields() {
		if (hasField(fld_renrotix_status))
			deleteColumn(fld_renrotix_status);
		if (hasField(fld_renrotix_errors))
			deleteColumn(fld_renrotix_errors);
		allFields.add(fld_renrotix_status);
		allFields.add(fld_renrotix_errors);
		fieldsUpdated();
		for (CsvRecord2 rec : allRecords) {
			if (rec.isErrored()) {
				setValue(rec, fld_renrotix_status, Dtils.firstNotBlank(rec.getStatus(), "error"));
				setValue(rec, fld_renrotix_errors, Dtils.toSpacedCsv(Dtils.dedupe(rec.getErrors())));
			} else {
				setValue(rec, fld_renrotix_status, Dtils.firstNotBlank(rec.getStatus(), "success"));
				setValue(rec, fld_renrotix_errors, null);
			}
				
		}
	}
	
	// Action: Populate errors from fields
	public void populateErrorsFromFields() {
		if (!hasField(fld_renrotix_status) && !hasField(fld_renrotix_errors)) {
			return;
		}
		for (CsvRecord2 rec : allRecords) {
			rec.setStatus(rec.getString(fld_renrotix_status));
			String errs = rec.getString(fld_renrotix_errors);
			rec.setErrors(Dtils.fromCsv(errs));
		}
		deleteColumn(fld_renrotix_status);
		deleteColumn(fld_renrotix_errors);
	}

	// Action: Clear errors
	public void clearErrorsAndStatus() {
		for (CsvRecord2 rec : allRecords) {
			rec.setStatus(null);
			rec.clearErrors();
		}
	}
	
	// Action: Get errors
	public List<CsvRecord2> getErrorRecords() {
		return allRecords.stream().filter(rec -> rec.isErrored()).collect(Collectors.toList());
	}

	/**
	 * The column index refers to the visible fields list and is mapped to a name before reaching
	 * the record.
	 */
	public Object getValue(int rowIndex, int columnIndex) {
		return getValue(rowIndex, fields.get(columnIndex));
	}

	public void setValue(int rowIndex, int columnIndex, Object newValue) {
		setValue(rowIndex, fields.get(columnIndex), newValue);
	}
	
	/**
	 * Executes the given actions on the content.
	 * @param action
	 */
	public void execute(CsvAction action) {
		CsvRecord2 record = new CsvRecord2();
		record.setNew(true);

		// Row actions
		if (action instanceof AddRecords) 
			addRecords((AddRecords) action);
		else if (action instanceof DuplicateRecords)
			duplicateRecords((DuplicateRecords) action);
		else if (action instanceof DeleteRecords)
			deleteRecords((DeleteRecords) action);

		// Column actions
		else if (action instanceof AddFields)
			addFields((AddFields) action);
		else if (action instanceof RenameField)
			renameField((RenameField) action);
		else if (action instanceof DuplicateFields)
			duplicateFields((DuplicateFields) action);
		else if (action instanceof DeleteFields)
			deleteFields((DeleteFields) action);
	}

	// Action: Duplicate column
	private void duplicateFields(DuplicateFields action) {
		List<String> newFields = action.getColumns().stream().map(col -> getUniqueColumnName(col + " Copy")).collect(Collectors.toList());
		// Returning here also avoids looking up the last element of an empty list.
		if (newFields.isEmpty()) return;
		
		int newIndex = getFieldIndex(Dtils.lastOrNull(action.getColumns())) + 1;
		int count = 0;
		for (String newColumn : newFields) {
			allFields.add(newIndex + (count++), newColumn);
		}
		fieldsUpdated();

		for (CsvRecord2 rec : allRecords) {
			rec.duplicateColumns(action.getColumns(), newFields);
		}
		setDirty(true);
	}

	/**
	 * Rebuilds allFields in place without the listed names, keeping the order of the rest, then
	 * removes those values from every record.
	 */
	private void deleteFields(DeleteFields action) {
		List<String> newFields = allFields.stream().filter(fld -> !action.getColumns().contains(fld)).collect(Collectors.toList());
		allFields.clear();
		allFields.addAll(newFields);
		fieldsUpdated();
		
		for (CsvRecord2 rec : allRecords) {
			rec.removeValues(action.getColumns());
		}

		setDirty(true);
	}

	/**
	 * Inserts count blank rows, each directly below the same visible row, so the last one added
	 * ends up first. The dirty flag is raised once at the end.
	 */
	private CsvContent2 addRecords(AddRecords action) {
		IntStream.range(0, action.getCount()).forEach(i -> addRecordInternal(action.getRowIndex(), true));
		setDirty(true);
		return this;
	}

	// Action: Add column
	private CsvContent2 addFields(AddFields action) {
		int newIndex = findNewColumnIndex(action.getPosition());
		if (newIndex < 0) newIndex = findNewColumnIndex(position_end);
		String newDefaultValue = Dtils.nullIfEmpty(action.getDefaultValue());
		
		int count = 0;
		for (String newColumn : action.getColumns()) {
			allFields.add(newIndex + (count++), newColumn);
		}
		
		if (newDefaultValue != null) {
			allRecords.forEach(record -> {
				action.getColumns().forEach(col -> {
					record.setValue(col, newDefaultValue);
				});
			});
		}

		setDirty(true);
		fieldsUpdated();
		
		return this;
	}
	
	// Action: Rename column
	private void renameField(RenameField action) {
		int fieldIndex = getFieldIndex(action.getOldColumn());
		allFields.add(fieldIndex, action.getNewColumn());
		allFields.remove(fieldIndex + 1);
		fieldsUpdated();
		setDirty(true);

		allRecords.forEach(rec -> rec.renameColumn(action.getOldColumn(), action.getNewColumn()));
	}

	// Action: Duplicate row
	private CsvContent2 duplicateRecords(DuplicateRecords action) {
		Map<Integer, CsvRecord2> recordsMap = new HashMap<>();
		action.getRowIndices().forEach(idx -> recordsMap.put(idx, duplicateRecord(idx)));
		
		List<Integer> indices = Dtils.listOf(recordsMap.keySet());
		indices.sort(TypeUtils.compareReverse(i -> i)); // Descending order
		
		for (Integer idx : indices) {
			allRecords.add(getIndexOfAllRecords(records.get(idx).getId()), recordsMap.get(idx));
			records.add(idx, recordsMap.get(idx));
		}
		return setDirty(true);
	}

	// Action: Add row
	private CsvContent2 addRecordInternal(int rowIndex, boolean skipDirty) {
		CsvRecord2 record = new CsvRecord2();
		record.setNew(true);
		
		if (rowIndex >= 0 && rowIndex < records.size()) {
			CsvRecord2 existingRec = records.get(rowIndex);
			int allIndex = getIndexOfAllRecords(existingRec.getId());
			if (allIndex < 0) { // Not found
				allRecords.add(record);
			} else {
				allRecords.add(allIndex + 1, record);
			}
			records.add(rowIndex + 1, record);
		} else {
			allRecords.add(record);
			records.add(record);
		}
		
		if (!skipDirty)
			setDirty(true);
		return this;
	}

	/**
	 * Linear search by record id, returning -1 when none matches.
	 */
	private int getIndexOfAllRecords(long id) {
		for (int i = 0; i < allRecords.size(); i++) {
			if (allRecords.get(i).getId() == id)
				return i;
		}
		return -1;
	}

	// Action: Delete rows
	private void deleteRecords(DeleteRecords action) {
		// Normalize values and handle errors
		List<Integer> indices = Utils.initList(action.getRowIndices()).stream()
				.map(val -> normalizeRowIndex(val))
				.filter(index -> index >= 0)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
		
		if (indices.isEmpty()) return;
		
		// Start to remove from last, so that the indexes make sense
		List<Long> idsToBeDeleted = new ArrayList<>();
		for (int i = indices.size(); i > 0; i--) {
			int index = indices.get(i - 1);
			CsvRecord2 rec = records.remove(index);
			idsToBeDeleted.add(rec.getId());
		}

		allRecords = allRecords.stream().filter(r -> !idsToBeDeleted.contains(r.getId())).collect(Collectors.toList());
		setDirty(true);
	}

	/**
	 * Clamps to 0 through allRecords.size() - 1, so a negative index maps to the first row and a
	 * too-large one to the last; returns -1 when there are no records.
	 */
	private int normalizeRowIndex(int rowIndex) {
		if (allRecords.isEmpty()) return -1;
		if (rowIndex < 0) rowIndex = 0;
		if (rowIndex >= allRecords.size()) rowIndex = allRecords.size() - 1;
		return rowIndex;
	}

	/**
	 * Appends 1, 2 and so on until no column matches, returning the name unchanged when it is
	 * free; if "Name Copy" is taken this gives "Name Copy1".
	 */
	public String getUniqueColumnName(String field) {
		int counter = 1;
		String newField = field;
		while (hasField(newField))
			newField = field + (counter++);
		return newField;
	}

	/**
	 * Writes the content to given file. Writes all records irrespective of any filtering or search applied.  
	 * @param file
	 * @return
	 */
	public CsvContent2 write(File file) {
		return write(file, new CsvOptions(), null);
	}
	
	/**
	 * Writes all records to the file, reporting progress through the given callback.
	 * Writing stops when the callback returns false.
	 * 
	 * @param file
	 * @param options
	 * @param writingStatusCallback
	 * @return
	 */
	public CsvContent2 write(File file, CsvOptions options, Function<Integer, Boolean> writingStatusCallback) {
		CsvWriter writer = new CsvWriter(file, allFields);
		writing.set(true);
		writingIncomplete.set(false);

		try {
			AtomicInteger counter = new AtomicInteger();
			for (CsvRecord2 rec : allRecords) {
				List<String> values = new ArrayList<>();
				Map<String, String> valuesMap = rec.getWriteValues();
				for (String field : allFields) {
					values.add(valuesMap.get(field));
				}
				writer.write(values);
				counter.incrementAndGet();
				if (writingStatusCallback != null) {
					Boolean resp = writingStatusCallback.apply(counter.get() - 1);
					if (!resp) {
						writingIncomplete.set(true);
						break;
					}
				}
			}
		} finally {
			writing.set(false);
			Dtils.runQuietly(() -> writer.close());
		}
		
		// Record and content dirty flags are cleared only after a complete write.
		if (!writingIncomplete.get())
			clearDirty();
		return this;
	}

	/**
	 * Reads the CSV file into this content
	 * @param file
	 * @return
	 */
	public CsvContent2 read(File file) {
		return read(file, new CsvOptions(), null, null);
	}
	
	/**
	 * Reads the CSV file with the given options. The header callback runs once the header row is read,
	 * the status callback runs for each row read and stops reading when it returns false.
	 * 
	 * @param file
	 * @param options
	 * @param headerCompletedCallback
	 * @param readingStatusCallback
	 * @return
	 */
	public CsvContent2 read(File file, CsvOptions options, Runnable headerCompletedCallback, Function<Integer, Boolean> readingStatusCallback) {
		CsvReader csvReader = new CsvReader(file, options);

		allFields = csvReader.getFieldNames();
		fieldsUpdated();
		
		if (headerCompletedCallback != null)
			headerCompletedCallback.run();

		AtomicBoolean stoppedReading = new AtomicBoolean();
		reading.set(true);
		records.clear();
		allRecords.clear();
		try {
		csvReader.parse(record -> {
			// The limit is checked before adding, so at most getCsvMaxRowsCount rows are kept; the
			// limit check then runs through Utils.runInErrorGuard.
			if (records.size() >= LicenseLimits.instance.getCsvMaxRowsCount()) {
				Utils.runInErrorGuard(() -> LicenseLimits.instance.ensureCanAddMoreCsvRows(allRecords.size()));
				stoppedReading.set(true);
				allRecords.addAll(records);
				return false;
			}
			
			CsvRecord2 rec2 = new CsvRecord2();
			for (int i = 0; i < allFields.size(); i++) {
				String value = Dtils.nullIfEmpty(record.getValue(i));
				if (value != null) {
					// Interning lets equal cell texts share one String instance.
					value = value.intern();
					rec2.setValue(allFields.get(i), value);
				}
			}
			
			records.add(rec2);
			int size = records.size();
			
			if (readingStatusCallback != null) {
				Boolean resp = readingStatusCallback.apply(size - 1);
				if (!resp) {
					stoppedReading.set(true);
				}
				return resp;
			} else {
				if (size > 100000 && size % 10000 == 0) {
					Dtils.sleepMs(250);
				}
				Thread.yield();
				
				return true;
			}
		});
		
		} finally {
			reading.set(false);
		}
		// Reported by isReadingIncomplete.
		readingIncomplete = stoppedReading.get();
		
		allRecords.clear();
		allRecords.addAll(records);
		
		return this;
	}

	/**
	 * Have we stopped reading the whole file or not. We stop if the user cancelled the operation or had 
	 * too many rows (more than LicenseLimits.getCsvMaxRowsCount)
	 * @return
	 */
	public boolean isReadingIncomplete() {
		return readingIncomplete;
	}
	
	/**
	 * When no field search is active, fields is the same list as allFields, so the visible columns
	 * empty too.
	 */
	public void clearContent() {
		this.allRecords.clear();
		this.records.clear();
		this.allFields.clear();
		fieldsUpdated();
	}

	/**
	 * Must run after any change to allFields. It drops the name cache and recomputes the visible
	 * columns, reapplying an active field search or otherwise pointing fields at allFields again.
	 * The search is re-run directly rather than through filterFields, which can skip it when
	 * isUpdated reports the query unchanged.
	 */
	private void fieldsUpdated() {
		fieldsMap = null;
		if (Dtils.isBlank(fieldsSearcher.getQuery()))
			filterFields(null);
		else
			this.fields = allFields.stream().filter(fld -> fieldsSearcher.isEmpty() || fieldsSearcher.isMatches(fld)).collect(Collectors.toList());
	}

	/**
	 * Filters/finds the fields based on entered string (used for searching fields). It only 
	 * does the search if the field searcher reports the query as updated 
	 * @param searchFieldsQuery
	 */
	public void filterFields(String searchFieldsQuery) {
		// A blank query clears the searcher and shows every column by pointing fields at
		// allFields.
		if (Dtils.isBlank(searchFieldsQuery)) {
			fieldsSearcher.setQuery(null);
			this.fields = allFields;
			return;
		}
		
		if (!this.fieldsSearcher.isUpdated(searchFieldsQuery)) // Optimization: skip search when the query is not updated
			return;
		
		fieldsSearcher.setQuery(searchFieldsQuery);
		this.fields = allFields.stream().filter(fld -> fieldsSearcher.isEmpty() || fieldsSearcher.isMatches(fld)).collect(Collectors.toList());
	}
	
	public List<String> getFields() {
		return fields;
	}

	/**
	 * Searches all data and also highlights matched cells. The UI and Layer (filtering layer) will adjust
	 * their positions as required by filtered records

	 * @param query
	 * @param matcherConsumer
	 * @param monitor
	 */
	public void searchData(String query, Consumer<Integer> matcherConsumer, IProgressMonitor monitor) {
		List<CsvRecord2> recs = searchDataInternal(query, matcherConsumer, monitor);
		if (monitor.isCanceled()) return;
		
		records.clear();
		records.addAll(recs);
	}
	
	/**
	 * Search data and return the matched records. This method also highlights the matched cells
	 * @param query
	 * @param matcherConsumer
	 * @param monitor
	 * @return
	 */
	private List<CsvRecord2> searchDataInternal(String query, Consumer<Integer> matcherConsumer, IProgressMonitor monitor) {
		if (reading.get()) return new ArrayList<>(); // Don't search when reading is happening
		
		long st = System.currentTimeMillis();
		if (Dtils.isBlank(query)) {
			dataSearcher.setQuery(query);
			for (CsvRecord2 rec : records) {
				if (monitor.isCanceled()) break;
				rec.clearHighlight();
			}
			System.out.println("Clear search took " + (System.currentTimeMillis() - st));
			return allRecords; // return all records
		}
		
		dataSearcher.setQuery(query);
		List<CsvRecord2> matchedRecs = new ArrayList<>(); 
		for (int i = 0; i < allRecords.size(); i++) {
			if (monitor.isCanceled()) {
				System.out.println("#### cancelling search");
				break;
			}
			CsvRecord2 rec = allRecords.get(i);
			if (rec.highlightIfMatches(dataSearcher)) {
				matchedRecs.add(rec);
			}
		}
		
		return matchedRecs;
	}

	public boolean isReading() {
		return reading.get();
	}

	/**
	 * Clear hidden records from view from where the records are added from all records
	 */
	public void clearHiddenRecords() {
		this.records.clear();
		this.records.addAll(allRecords);
	}

	/**
	 * Resolves the index against the full column list, and places null records first before any
	 * reversal.
	 */
	public void sort(int columnIndex, SortDirectionEnum sortDirection) {
		String field = getField(columnIndex);
		Comparator<CsvRecord2> comparator = Comparator.nullsFirst((o1, o2) -> {
			return TypeUtils.compare(o1.getValue(field), o2.getValue(field));
		});
		if (sortDirection != null && sortDirection == SortDirectionEnum.DESC)
			comparator = comparator.reversed();

		allRecords.sort(comparator);
		records.sort(comparator);
		setDirty(true);
	}

	/**
	 * Called after a complete write; clears each record's dirty state, hidden rows included, then
	 * the content flag.
	 */
	public void clearDirty() {
		this.allRecords.forEach(CsvRecord2::clearDirty);
		setDirty(false);
	}
	
	/**
	 * Reads through the visible column list and converts the value with TypeUtils.toString.
	 */
	public String getString(int rowIndex, int columnIndex) {
		return TypeUtils.toString(getValue(rowIndex, columnIndex));
	}

	public List<CsvRecord2> getRecords() {
		return records;
	}

	/**
	 * Checks only the upper bound, against the full column list.
	 */
	public boolean isValidField(int columnIndex) {
		if (allFields.size() > columnIndex)
			return true;
		return false;
	}

}
