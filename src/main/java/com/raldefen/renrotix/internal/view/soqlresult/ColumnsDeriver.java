/*
 * Lists the distinct column paths carried by a set of records, in first-seen order, dropping
 * repeats case-insensitively. A field holding a single nested record is walked recursively, giving
 * dotted paths such as Owner.Name. Nested record sets and plain values each become one column. A
 * null value becomes a column only when its field is not a reference field of the record's object.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColumnsDeriver {

	private final SfdcRecordSet records;
	private Map<String, String> uniqueFields = Dtils.newMapIgnoreCase();
	private List<String> fields = new ArrayList<>();

	public ColumnsDeriver(SfdcRecordSet records) {
		this.records = records;
	}

	/**
	 * A second call walks the records again but adds nothing, since uniqueFields already holds
	 * every path, and returns the same list instance.
	 */
	public List<String> getFields() {
		captureColumns(null, records);
		return fields;
	}

	private void captureColumns(String parentField, SfdcRecordSet recordsContainer) {
		recordsContainer.getRecords().forEach(record -> captureColumns(parentField, record));
	}

	public void captureColumns(String parentField, SfdcRecord record) {
		record.getValues().keySet().forEach(field -> {
			String effectiveField = (parentField == null ? field : parentField + "." + field);
			Object value = record.getValue(field);
			if (value == null) {
				if (!record.getSobject().isReferenceField(field)) {
					addField(effectiveField);
				}
			} else if (value instanceof SfdcRecordSet) {
				addField(effectiveField);
			} else if (value instanceof SfdcRecord) {
				captureColumns(effectiveField, (SfdcRecord) value);
			} else {
				addField(effectiveField);
			}
		});
	}

	private void addField(String field) {
		if (!uniqueFields.containsKey(field)) {
			fields.add(field);
			uniqueFields.put(field, field);
		}

	}
}
