/*
 * Describes one object in a data copy: the source and target object names, filter and limit text
 * for the read query, an optional field mapping, parent object names, and counters that are filled
 * in as records are read, marked, written and rejected. The mapping drives getSourceFields and
 * getTargetFields, which list the input and output fields and put "Id" first when it is absent.
 * The parent names and the starting flag decide isTopObject. Each setter returns this, so an
 * object can be built in one chained expression.
 */
package com.raldefen.dataloader.common.model.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMapping;

import java.util.ArrayList;
import java.util.List;

public class DataCopyObject {
	private String source_sobject;

	private String  target_sobject;

	private String where_clause;

	private String order_by_clause;

	private String upsert_field;

	private Integer limit_clause;

	/**
	 * Counters are boxed Integers and stay null until a setter assigns them, so callers that unbox
	 * them must check for null first.
	 */
	private Integer total_records_count;

	private Integer read_records_count;

	private Integer copy_marked_records_count;

	private Integer success_records_count;

	private Integer error_records_count;

	/**
	 * Starts as an empty list, so containsParent and isTopObject work before any setter runs;
	 * setParent_objects replaces the list reference rather than adding to it.
	 */
	private List<String> parent_objects = new ArrayList<>();

	private DataloadMapping mapping;

	private boolean starting_object;
	
	private Integer write_batch_size;
	
	public DataCopyObject() {
	}

	/**
	 * The target defaults to the source name, so an object copied onto itself needs only this
	 * call, and toString then prints just that one name.
	 */
	public DataCopyObject(String sobject) {
		this.source_sobject = sobject;
		this.target_sobject = sobject;
	}


	public String getSource_sobject() {
		return source_sobject;
	}


	public DataCopyObject setSource_sobject(String sobject) {
		this.source_sobject = sobject;
		return this;
	}

	public String getWhere_clause() {
		return where_clause;
	}

	public DataCopyObject setWhere_clause(String where) {
		this.where_clause = where;
		return this;
	}

	public String getTarget_sobject() {
		return target_sobject;
	}

	public DataCopyObject setTarget_sobject(String target_sobject) {
		this.target_sobject = target_sobject;
		return this;
	}

	public String getOrder_by_clause() {
		return order_by_clause;
	}

	public DataCopyObject setOrder_by_clause(String order_by_clause) {
		this.order_by_clause = order_by_clause;
		return this;
	}

	@Override
	public String toString() {
		// source_sobject must be set, since it is the receiver of equalsIgnoreCase. Names that
		// differ only by case print once: "A" and "a" give "A", while "A" and "B" give "A->B".
		if(source_sobject.equalsIgnoreCase(target_sobject)) {
			return source_sobject;
		}
		else
			return source_sobject + "->" + target_sobject;
	}


	public DataloadMapping getMapping() {
		return mapping;
	}


	public DataCopyObject setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
		return this;
	}


	public Integer getLimit_clause() {
		return limit_clause;
	}


	public DataCopyObject setLimit_clause(Integer limit_clause) {
		this.limit_clause = limit_clause;
		return this;
	}


	public Integer getTotal_records_count() {
		return total_records_count;
	}


	public DataCopyObject setTotal_records_count(Integer total_records_count) {
		this.total_records_count = total_records_count;
		return this;
	}

	public Integer getCopy_marked_records_count() {
		return copy_marked_records_count;
	}

	public DataCopyObject setCopy_marked_records_count(Integer identified_records_count) {
		this.copy_marked_records_count = identified_records_count;
		return this;
	}

	public Integer getSuccess_records_count() {
		return success_records_count;
	}

	public DataCopyObject setSuccess_records_count(Integer processed_records_count) {
		this.success_records_count = processed_records_count;
		return this;
	}

	public List<String> getParent_objects() {
		return parent_objects;
	}

	public DataCopyObject setParent_objects(List<String> parent_objects) {
		this.parent_objects = parent_objects;
		return this;
	}

	public String getUpsert_field() {
		return upsert_field;
	}
	
	public DataCopyObject setUpsert_field(String upsert_field) {
		this.upsert_field = upsert_field;
		return this;
	}

	public Integer getWrite_batch_size() {
		return write_batch_size;
	}
	public DataCopyObject setWrite_batch_size(Integer write_batch_size) {
		this.write_batch_size = write_batch_size;
		return this;
	}

	public List<String>  getSourceFields() {
		if (mapping == null) {
			return new ArrayList<>();
		}
		
		// Input fields come from every mapping entry and pass through Dtils.dedupeIgnoreCase. "Id"
		// is then checked case-insensitively and, if absent, inserted at index 0, so Id is always
		// requested and comes first when it was not mapped.
		List<String> fields = Dtils.dedupeIgnoreCase(Dtils.mapValues(mapping.getEntries(), e -> e.getInput_field()));
		
		if (!Dtils.containsIgnoreCase(fields, "Id"))
			fields.add(0, "Id");
		return fields;
	}

	public List<String> getTargetFields() {
		if (mapping == null) {
			return new ArrayList<>();
		}
		
		// Output fields are taken in mapping order with no dedupe step here. "Id" is added at
		// index 0 only when no entry names it in any case, so a mapping of Name->Title gives [Id,
		// Title].
		List<String> fields = Dtils.mapValues(mapping.getEntries(), e -> e.getOutput_field());
		if (!Dtils.containsIgnoreCase(fields, "Id")) {
			fields.add(0, "Id");
		}
		return fields;
	}

	public boolean containsParent(String sobjName) {
		return Dtils.containsIgnoreCase(parent_objects, sobjName);
	}

	public Integer getError_records_count() {
		return error_records_count;
	}

	public DataCopyObject setError_records_count(Integer error_records_count) {
		this.error_records_count = error_records_count;
		return this;
	}

	public boolean isStarting_object() {
		return starting_object;
	}

	public DataCopyObject setStarting_object(boolean starting_object) {
		this.starting_object = starting_object;
		return this;
	}

	public Integer getRead_records_count() {
		return read_records_count;
	}

	public DataCopyObject setRead_records_count(Integer read_records_count) {
		this.read_records_count = read_records_count;
		return this;
	}

	public String getSoqlClauses() {
		// Builds only the tail of a query, each part with a leading space so it can be appended
		// straight after the object name. With where "Name != null" and limit 10 the result is "
		// where Name != null limit 10"; with neither it is empty. order_by_clause is not read
		// here.
		String soql = "";
		if (Dtils.isNotBlank(where_clause)) {
			soql += " where " + where_clause;
		}

		if (Dtils.isNotBlank(limit_clause)) {
			soql += " limit " + limit_clause;
		}
		return soql;
	}

	public boolean isTopObject() {
		// An object counts as top when it is flagged as the starting object or has no parents;
		// only a non-starting object with at least one parent returns false.
		if (!isStarting_object()
			&& !getParent_objects().isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public boolean isMappingSpecified() {
		// A mapping with no entries counts as unspecified, the same as a null mapping; getEntries
		// must not return null here.
		if (mapping != null && !mapping.getEntries().isEmpty())
			return true;
		else
			return false;
	}
}
