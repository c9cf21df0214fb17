/*
 * Models a named, per-object set of field patterns that decides whether a field name belongs to
 * the group. Matching goes through a FieldGroupPattern, which is built on first use from the
 * pattern list and reverse-match flag. It stays cached until setFields or setReverseMatch clears
 * it. Equality and hashing use only the id, while natural ordering uses the name, so lists sort by
 * name but are searched and pruned by id. The connection and the cached matcher are transient
 * runtime state, not part of the saved group.
 */
package com.raldefen.renrotix.internal.fieldgroup.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldGroup implements JsonSerializable, ConnectionProvider, Comparable<FieldGroup> {
	private String id;
	private String name;
	private String sobject;
	private boolean reverseMatch;
	private List<String> fields = new ArrayList<>();
	private boolean custom;

	/**
	 * Cached matcher; null means isMatches rebuilds it on its next call.
	 */
	private transient FieldGroupPattern fgPattern = null;
	private transient Connection connection = null;

	public FieldGroup() {

	}

	public FieldGroup(String id, String name, List<String> patterns) {
		this.id = id;
		this.name = name;
		this.fields = patterns;
	}

	public String getId() {
		return id;
	}

	public FieldGroup setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public FieldGroup setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Returns the live list, so editing it in place skips the cache reset in setFields and leaves
	 * an already built matcher stale.
	 */
	public List<String> getFields() {
		return fields;
	}

	/**
	 * Drops blank entries and trims the rest, for example [" Name ", "", "Id"] gives ["Name",
	 * "Id"].
	 */
	public List<String> getFieldsTrimmed() {
		return fields.stream().filter(field -> Dtils.isNotBlank(field)).map(field -> field.trim()).collect(Collectors.toList());
	}

	public FieldGroup setFields(List<String> fields) {
		this.fields = fields;
		fgPattern = null;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		FieldGroup other = (FieldGroup) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public boolean isCustom() {
		return custom;
	}

	public FieldGroup setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public boolean isMatches(String field) {
		return getFieldGroupPattern().isMatches(field);
	}

	private FieldGroupPattern getFieldGroupPattern() {
		if (fgPattern == null)
			fgPattern = new FieldGroupPattern(reverseMatch, fields);
		return fgPattern;
	}

	public boolean isReverseMatch() {
		return reverseMatch;
	}

	public FieldGroup setReverseMatch(boolean negated) {
		this.reverseMatch = negated;
		fgPattern = null;
		return this;
	}

	/**
	 * Compares against the built-in all-fields id ignoring case, so an id of ALL_FIELDS also
	 * counts.
	 */
	public boolean isAllFields() {
		return id.equalsIgnoreCase(StandardFieldGroupIds.all_fields);
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	public FieldGroup setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public FieldGroup setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	@Override
	public int compareTo(FieldGroup o) {
		return TypeUtils.compare(name, o.getName());
	}

	/**
	 * Lower-cases both sides, so removing Name also drops NAME or name. The filtered copy goes
	 * through setFields, which clears the cached matcher.
	 */
	public void removePatterns(List<String> fields) {
		List<String> lowerFields = fields.stream().map(item -> item.toLowerCase()).collect(Collectors.toList());
		this.setFields(this.getFields().stream().filter(pattern -> !lowerFields.contains(pattern.toLowerCase())).collect(Collectors.toList()));
	}

	/**
	 * Puts existing patterns first and new ones after into a map keyed by pattern, so a repeated
	 * entry keeps one key. setFields then replaces the list and clears the cached matcher.
	 */
	public void addPatterns(List<String> fields) {
		Map<String, String> map = Dtils.newMapIgnoreCase();
		this.getFields().forEach(pattern -> map.put(pattern, pattern));
		fields.forEach(pattern -> map.put(pattern, pattern));
		this.setFields(Dtils.listOf(map.keySet()));
	}
}
