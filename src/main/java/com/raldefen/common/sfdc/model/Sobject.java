/*
 * Holds an sobject's name, label, fields and child relationship names, and answers lookups by name
 * ignoring case. Field lookups go through a case-insensitive map built lazily from the field list
 * and dropped by setFields. Parent lookups instead scan the reference fields again on each call.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.sfdc.exception.FieldNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * An sobject description with its fields and child relationship names, looked up ignoring case.
 */
public class Sobject {
	private String name;
	private String label;
	private List<SobjectField> fields = new ArrayList<>();
	private TreeSet<String> childRelationships = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Lookup cache over fields, built on first use.
	 */
	private transient Map<String, SobjectField> fieldsMap;

	public Sobject setFields(List<SobjectField> fields) {
		this.fields = fields;
		// The cache is built once from the list, so it is cleared here to be rebuilt from the new
		// list.
		this.fieldsMap = null;
		return this;
	}

	private Map<String, SobjectField> getFieldsMap() {
		if (fieldsMap == null) {
			// A case-insensitive key means "ownerid" finds OwnerId; if two fields differ only in
			// case, the later one in the list wins.
			Map<String, SobjectField> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			fields.forEach(f -> map.put(f.getName(), f));
			fieldsMap = map;
		}
		return fieldsMap;
	}

	public boolean isCustomMetadata() {
		// Lowercased first, so "Foo__MDT" also counts.
		return name != null && name.toLowerCase().endsWith("__mdt");
	}

	public boolean hasField(String field) {
		return field != null && getFieldsMap().containsKey(field);
	}

	public boolean isField(String field) {
		return hasField(field);
	}

	public SobjectField getField(String field) {
		SobjectField fld = field == null ? null : getFieldsMap().get(field);
		// A null name or an unknown field both throw rather than return null.
		if (fld == null) throw new FieldNotFoundException("Field " + field + " not found in sobject " + name);
		return fld;
	}

	public List<SobjectField> getParentFields() {
		// A parent field needs both a relationship name and at least one parent sobject.
		return fields.stream().filter(f -> f.getParentFieldName() != null && !f.getParentSobjects().isEmpty()).collect(Collectors.toList());
	}

	/**
	 * The reference field whose relationship name is given, e.g. "Owner" gives OwnerId.
	 */
	public SobjectField getParentField(String relationshipName) {
		// A null name matches nothing and so throws; with several matches the first in field order
		// is returned.
		return getParentFields().stream().filter(f -> f.getParentFieldName().equalsIgnoreCase(relationshipName)).findFirst().orElseThrow(() -> new FieldNotFoundException("Parent field " + relationshipName + " not found in sobject " + name));
	}

	public boolean isParentField(String relationshipName) {
		return getParentFields().stream().anyMatch(f -> f.getParentFieldName().equalsIgnoreCase(relationshipName));
	}

	public boolean isChildField(String relationshipName) {
		// The set's case-insensitive order makes "contacts" match "Contacts".
		return relationshipName != null && childRelationships.contains(relationshipName);
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public List<SobjectField> getFields() {
		return fields;
	}

	public TreeSet<String> getChildRelationships() {
		return childRelationships;
	}

	public Sobject setName(String name) {
		this.name = name;
		return this;
	}

	public Sobject setLabel(String label) {
		this.label = label;
		return this;
	}

}
