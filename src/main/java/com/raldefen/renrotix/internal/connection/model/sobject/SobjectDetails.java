package com.raldefen.renrotix.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.connection.model.SobjectDescribeBase;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.ui.model.SobjectStats;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Full describe of one sobject. Property names follow the REST describe JSON, which is read
 * straight into this class and cached on disk as JSON; the tooling API describe is copied in by
 * SobjectDetailsBuilder. Lookups by field, child relationship and parent relationship name ignore
 * case and use maps built on first use; clearCache drops them.
 */
public class SobjectDetails extends SobjectDescribeBase implements JsonSerializable {
	private boolean isSubtype;
	private boolean listviewable;
	private boolean lookupLayoutable;
	private String networkScopeFieldName;
	private SobjectUrls urls;
	private List<SobjectField> fields = new ArrayList<>();
	/**
	 * ChildField's get/setConnection reach a transient link under another name; read the entries as
	 * JsonChildField so no deserializer is built for Connection, and keep it out of the JSON.
	 */
	@JsonIgnoreProperties("connection")
	@JsonDeserialize(contentAs = JsonChildField.class)
	private List<ChildField> childRelationships = new ArrayList<>();
	private List<RecordTypeInfo> recordTypeInfos = new ArrayList<>();

	// copied from the object's SobjectSummary (EntityDefinition)

	private String description;
	private List<RfValidationRule> valRules = new ArrayList<>();
	private Long recordCount;
	/** When the describe was last fetched from the server; sent as If-Modified-Since. */
	private ZonedDateTime retrievedDatetime;
	/** When the copy was last confirmed current (fetched or answered 304). */
	private ZonedDateTime lastRefereshDatetime;

	private transient SobjectStats stats;
	private transient Map<String, SobjectField> fieldsMap;
	private transient Map<String, ChildField> childFieldsMap;
	private transient List<ParentField> parentFields;

	public boolean isListviewable() { return listviewable; }
	public void setListviewable(boolean listviewable) { this.listviewable = listviewable; }
	public boolean isLookupLayoutable() { return lookupLayoutable; }
	public void setLookupLayoutable(boolean lookupLayoutable) { this.lookupLayoutable = lookupLayoutable; }
	public String getNetworkScopeFieldName() { return networkScopeFieldName; }
	public void setNetworkScopeFieldName(String networkScopeFieldName) { this.networkScopeFieldName = networkScopeFieldName; }
	public SobjectUrls getUrls() { return urls; }
	public void setUrls(SobjectUrls urls) { this.urls = urls; }
	public List<SobjectField> getFields() { return fields; }
	public List<ChildField> getChildRelationships() { return childRelationships; }
	public List<RecordTypeInfo> getRecordTypeInfos() { return recordTypeInfos; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public List<RfValidationRule> getValRules() { return valRules; }
	public void setValRules(List<RfValidationRule> valRules) { this.valRules = valRules; }
	public Long getRecordCount() { return recordCount; }
	public void setRecordCount(Long recordCount) { this.recordCount = recordCount; }
	public ZonedDateTime getRetrievedDatetime() { return retrievedDatetime; }
	public ZonedDateTime getLastRefereshDatetime() { return lastRefereshDatetime; }
	public SobjectStats getStats() { return stats; }
	public void setStats(SobjectStats stats) { this.stats = stats; }

	public boolean isIsSubtype() { return isSubtype; }
	public void setIsSubtype(boolean isSubtype) { this.isSubtype = isSubtype; }

	public SobjectDetails setFields(List<SobjectField> fields) {
		this.fields = fields;
		clearCache();
		return this;
	}

	public SobjectDetails setChildRelationships(List<ChildField> childRelationships) {
		this.childRelationships = childRelationships;
		childFieldsMap = null;
		return this;
	}

	public SobjectDetails setRetrievedDatetime(ZonedDateTime retrievedDatetime) {
		this.retrievedDatetime = retrievedDatetime;
		return this;
	}

	public SobjectDetails setLastRefereshDatetime(ZonedDateTime lastRefereshDatetime) {
		this.lastRefereshDatetime = lastRefereshDatetime;
		return this;
	}

	/** Drops the lookup maps and parent fields, so they are rebuilt from the current lists. */
	public void clearCache() {
		fieldsMap = null;
		childFieldsMap = null;
		parentFields = null;
	}

	/** The field with this name, ignoring case, or null. */
	public SobjectField getField(String name) {
		if (name == null)
			return null;
		Map<String, SobjectField> map = fieldsMap;
		if (map == null) {
			map = Dtils.newMapIgnoreCase();
			for (SobjectField fld : fields)
				map.put(fld.getName(), fld);
			fieldsMap = map;
		}
		return map.get(name);
	}

	public boolean isValidField(String name) {
		return getField(name) != null;
	}

	public List<SobjectField> getFields(Predicate<SobjectField> filter) {
		return fields.stream().filter(filter).collect(Collectors.toList());
	}

	/** Fields whose names match the group's patterns. */
	public List<SobjectField> getFields(FieldGroup group) {
		return getFields(fld -> group.isMatches(fld.getName()));
	}

	/**
	 * Fields a load of this type can write: creatable ones for inserts and copies, Id plus
	 * updateable ones for updates and masking, both for upserts, and only Id for the deleting and
	 * undeleting types. Other types (exports) get all fields.
	 */
	public List<SobjectField> getFields(DataloadType type) {
		if (type == null)
			return fields;
		switch (type) {
		case insert:
		case data_copy:
			return getCreatableFields();
		case update:
		case data_mask:
			return getFields(fld -> fld.isId() || fld.isUpdateable());
		case upsert:
			return getFields(fld -> fld.isId() || fld.isCreateable() || fld.isUpdateable());
		case delete:
		case delete_hard:
		case purge:
		case undelete:
		case abort_bulk_jobsv1:
			return getFields(SobjectField::isId);
		default:
			return fields;
		}
	}

	@JsonIgnore
	public List<SobjectField> getCreatableFields() {
		return getFields(SobjectField::isCreateable);
	}

	/** Fields usable as an upsert key: Id and external id fields. */
	@JsonIgnore
	public List<SobjectField> getUpsertFields() {
		return getFields(fld -> fld.isId() || (fld.isExternalId() && fld.isIdLookup()));
	}

	/**
	 * Lookups to this same object (ParentId, ReportsToId ...), judged by their first target. With
	 * excludeAuditFields, CreatedById and LastModifiedById (self references on User) are left out.
	 */
	public List<SobjectField> getSelfRefFields(boolean excludeAuditFields) {
		return getFields(fld -> !fld.getReferenceTo().isEmpty() && fld.getReferenceTo().get(0).equalsIgnoreCase(getName())
				&& !(excludeAuditFields && fld.isAuditField()));
	}

	public boolean hasNameField() {
		return fields.stream().anyMatch(SobjectField::isNameField);
	}

	/** The child relationship with this relationship name, ignoring case, or null. */
	public ChildField getChildField(String relationshipName) {
		if (relationshipName == null)
			return null;
		Map<String, ChildField> map = childFieldsMap;
		if (map == null) {
			map = Dtils.newMapIgnoreCase();
			for (ChildField fld : childRelationships) {
				if (fld.getRelationshipName() != null)
					map.put(fld.getRelationshipName(), fld);
			}
			childFieldsMap = map;
		}
		return map.get(relationshipName);
	}

	public boolean isChildField(String relationshipName) {
		return getChildField(relationshipName) != null;
	}

	public void addChildField(ChildField field) {
		childRelationships.add(field);
		childFieldsMap = null;
	}

	/**
	 * One entry per lookup target of each reference field (a polymorphic lookup gives several),
	 * in field order. Built once and kept, so the connection and object set on them stay.
	 */
	@JsonIgnore
	public List<ParentField> getParentFields() {
		if (parentFields == null) {
			List<ParentField> list = new ArrayList<>();
			for (SobjectField fld : fields) {
				if (!fld.isReference())
					continue;
				boolean md = fld.isMasterDetail();
				String level = md && fld.getRelationshipOrder() != null ? String.valueOf(fld.getRelationshipOrder()) : null;
				for (String target : fld.getReferenceTo()) {
					list.add(new ParentField(target, md ? "Master-Detail" : "Lookup", fld.getRelationshipName(), level)
							.setParentObjectName(target).setLabel(fld.getLabel()).setFieldName(fld.getName()));
				}
			}
			parentFields = list;
		}
		return parentFields;
	}

	/** The first parent field with this relationship name, ignoring case, or null. */
	public ParentField getParentField(String relationshipName) {
		return getParentFields().stream().filter(fld -> Dtils.equalsIgnoreCase(fld.getRelationshipName(), relationshipName))
				.findFirst().orElse(null);
	}

	/** Whether the name is the relationship name of a lookup, e.g. "Owner" (whose value is a record). */
	public boolean isReferenceField(String relationshipName) {
		return getParentField(relationshipName) != null;
	}

	public RecordTypeInfo getRecordTypeByLabel(String label) {
		return recordTypeInfos.stream().filter(rt -> Dtils.equalsIgnoreCase(rt.getLabel(), label)).findFirst().orElse(null);
	}

	public void addRecordTypeInfo(RecordTypeInfo info) {
		recordTypeInfos.add(info);
	}

	/**
	 * One line overview, e.g. "Account (Account) - Records: 1,200 - Fields: 60 (12 custom) -
	 * Parents: 9 - Children: 40". The record count comes from the connection's object list and is
	 * left out while unknown.
	 */
	@JsonIgnore
	public String getSummary() {
		StringBuilder text = new StringBuilder(getUILabel());
		SobjectSummary sum = getConnection() == null ? null : getConnection().getSobjectSummary(getName());
		long count = sum != null ? sum.getRecordCount() : recordCount != null ? recordCount : -1;
		if (count >= 0)
			text.append(" - Records: ").append(String.format("%,d", count));
		long custom = fields.stream().filter(SobjectField::isCustom).count();
		text.append(" - Fields: ").append(fields.size()).append(" (").append(custom).append(" custom)");
		text.append(" - Parents: ").append(getParentFields().size());
		text.append(" - Children: ").append(childRelationships.size());
		return text.toString();
	}

	@JsonIgnoreProperties("connection")
	private static class JsonChildField extends ChildField {
	}
}
