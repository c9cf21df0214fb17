package com.raldefen.renrotix.internal.connection.model.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of a SOAP query response; rowNo is its 1-based position in the RecordGroup. Fields
 * keep the order they were read in and lookups by name ignore case. Parent fields are flattened
 * into dotted names (Owner.Name); child results are nested RecordGroups.
 */
public class Record {
	private String id;
	private String type;
	private int rowNo;
	private final Map<String, FieldValue> fields = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public Record setId(String id) {
		this.id = id;
		return this;
	}

	public String getType() {
		return type;
	}

	public Record setType(String type) {
		this.type = type;
		return this;
	}

	public Record setRowNo(int rowNo) {
		this.rowNo = rowNo;
		return this;
	}

	/**
	 * A field added again under the same name (any case) replaces the earlier value.
	 */
	public Record addField(String name, Object value) {
		fields.put(name.toLowerCase(), new FieldValue(name, value));
		return this;
	}

	public Collection<FieldValue> getFields() {
		return fields.values();
	}

	public List<String> getFieldNames() {
		List<String> names = new ArrayList<>();
		fields.values().forEach(fld -> names.add(fld.getName()));
		return names;
	}

	private FieldValue getField(String name) {
		return name == null ? null : fields.get(name.toLowerCase());
	}

	public Object getValue(String name) {
		FieldValue fld = getField(name);
		return fld == null ? null : fld.getValue();
	}

	public String getValueAsString(String name) {
		FieldValue fld = getField(name);
		return fld == null ? null : fld.getValueAsString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Record [type=").append(type).append(", id=").append(id);
		fields.values().forEach(fld -> builder.append(", ").append(fld.getName()).append("=").append(fld.getValue()));
		return builder.append("]").toString();
	}
}
