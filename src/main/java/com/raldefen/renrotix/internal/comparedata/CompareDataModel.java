/*
 * Holds the state behind the data comparison grid: source and target query records matched by a
 * key built from match fields, plus the rows, columns, filters and pending edits shown over them.
 * The constructor picks the match fields and calls initState, which keys each side's records and
 * builds a source and a target row per distinct key and the columns for the render mode. Cell
 * queries go through getRecord, which takes the side from the row in top-bottom mode and from the
 * column otherwise. Copy, set, delete and revert edit the record maps that the changed-record
 * getters later read.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataProfile;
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

	// Key (concatenates of compare values) and equivalent SfdcRecord Map
	private Map<String, SfdcRecord> sourceRecords = new HashMap<>();
	private Map<String, SfdcRecord> targetRecords = new HashMap<>();
	/**
	 * allRows and allColumns are the full lists built by initState; rows and columns are the
	 * filtered views returned to callers and start out as the same list objects.
	 */
	private List<CompareDataRow> allRows;
	private List<CompareDataRow> rows;
	private List<CompareDataColumn> allColumns;
	private List<CompareDataColumn> columns;

	private CompareDataViewMode viewMode = CompareDataViewMode.all;
	private CompareDataRenderMode renderMode = CompareDataRenderMode.side_by_side;
	private String dataQuery;
	private String fieldQuery;
	private String sobject;
	private CompareDataProfile profile;

	private List<String> compareFieldsSrc = new ArrayList<>();
	private List<String> compareFieldsTar = new ArrayList<>();
	private SoqlQueryState targetState;
	private SoqlQueryState sourceState;

	public CompareDataModel(CompareDataProfile profile, CompareDataRenderMode renderMode,
		SoqlQueryState stateFirst, SoqlQueryState stateSecond) {
		this.profile=profile;
		this.renderMode=renderMode;
		sourceState = stateFirst;
		targetState = stateSecond;
		// Match fields come from a comma-separated profile value, e.g. "Name,Code" gives [Name,
		// Code]; when blank, the first selected field of that side's statement is the only match
		// field. Both states must be set before initState runs at the end.
		if(Dtils.isBlank(profile.matchFields1))  {
			compareFieldsSrc = Dtils.listOf(profile.soqlStmtSrc.getFields().get(0).getSoqlResponseName());
		} else {
			compareFieldsSrc = Dtils.fromCsv(profile.matchFields1);	
		}
		
		if(Dtils.isBlank(profile.matchFields2)) {
			compareFieldsTar = Dtils.listOf(profile.soqlStmtTar.getFields().get(0).getSoqlResponseName());
		} else {
			compareFieldsTar = Dtils.fromCsv(profile.matchFields2);
		}
		sobject = profile.soqlStmtSrc.getSobject();
		initState();
	}

	/**
	 * Top-bottom layout is used only when it is requested and both sides run the same query, since
	 * a single shared column set is built from the source fields alone.
	 */
	public boolean isTopBottom() {
		if(!renderMode.isTopBottom()) return false;
		if(!isSameSoql()) return false;
		return true;
	}
	
	public boolean isSameSoql() {
		// A blank second query counts as the same query as the first.
		if(Dtils.isBlank(profile.soql2)) return true; 
		if(profile.soql1.equals(profile.soql2)) return true;
		return false;
	}

	public void setRenderMode(CompareDataRenderMode renderMode) {
		this.renderMode=renderMode;
		initState();
	}

	/**
	 * The record maps are not cleared here, so entries already present stay and keys from the
	 * queries are put again; rows and columns go back to the full lists without reapplying the
	 * stored search, view mode or field query.
	 */
	private void initState() {
		Set<String> rowsSet = new HashSet<String>();
		
		this.processRecords(sourceState, sourceRecords, rowsSet, compareFieldsSrc);
		this.processRecords(targetState, targetRecords, rowsSet, compareFieldsTar);

		rows = allRows = getAllRows(rowsSet);
		columns = allColumns = getAllColumns();
	}

	private List<CompareDataColumn> getAllColumns() {
		List<CompareDataColumn> allColumns = new ArrayList<>();
		// In top-bottom mode the columns carry no connection, so their labels are bare field names
		// and getRecord takes the side from the row instead.
		if(isTopBottom()) {
			for(SoqlField fld : profile.soqlStmtSrc.getFields()) {
				allColumns.add(new CompareDataColumn(null, fld.getSoqlResponseName(),CompareDataSide.source));
			}
			return allColumns;
		} 
		
		// Side-by-side mode pairs the source and target fields at the same index, so the target
		// statement must have at least as many fields as the source one or get(i) throws.
		for (int i = 0; i < profile.soqlStmtSrc.getFields().size(); i++) {
			SoqlField srcFld = profile.soqlStmtSrc.getFields().get(i);
			SoqlField tarFld = profile.soqlStmtTar.getFields().get(i);
			allColumns.add(new CompareDataColumn(sourceState.getConnection(), srcFld.getSoqlResponseName(),CompareDataSide.source));
			allColumns.add(new CompareDataColumn(targetState.getConnection(), tarFld.getSoqlResponseName(),CompareDataSide.target));
		}
		return allColumns;
	}

	private List<CompareDataRow> getAllRows(Set<String> rowsSet) {
		List<String> valuesList = Dtils.listOf(rowsSet);
		// Keys sort as strings, so "10" comes before "9".
		Collections.sort(valuesList);
		List<CompareDataRow> rowsList = new ArrayList<>();
		for(String value : valuesList) {
			// Each key gives a source row followed by a target row.
			rowsList.add(new CompareDataRow(sourceState.getConnection(), value,CompareDataSide.source));
			rowsList.add(new CompareDataRow(targetState.getConnection(),value,CompareDataSide.target));
		}
		return rowsList;
	}

	private void processRecords(SoqlQueryState state, Map<String, SfdcRecord> recordsMap, Set<String> valuesSet, List<String> compareFields) {
		// A key shared by two records on the same side keeps only the later record, while the key
		// set merges both sides so that a key found on either side yields rows.
		for (SfdcRecord rec : state.getRecords()) {
			Object value = getCompareFieldValue(rec, compareFields);
			if (value != null) {
				String strValue = TypeUtils.toString(value);
				valuesSet.add(strValue);
				recordsMap.put(strValue, rec);
			}
		}
	}

	/**
	 * Null field values are left out of the key, e.g. Name "Acme" with Code "7" gives "Acme/7",
	 * but with a null Code gives "Acme".
	 */
	private String getCompareFieldValue(SfdcRecord rec, List<String> compareFields) {
		List<String> values=new ArrayList<>();
		for(String field : compareFields) {
			String value = TypeUtils.toString(rec.getValue(field));
			if(value != null) values.add(value);
		}
		return Dtils.join(values,"/");
	}

	public List<CompareDataRow> getRows() {
		return rows;
	}

	public List<CompareDataColumn> getColumns() {
		return columns;
	}

	public Object getValue(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getRecord(col, row);
		if (rec != null)
			return rec.getValue(col.getField());
		return null;
	}

	private boolean isSource(CompareDataRow row) {
		// Sides are told apart by connection id, so when both states share a connection id every
		// row and column counts as source.
		return this.sourceState.getConnection().getId().equals(row.getConn().getId());
	}

	private boolean isSource(CompareDataColumn col) {
		return this.sourceState.getConnection().getId().equals(col.getConn().getId());
	}

	public boolean isApplicable(CompareDataColumn col, CompareDataRow row) {
		if (getRecord(col, row) != null)
			return true;
		else
			return false;
	}

	public boolean isDifferent(CompareDataColumn col, CompareDataRow row) {
		// Compares the string forms of the column's field on both sides of the row's key
		// regardless of which side the column belongs to; a missing record contributes a null
		// value.
		SfdcRecord sourceRec = getSourceRecord(row);
		String value1 = TypeUtils.toString(sourceRec==null?null:sourceRec.getValue(col.getField()));
		
		SfdcRecord targetRec = getTargetRecord(row);
		String value2 = TypeUtils.toString(targetRec==null?null:targetRec.getValue(col.getField()));
		
		return Dtils.isUpdated(value1, value2);
	}

	public boolean isChangeUpdated(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getRecord(col, row);
		
		if(rec != null && rec.isUpdated(col.getField())) return true;
		return false;
	}

	public void setViewMode(CompareDataViewMode viewMode) {
		this.viewMode = viewMode;
		filterValues();
	}
	
	public void setSearchData(String dataQuery) {
		this.dataQuery = Dtils.emptyIfNull(dataQuery).toLowerCase();
		filterValues();
	}

	private void filterValues() {
		// With no search text and the all view, the unfiltered list is reused instead of being
		// copied.
		if (Dtils.isBlank(dataQuery) && viewMode==CompareDataViewMode.all) {
			rows = allRows;
			return;
		}
		rows = allRows.stream().filter(obj -> isRowMatches(obj)).collect(Collectors.toList());
	}

	private boolean isRowMatches(CompareDataRow value) {
		// The search text is matched case-insensitively against the row key, e.g. "acme" matches
		// "Acme/7"; the view mode is tested only for rows that pass the search.
		boolean match = Dtils.isBlank(dataQuery) ? true : value.getValue().toLowerCase().contains(dataQuery);
		if (!match || viewMode==CompareDataViewMode.all)
			return match;

		switch (viewMode) {
		case changed:
			return isRowChanged(value);
		case modified:
			return isRowModified(value);
		case added:
			return isRowAdded(value);
		case difference:
			return isRowDiffers(value);
		case deleted:
			return isRowDeleted(value);
		case same:
			return !isRowDiffers(value);
		case error:
			return isRowErrored(value);
		default:
			return true;
		}
		
	}

	private boolean isRowChanged(CompareDataRow row) {
		// A row counts as changed when its own side's record is new or any currently visible
		// column has a pending update, so a field filter narrows this test.
		SfdcRecord record = isSource(row) ? getSourceRecord(row) : getTargetRecord(row);
		if(record != null && record.isNew()) return true;
		return columns.stream().filter(fld -> {
			return isChangeUpdated(fld, row);
		}).findAny().isPresent();
	}

	private boolean isRowErrored(CompareDataRow value) {
		return columns.stream().filter(fld -> {
			return isErrored(fld, value);
		}).findAny().isPresent();
	}
	
	public boolean isRowDiffers(CompareDataRow value) {
		// A key present on only one side always differs, whatever the column values are.
		if(isRowAdded(value) || isRowDeleted(value)) return true;
		return columns.stream().filter(fld -> {
			return isDifferent(fld, value);
		}).findAny().isPresent();
	}

	public boolean isRowModified(CompareDataRow value) {
		// if row exists in both source and target but some value is different
		if(!isRowAdded(value) && !isRowDeleted(value)) {
			return columns.stream().filter(fld -> {
				return isDifferent(fld, value);
			}).findAny().isPresent();
		} else {
			return false;
		}
	}
	
	public void setFieldQuery(String fieldQuery) {
		this.fieldQuery = Dtils.emptyIfNull(fieldQuery).toLowerCase().trim();
		filterFields();
	}
	
	/**
	 * Fields are matched against the display label, so a search can also hit the side or
	 * connection name shown in side-by-side labels.
	 */
	private void filterFields() {
		if (Dtils.isBlank(fieldQuery)) {
			columns = allColumns;
			return;
		}
		columns = allColumns.stream().filter(obj -> obj.getUILabel().toLowerCase().contains(fieldQuery))
				.collect(Collectors.toList());
	}

	public String getStatus() {
		// e.g. 10 of 40 rows and all 6 columns gives "Showing 10 of 40 Values and 6 Fields".
		String msg = this.allRows.size() == rows.size() ? this.rows.size()+ " Values" : this.rows.size() + " of "+this.allRows.size()+" Values";
		String msg2 = this.allColumns.size() == columns.size() ? columns.size() + " Fields" : columns.size() + " of "+this.allColumns.size()+" Fields";
		return "Showing "+msg + " and " + msg2 + " (Compared by: "+Dtils.toSpacedCsv(Dtils.listOf())+")";
	}

	public boolean isRowAdded(CompareDataRow row) {
		// A row key is called added when it has no target record, that is, when it exists only on
		// the source side.
		if(getTargetRecord(row) == null) return true;
		return false;
	}

	public boolean isRowDeleted(CompareDataRow row) {
		// if row exists in target but not in source
		if(getSourceRecord(row) == null) return true;
		return false;
	}

	public boolean isChangeDeleted(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getRecord(col, row);
		if(rec == null) return false;
		if(rec.isDeleted()) return true;
		return false;
	}

	public void setValue(CompareDataColumn col, CompareDataRow row, Object value) {
		SfdcRecord rec = getRecord(col, row);
		if(rec != null) {
			// Edits to a new record apply only to createable fields and edits to an existing one
			// only to updateable fields; otherwise the value is dropped without notice.
			if(rec.isNew() && rec.getConnection().getSobjectInProgress(sobject).getField(col.getField()).isCreateable()) {
				rec.updateField(col.getField(),value);
			}
			if(!rec.isNew() && rec.getConnection().getSobjectInProgress(sobject).getField(col.getField()).isUpdateable()) {
				rec.updateField(col.getField(),value);
			}
		}
	}

	public List<SfdcRecord> getChangedSourceRecords() {
		return sourceRecords.values().stream().filter(rec -> rec.isNew() || rec.isUpdated() || rec.isDeleted()).collect(Collectors.toList());
	}

	public List<SfdcRecord> getChangedTargetRecords() {
		return targetRecords.values().stream().filter(rec -> rec.isNew() || rec.isUpdated() || rec.isDeleted()).collect(Collectors.toList());
	}

	public String getSobject() {
		return sobject;
	}

	public boolean isErrored(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getRecord(col, row);
		
		if(rec != null && rec.isErrored()) return true;
		return false;
	}

	public String getTooltip(CompareDataColumn col, CompareDataRow row) {
		if(isErrored(col, row)) {
			return Dtils.join(getRecord(col, row).getErrors(), "\n");
		}
		return null;
	}

	public void copyToTarget(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord sourceRec = getSourceRecord(row);
		if(sourceRec == null) return;
		
		SfdcRecord targetRec = getTargetRecord(row);
		// A missing target record is created from all columns' source values at once; an existing
		// one receives only the clicked column's value, and only if that field is updateable on
		// the target.
		if(targetRec == null) {
			// no existing target record, so create new one
			targetRec = new SfdcRecord();
			targetRec.setNew(true);
			// The new record is stored under the row's key, so later lookups for this row find it.
			targetRecords.put(row.getValue(), targetRec);
			copyValues(sourceRec, targetState.getConnection(), targetRec);
		} else {
			SobjectDetails sobj = targetState.getConnection().getSobjectInProgress(sobject);
			if(isUpdateable(sobj, col.getField())) targetRec.updateField(col.getField(), sourceRec.getValue(col.getField()));
		}
	}

	public void copyToSource(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord targetRec = getTargetRecord(row);
		if(targetRec == null) return;
		
		SfdcRecord sourceRec = getSourceRecord(row);
		if(sourceRec == null) {
			// no existing source record, so create new one
			sourceRec = new SfdcRecord();
			sourceRec.setNew(true);
			sourceRecords.put(row.getValue(), sourceRec);
			copyValues(targetRec, sourceState.getConnection(), sourceRec);
		} else {
			SobjectDetails sobj = sourceState.getConnection().getSobjectInProgress(sobject);
			if(isUpdateable(sobj, col.getField())) sourceRec.updateField(col.getField(), targetRec.getValue(col.getField()));
		}
	}
	
	private void copyValues(SfdcRecord from, Connection connTo, SfdcRecord to) {
		SobjectDetails sobjDetails = connTo.getSobjectInProgress(sobject);
		to.setConnection(connTo);
		// Field names come from every column, not just the visible ones, and in side-by-side mode
		// include target field names as well.
		List<String> fields = this.allColumns.stream().map(col -> col.getField()).collect(Collectors.toList());
		for(String col : fields) {
			if(from.getValue(col)==null) continue;
			// Null source values, fields not createable on the destination object and reference
			// fields are skipped; validity is checked before getField is called for a field.
			if(!isFieldCreatable(sobjDetails, col)) continue;
			if(sobjDetails.getField(col).isReference()) continue;
			to.setField(col, from.getValue(col));
		}
	}

	private boolean isFieldCreatable(SobjectDetails sobjDetails, String col) {
		if(!sobjDetails.isValidField(col)) return false;
		if(sobjDetails.getField(col).isCreateable()) return true;
		return false;
	}
	
	private boolean isUpdateable(SobjectDetails sobjDetails, String col) {
		if(!sobjDetails.isValidField(col)) return false;
		if(sobjDetails.getField(col).isUpdateable()) return true;
		return false;
	}

	public boolean isExistsInBoth(CompareDataColumn col, CompareDataRow row) {
		if(!isRowAdded(row) && !isRowDeleted(row)) return true;
		return false;
	}

	public SfdcRecord getRecord(CompareDataColumn col, CompareDataRow row) {
		if(this.isTopBottom()) {
			return isSource(row) ? getSourceRecord(row) : getTargetRecord(row);
		}else  {
			return isSource(col) ? getSourceRecord(row) : getTargetRecord(row);
		}
	}

	/**
	 * The side is chosen the same way as in getRecord.
	 */
	private void removeRecord(CompareDataColumn col, CompareDataRow row) {
		// The side is chosen the same way as in getRecord.
		if(this.isTopBottom() ? isSource(row) : isSource(col)) {
			sourceRecords.remove(row.getValue());
		} else {
			targetRecords.remove(row.getValue());
		}
	}

	public SfdcRecord getSourceRecord(CompareDataRow row) {
		return sourceRecords.get(row.getValue());
	}

	public SfdcRecord getTargetRecord(CompareDataRow row) {
		return targetRecords.get(row.getValue());
	}

	public Object getSourceValue(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord sourceRec = getSourceRecord(row);
		return sourceRec==null?null:sourceRec.getValue(col.getField());
	}

	public Object getTargetValue(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord sourceRec = getTargetRecord(row);
		return sourceRec==null?null:sourceRec.getValue(col.getField());
	}

	public void revertChanges(CompareDataColumn col, CompareDataRow row) {
		// Errors are always cleared. A new record is dropped entirely, a deleted one is undeleted
		// while keeping its field edits, and otherwise only this column's field edits are undone.
		SfdcRecord rec = getRecord(col, row);
		if(rec != null) {
			rec.clearErrors();
			if(rec.isNew()) {
				removeRecord(col, row);
			} else if(rec.isDeleted()) {
				rec.setDeleted(false);
			} else {
				rec.clearChanges(col.getField());
			}
		}
	}

	public List<String> getCompareFields() {
		return Dtils.listOf();
	}

	public boolean isNew(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getRecord(col, row);
		return rec==null ? false : rec.isNew();		
	}

	// soft delete source record; a new record is just removed
	public void deleteSource(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getSourceRecord(row);
		if(rec != null) {
			if(rec.isNew()) {
				sourceRecords.remove(row.getValue());
			} else {
				rec.setDeleted(true);	
			}
		}
	}
	
	// soft delete target record; a new record is just removed
	public void deleteTarget(CompareDataColumn col, CompareDataRow row) {
		SfdcRecord rec = getTargetRecord(row);
		if(rec != null) {
			if(rec.isNew()) {
				targetRecords.remove(row.getValue());
			} else {
				rec.setDeleted(true);	
			}
		}
	}

	public void removeRecord(boolean source, SfdcRecord delRec) {
		Map<String, SfdcRecord> recordsMap = source ? sourceRecords: targetRecords; 
		// Every key whose record has the same id as delRec is removed, so a record stored under
		// more than one key is removed from each; delRec must have a non-null id.
		for(String key : Dtils.listOf(recordsMap.keySet())) {
			SfdcRecord rec = recordsMap.get(key);
			if(rec != null && delRec.getId().equals(rec.getId())) {
				recordsMap.remove(key);
			}
		}
	}

	public String getDiffType(CompareDataRow row) {
		// Deleted is tested before added, so the order decides the label for a key with no record
		// on either side.
		if(isRowDeleted(row)) return "Deleted";
		if(isRowAdded(row)) return "Added";
		if(isRowDiffers(row)) return "Modified";
		return "Same";
	}

}
