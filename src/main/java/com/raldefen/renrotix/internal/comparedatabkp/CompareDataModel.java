/*
 * Builds a two-sided comparison grid of query results for one sobject, taken from a source and a
 * target connection, and tracks the copies, edits and deletions made on it. Each side's records
 * are keyed by a string built from their compare fields and kept in one map per side. Each
 * distinct key becomes a row, and every other field that is valid on both sides becomes a column.
 * The render mode decides whether the side is carried by the columns (side_by_side) or by the rows
 * (top_bottom), and getRecord uses that choice to find the record behind a cell. View mode, search
 * text and field text filter the visible rows and columns out of the full lists, and the
 * getChanged methods return the records holding pending new, updated or deleted state.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CompareDataModel {
	
	private SoqlQueryState targetState;
	private SoqlQueryState sourceState;
	private List<SoqlField> soqlFields;
	
	/**
	 * Keyed by the string from getCompareFieldValue; when two records on one side share a key, the
	 * later put replaces the earlier, so each row maps to at most one record per side.
	 */
	private Map<String, SfdcRecord> sourceRecords = new HashMap<>();
	private Map<String, SfdcRecord> targetRecords = new HashMap<>();
			
	/**
	 * allRows and allColumns are the unfiltered lists; rows and columns are what the filters
	 * leave, and they point at the same lists when no filter applies.
	 */
	private List<CompareDataRow> allRows;
	private List<CompareDataRow> rows;
	private List<CompareDataColumn> allColumns;
	private List<CompareDataColumn> columns;
	
	private List<String> compareFields = new ArrayList<>();
	
	private CompareDataViewMode viewMode = CompareDataViewMode.all;
	private CompareDataRenderMode renderMode = CompareDataRenderMode.side_by_side;
	
	private String dataQuery;
	private String fieldQuery;
	private String sobject;

	public CompareDataModel(CompareDataRenderMode renderMode, SoqlQueryState sourceState, SoqlQueryState targetState, String sobject, List<SoqlField> soqlFields, List<String> compareFields) {
		this.renderMode = renderMode;
		this.sourceState = sourceState;
		this.targetState = targetState;
		this.sobject = sobject;
		this.soqlFields = soqlFields;
		// With no compare fields given, the first query field becomes the key, so soqlFields must
		// then hold at least one entry or get(0) throws.
		this.compareFields = Dtils.isBlank(compareFields) ? Dtils.listOf(soqlFields.get(0).getSoqlResponseName()) : compareFields;
		
		this.initState();
	}
	
	public void setRenderMode(CompareDataRenderMode renderMode) {
		this.renderMode = renderMode;
		
		// Rebuilding resets the visible rows and columns to the full lists, so any active filter
		// stays unapplied until a filter setter runs again.
		this.initState();
	}
	
	private void initState() {
		// The set is shared by both sides, so a key found only in source or only in target still
		// gets exactly one row.
		Set<String> rowsSet = new HashSet<>();
		this.processRecords(this.sourceState, this.sourceRecords, rowsSet);
		this.processRecords(this.targetState, this.targetRecords, rowsSet);
		this.rows = this.allRows = getAllRows(rowsSet);
		this.columns = this.allColumns = getAllColumns();
	}
	
	private List<CompareDataColumn> getAllColumns() {
		List<CompareDataColumn> allColumns = new ArrayList<>();
		
		SobjectDetails sourceSobj = this.sourceState.getConnection().getSobjectInProgress(this.sobject);
		SobjectDetails targetSobj = this.targetState.getConnection().getSobjectInProgress(this.sobject);
		
		for(SoqlField fld : this.soqlFields) {
			// Id and the compare fields are left out because they form the row key rather than
			// values to compare.
			if(fld.getName().equalsIgnoreCase("id") || Dtils.containsIgnoreCase(this.compareFields, fld.getSoqlResponseName())) {
				continue;
			}

			// A field missing on either side's sobject would have nothing to compare against, so
			// it gets no column.
			if(!sourceSobj.isValidField(fld.getSoqlResponseName()) || !targetSobj.isValidField(fld.getSoqlResponseName())) {
				continue;
			}
			
			// Side by side, each field gets a source column and a target column, each bound to its
			// connection; top to bottom, each field gets one column with no connection, because
			// there the rows carry the side.
			if(this.renderMode.isSideBySide()) {
				allColumns.add(new CompareDataColumn(this.sourceState.getConnection(), fld.getSoqlResponseName(), CompareDataSide.source));
				allColumns.add(new CompareDataColumn(this.targetState.getConnection(), fld.getSoqlResponseName(), CompareDataSide.target));
			}
			else {
				allColumns.add(new CompareDataColumn(null, fld.getSoqlResponseName(), CompareDataSide.source));
			}
		}
		
		return allColumns;
	}

	
	private List<CompareDataRow> getAllRows(Set<String> rowsSet) {
		List<String> valuesList = Dtils.listOf(rowsSet);
		// Natural String order, so keys sort case-sensitively, e.g. "B" comes before "a".
		Collections.sort(valuesList);
		
		List<CompareDataRow> rowsList = new ArrayList<>();
		for(String value : valuesList) {
			// This mirrors the column layout: one side-neutral row per key when side by side, or a
			// source row followed by a target row per key when top to bottom.
			if(this.renderMode.isSideBySide()) {
				rowsList.add(new CompareDataRow(null, value, CompareDataSide.source));
			}
			else {
				rowsList.add(new CompareDataRow(this.sourceState.getConnection(), value, CompareDataSide.source));
				rowsList.add(new CompareDataRow(this.targetState.getConnection(), value, CompareDataSide.target));
			}
		}
		
		return rowsList;
	}
	
	private void processRecords(SoqlQueryState state, Map<String, SfdcRecord> recordsMap, Set<String> valuesSet) {
		for(SfdcRecord rec : state.getRecords()) {
			Object value = this.getCompareFieldValue(rec);
			// Records whose key comes back null get no row and are not stored.
			if(value != null) {
				String strValue = TypeUtils.toString(value);
				valuesSet.add(strValue);
				recordsMap.put(strValue, rec);
			}
		}
	}
	
	/**
	 * Joins the non-null compare field values with "/"; for example, with compare fields Name and
	 * Code, Name "Acme" and Code "A1" give "Acme/A1", and a null Code gives just "Acme".
	 */
	private String getCompareFieldValue(SfdcRecord rec) {
		List<String> values = new ArrayList<>();
		for(String field : this.compareFields) {
			String value = TypeUtils.toString(rec.getValue(field));
			if(value != null) {
				values.add(value);
			}
		}
		
		return Dtils.join(values, "/");
	}
	
	public List<CompareDataRow> getRows() {
		return this.rows;
	}
	
	public List<CompareDataColumn> getColumns() {
		return this.columns;
	}

	public Object getValue(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getRecord(col, row);
		if(rec != null) {
			return rec.getValue(col.getField());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Only reached in top-bottom mode, where each row holds a connection; the two sides are told
	 * apart by connection id.
	 */
	private boolean isSource(CompareDataRow row) {
		return this.sourceState.getConnection().getId().equals(row.getConn().getId());
	}
	
	/**
	 * Only reached in side-by-side mode, where each column holds a connection.
	 */
	private boolean isSource(CompareDataColumn col) {
		return this.sourceState.getConnection().getId().equals(col.getConn().getId());
	}

	public List<SoqlField> getSoqlFields() {
		return this.soqlFields;
	}

	public boolean isApplicable(CompareDataColumn col, CompareDataRow row) {
		if(this.getRecord(col, row) != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Reads the field from both sides' records, whichever side the cell shows; a missing record
	 * counts as a null value.
	 */
	public boolean isDifferent(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord sourceRec = this.getSourceRecord(row);
		String value1 = TypeUtils.toString(sourceRec == null ? null : sourceRec.getValue(col.getField()));
		SfdcRecord targetRec = this.getTargetRecord(row);
		String value2 = TypeUtils.toString(targetRec == null ? null : targetRec.getValue(col.getField()));
		
		return Dtils.isUpdated(value1, value2);
	}

	public boolean isChangeUpdated(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getRecord(col, row);
		if(rec != null && rec.isUpdated(col.getField())) {
			return true;
		}
		
		return false;
	}

	public void setViewMode(CompareDataViewMode viewMode) {
		this.viewMode = viewMode;
		
		this.filterValues();
	}

	public void setSearchData(String dataQuery) {
		// Lower-cased so isRowMatches can match without regard to case; unlike the field query, it
		// is not trimmed.
		this.dataQuery = Dtils.emptyIfNull(dataQuery).toLowerCase();;
		
		this.filterValues();
	}

	private void filterValues() {
		// Fast path: with no search text and view mode all, every row is visible.
		if(Dtils.isBlank(this.dataQuery) && this.viewMode == CompareDataViewMode.all) {
			this.rows = this.allRows;
			
			return;
		}

		this.rows = this.allRows.stream().filter(obj -> { return isRowMatches(obj); }).collect(Collectors.toList());
	}

	private boolean isRowMatches(CompareDataRow value) {
		// Substring test on the row key; for example, query "acm" matches key "Acme".
		boolean match = Dtils.isBlank(this.dataQuery) ? true : value.getValue().toLowerCase().contains(this.dataQuery);
		if(!match) {
			// no need to look at viewMode if text search failed
			return false;
		}
		
		if(this.viewMode == CompareDataViewMode.all) {
			// all view mode, then no need to look at viewMode
			return match; 
		}
		else {
			// Every constant other than all has a case here, so the final return only runs for a
			// constant that has no case.
			switch(this.viewMode) {
				case changed: return isRowChanged(value);
				case modified: return isRowModified(value);
				case difference: return isRowDiffers(value);
				case same: return !isRowDiffers(value);
				case added: return isRowAdded(value);
				case deleted: return isRowDeleted(value);
				case error: return isRowErrored(value);
			}
		}
		
		return true;
	}
	
	private boolean isRowChanged(CompareDataRow row) {
		// Top to bottom, the row's own record decides; side by side, a new record on either side
		// marks the row as changed.
		SfdcRecord record = this.renderMode.isSideBySide() ? null : this.getRecord(null, row);
		SfdcRecord sourceRec = this.getSourceRecord(row);
		SfdcRecord targetRec = this.getTargetRecord(row);
		if((record != null && record.isNew()) || (this.renderMode.isSideBySide() && ((sourceRec != null && sourceRec.isNew()) || (targetRec != null && targetRec.isNew())))) {
			return true;
		}
		else {
			// Otherwise any visible column with an updated field counts; because this uses the
			// filtered columns, a field query changes which rows the changed view keeps.
			return this.columns.stream().filter(fld -> isChangeUpdated(fld, row)).findAny().isPresent();
		}
	}

	private boolean isRowErrored(CompareDataRow value) {
		// Uses only the visible columns, so errors in fields hidden by the field query are not
		// counted.
		return this.columns.stream().filter(fld -> isErrored(fld, value)).findAny().isPresent();
	}

	/**
	 * A row differs if it is added, deleted, or has any visible column whose values differ;
	 * isRowModified is the same test limited to keys present on both sides.
	 */
	public boolean isRowDiffers(CompareDataRow value) {
		if(this.isRowAdded(value) || this.isRowDeleted(value) || this.columns.stream().filter(fld -> isDifferent(fld, value)).findAny().isPresent()) {
			return true;
		}
		
		return false;
	}
	
	public boolean isRowModified(CompareDataRow value) {
		if(!this.isRowAdded(value) && !this.isRowDeleted(value) && this.columns.stream().filter(fld -> isDifferent(fld, value)).findAny().isPresent()) {
			return true;
		}
		
		return false;
	}
	
	public void setFieldQuery(String fieldQuery) {
		// Lower-cased and trimmed, then matched as a substring of each column's UI label.
		this.fieldQuery = Dtils.emptyIfNull(fieldQuery).toLowerCase().trim();
		this.filterFields();
	}

	private void filterFields() {
		if(Dtils.isBlank(this.fieldQuery)) {
			this.columns = this.allColumns;
			return;
		}
		
		this.columns = this.allColumns.stream().filter(obj -> obj.getUILabel().toLowerCase().contains(this.fieldQuery)).collect(Collectors.toList());
	}

	public String getStatus() {
		// For example, 4 of 10 rows and all 12 columns visible give "Showing 4 of 10 Values and 12
		// Fields" followed by the compare fields.
		String msg = (this.allRows.size() == this.rows.size()) ? 
			this.rows.size() + " Values" : this.rows.size() + " of " + this.allRows.size() + " Values";
			
		String msg2 = (this.allColumns.size() == this.columns.size()) ? 
				this.columns.size() + " Fields" : this.columns.size() + " of " + this.allColumns.size() + " Fields";
		
		return "Showing " + msg + " and " + msg2 + " (Compared by: " + Dtils.toSpacedCsv(this.compareFields) + ")";
	}

	/**
	 * A key with no target record counts as added, and one with no source record counts as
	 * deleted.
	 */
	public boolean isRowAdded(CompareDataRow row) {
		if(this.getTargetRecord(row) == null) {
			return true;
		}
		
		return false;
	}
	
	public boolean isRowDeleted(CompareDataRow row) {
		if(this.getSourceRecord(row) == null) {
			return true;
		}
		
		return false;
	}

	public boolean isChangeDeleted(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getRecord(col, row);
		if(rec != null && rec.isDeleted()) {
			return true;
		}
		
		return false;
	}

	public void setCompareFields(List<String> compareFields) {
		// Both maps are cleared and refilled from the query states, so records created by
		// copyToTarget or copyToSource, which exist only in these maps, are dropped.
		this.compareFields = compareFields;
		this.sourceRecords.clear();
		this.targetRecords.clear();
		this.initState();
	}

	public void setValue(CompareDataColumn col, CompareDataRow row, Object value) {
		SfdcRecord rec = this.getRecord(col, row);
		if(rec != null) {
			// New records accept only creatable fields and existing ones only updateable fields;
			// getField needs no validity check because columns exist only for fields valid on both
			// sides.
			if(rec.isNew() && rec.getConnection().getSobjectInProgress(this.sobject).getField(col.getField()).isCreateable()) {
				rec.updateField(col.getField(), value);
			}
			
			if(!rec.isNew() && rec.getConnection().getSobjectInProgress(this.sobject).getField(col.getField()).isUpdateable()) {
				rec.updateField(col.getField(), value);
			}
		}
	}

	public List<SfdcRecord> getChangedSourceRecords() {
		// Returns records with pending work: new, updated or flagged as deleted.
		return this.sourceRecords.values().stream().filter(rec -> rec.isNew() || rec.isUpdated() || rec.isDeleted()).collect(Collectors.toList());
	}

	public List<SfdcRecord> getChangedTargetRecords() {
		return this.targetRecords.values().stream().filter(rec -> rec.isNew() || rec.isUpdated() || rec.isDeleted()).collect(Collectors.toList());
	}

	public String getSobject() {
		return this.sobject;
	}

	public boolean isErrored(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getRecord(col, row);
		if(rec != null && rec.isErrored()) {
			return true;
		}
		
		return false;
	}

	public String getTooltip(CompareDataColumn col, CompareDataRow row) {
		if(this.isErrored(col, row)) {
			// Each error message goes on its own line.
			return Dtils.join(this.getRecord(col, row).getErrors(), "\n");
		}
		
		return null;
	}

	/**
	 * Needs a source record; with no target record it builds a new one from every copyable source
	 * field and ignores the column, otherwise it copies only this column's value, and only if the
	 * target field is updateable.
	 */
	public void copyToTarget(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord sourceRec = this.getSourceRecord(row);
		if(sourceRec == null) {
			return;
		}

		SfdcRecord targetRec = this.getTargetRecord(row);
		if (targetRec == null) {
			targetRec = new SfdcRecord();
			targetRec.setNew(true);
			// Stored under the row's key so the existing row finds the new record from now on.
			this.targetRecords.put(row.getValue(), targetRec);
			this.copyValues(sourceRec, this.targetState.getConnection(), targetRec);
		}
		else {
			SobjectDetails sobj = this.targetState.getConnection().getSobjectInProgress(this.sobject);
			if(this.isUpdateable(sobj, col.getField())) {
				targetRec.updateField(col.getField(), sourceRec.getValue(col.getField()));
			}
		}
	}

	/**
	 * Mirror of copyToTarget with source and target swapped.
	 */
	public void copyToSource(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord targetRec = this.getTargetRecord(row);
		
		if(targetRec == null) {
			return;
		}

		SfdcRecord sourceRec = this.getSourceRecord(row);
		
		if (sourceRec == null) {
			sourceRec = new SfdcRecord();
			sourceRec.setNew(true);
			this.sourceRecords.put(row.getValue(), sourceRec);
			this.copyValues(targetRec, this.sourceState.getConnection(), sourceRec);
		}
		else {
			SobjectDetails sobj = this.sourceState.getConnection().getSobjectInProgress(this.sobject);
			if(this.isUpdateable(sobj, col.getField())) {
				sourceRec.updateField(col.getField(), targetRec.getValue(col.getField()));
			}
		}
	}
	
	private void copyValues(SfdcRecord from, Connection connTo, SfdcRecord to) {
		SobjectDetails sobjDetails = connTo.getSobjectInProgress(this.sobject);
		to.setConnection(connTo);
		
		// The compare fields are added so a new record carries the same key values as the record
		// it came from.
		List<String> fields = this.allColumns.stream().map(col -> col.getField()).collect(Collectors.toList());
		fields.addAll(this.compareFields);
		
		for(String col : fields) {
			// Skips null values, fields not creatable on the receiving side, and reference fields;
			// isFieldCreatable runs first, so getField is only called for valid fields.
			if(from.getValue(col) == null || !this.isFieldCreatable(sobjDetails, col) || sobjDetails.getField(col).isReference()) {
				continue;
			}
			
			to.setField(col, from.getValue(col));
		}
	}

	private boolean isFieldCreatable(SobjectDetails sobjDetails, String col) {
		if(sobjDetails.isValidField(col) && sobjDetails.getField(col).isCreateable()) {
			return true;
		}
		
		return false;
	}
	
	private boolean isUpdateable(SobjectDetails sobjDetails, String col) {
		if(sobjDetails.isValidField(col) && sobjDetails.getField(col).isUpdateable()) {
			return true;
		}
		
		return false;
	}

	/**
	 * True only when both sides hold a record for the row's key; the column is not consulted.
	 */
	public boolean isExistsInBoth(CompareDataColumn col, CompareDataRow row) {
		if(!this.isRowAdded(row) && !this.isRowDeleted(row)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Side by side, the side comes from the column; top to bottom, from the row; in both cases the
	 * row key picks the record.
	 */
	public SfdcRecord getRecord(CompareDataColumn col, CompareDataRow row) {
		if(this.renderMode.isSideBySide()) {
			return this.isSource(col) ? this.getSourceRecord(row) : this.getTargetRecord(row);
		}
		else {
			return this.isSource(row) ? this.getSourceRecord(row) : this.getTargetRecord(row);
		}
	}

	/**
	 * Picks the map from the row's connection, or from the column's in side-by-side mode.
	 */
	private void removeRecord(CompareDataColumn col, CompareDataRow row) {
		if(this.renderMode.isSideBySide() ? this.isSource(col) : this.isSource(row)) {
			this.sourceRecords.remove(row.getValue());
		}
		else {
			this.targetRecords.remove(row.getValue());
		}
	}

	public SfdcRecord getSourceRecord(CompareDataRow row) {
		return this.sourceRecords.get(row.getValue());
	}

	public SfdcRecord getTargetRecord(CompareDataRow row) {
		return this.targetRecords.get(row.getValue());
	}
	
	public Object getSourceValue(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord sourceRec = this.getSourceRecord(row);
		return sourceRec == null ? null : sourceRec.getValue(col.getField());
	}

	public Object getTargetValue(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord targetRec = this.getTargetRecord(row);
		return targetRec == null ? null : targetRec.getValue(col.getField());
	}

	/**
	 * Errors are cleared first. A new record is then removed entirely, a deleted flag is lifted
	 * while other field changes stay, and otherwise only this column's field changes are cleared.
	 */
	public void revertChanges(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getRecord(col, row);
		if(rec != null) {
			rec.clearErrors();
			
			if(rec.isNew()) {
				this.removeRecord(col, row);
			}
			else if(rec.isDeleted()) {
				rec.setDeleted(false);
			}
			else {
				rec.clearChanges(col.getField());
			}
		}
	}

	public List<String> getCompareFields() {
		return this.compareFields;
	}

	public boolean isNew(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getRecord(col, row);
		return rec == null ? false : rec.isNew();
	}

	/**
	 * A new record is dropped from the map; an existing one is only flagged, so
	 * getChangedSourceRecords still returns it.
	 */
	public void deleteSource(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getSourceRecord(row);
		if(rec != null) {
			if(rec.isNew()) {
				this.sourceRecords.remove(row.getValue());
			}
			else {
				rec.setDeleted(true);
			}
		}
	}

	/**
	 * Target-side counterpart of deleteSource.
	 */
	public void deleteTarget(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = this.getTargetRecord(row);
		if(rec != null) {
			if(rec.isNew()) {
				this.targetRecords.remove(row.getValue());
			}
			else {
				rec.setDeleted(true);
			}
		}
	}

	/**
	 * Removes every key whose record has delRec's id, so delRec needs a non-null id; looping over
	 * a copied key list lets entries be removed during the loop without a
	 * ConcurrentModificationException.
	 */
	public void removeRecord(boolean source, SfdcRecord delRec) {
		Map<String, SfdcRecord> recordsMap = source ? this.sourceRecords : this.targetRecords;
		for(String key : Dtils.listOf(recordsMap.keySet())) {
			SfdcRecord rec = recordsMap.get(key);
			if(rec != null && delRec.getId().equals(rec.getId())) {
				recordsMap.remove(key);
			}
		}
	}

	/**
	 * Checked in order, so a key with no record on either side reports Deleted rather than Added.
	 */
	public String getDiffType(CompareDataRow row) {
		if(this.isRowDeleted(row)) {
			return "Deleted";
		}
		else if(this.isRowAdded(row)) {
			return "Added";
		}
		else if(this.isRowDiffers(row)) {
			return "Modified";
		}
		
		return "Same";
	}

	
}
