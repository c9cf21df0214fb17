/*
 * Turns query response maps into SfdcRecord objects and record sets for the subclasses' SOQL, SOSL
 * and single-record parsers. parseRecords resolves the object's metadata through the shared
 * connection, then calls parseRecord for each record map. parseRecord walks each field and
 * recurses into nested parent records and child record lists. It converts values with the object's
 * field definitions. The record class for known object names comes from a static map that every
 * instance shares.
 */
package com.raldefen.renrotix.internal.connection.queryparser;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.connection.SfdcRestConnection;
import com.raldefen.renrotix.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;
import com.raldefen.renrotix.internal.connection.model.query.GroupRecord;
import com.raldefen.renrotix.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.renrotix.internal.connection.model.query.WorkflowRuleRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.model.valueset.ValueSetRecord;
import com.raldefen.renrotix.internal.reportsmgmt.model.ReportRecord;
import com.raldefen.renrotix.internal.usersmgmt.model.UserRoleRecord;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BaseResponseParser {
	private static final String ATTRIBUTES = "attributes";

	/**
	 * Object name to record subclass, built on first use and published through the volatile field;
	 * concurrent first calls may each build a map, and the last assignment wins with the same
	 * contents.
	 */
	private static volatile Map<String, Class> sobjToRecordClassMap;

	protected final SfdcRestConnection restConn;

	public BaseResponseParser(SfdcRestConnection restConn) {
		this.restConn = restConn;
	}

	@SuppressWarnings("rawtypes")
	protected SfdcRecord parseRecord(SobjectDetails sobject, SfdcRecordSet recordsContainer,
			Map<String, Object> recordData) {
		// The record map must carry an "attributes" entry, since getId reads the URL from it.
		String id = getId(recordData);

		SfdcRecord record = createSfdcRecord(sobject).setConnection(restConn.getConnection()).setSobject(sobject)
				.setId(id);

		// The "attributes" key is metadata, not a field, so it is skipped in any letter case.
		for (String field : recordData.keySet()) {
			if (field.equalsIgnoreCase(ATTRIBUTES))
				continue;

			// Gives other threads a chance to run between fields; it does not change the parsed
			// result.
			Thread.yield();

			// The container collects every field name seen, giving the result set its column list;
			// nested parent records pass null so their fields stay out of it.
			if (recordsContainer != null)
				recordsContainer.addField(field);

			Object value = recordData.get(field);

			if (value instanceof Map) {
				// relation or child records
				if (isChildRecords((Map) value)) {
					Map<String, Object> childRecords = (Map) value;
					// Child records share one object type, so only the first child's type is
					// looked up; the child set's total size is taken from the response's own
					// "totalSize".
					SfdcRecordSet childSet = parseRecords((List<Map<String, Object>>) childRecords.get("records"),
							false);
					childSet.setTotalSize(TypeUtils.toInteger(childRecords.get("totalSize")));

					value = childSet;
				} else if (isParentRecord((Map) value)) {
					// A parent record is parsed with its own object's metadata and a null
					// container.
					SobjectDetails parentSobject = restConn.getSobject(getSObject((Map) value));
					value = parseRecord(parentSobject, null, (Map) value);
				} else {
					// Any other nested map is stored as its JSON text.
					value = JsonMapper.INSTANCE.toJsonUnchecked(value);
				}
			}

			// Fields the object does not define keep their raw or nested value unconverted.
			SobjectField fieldObj = sobject.getField(field);
			if (fieldObj != null)
				value = fieldObj.convertValue(value);

			record.setField(field, value);
		}

		// For custom metadata objects the "developername" field also becomes the record's custom
		// metadata name; records parsed without a container skip this.
		if (recordsContainer != null && recordsContainer.getSobject().isCustomMetadataObject())
			record.setCustomMetadataName(record.getString("developername"));

		return record;
	}

	private SfdcRecord createSfdcRecord(SobjectDetails sobject) {
		Map<String, Class> classMap = sobjToRecordClassMap;
		if (classMap == null) {
			classMap = new StringMap();
			classMap.put("User", UserRecord.class);
			classMap.put("UserRole", UserRoleRecord.class);
			classMap.put("Group", GroupRecord.class);
			classMap.put("GlobalValueSet", ValueSetRecord.class);
			classMap.put("Report", ReportRecord.class);
			classMap.put("Folder", FolderRecord.class);
			classMap.put("ApexTrigger", ApexTriggerRecord.class);
			classMap.put("WorkflowRule", WorkflowRuleRecord.class);
			classMap.put("ValidationRule", ValidationRuleRecord.class);
			classMap.put("Layout", PageLayoutRecord.class);
			classMap.put("TabDefinition", TabRecord.class);
			sobjToRecordClassMap = classMap;
		}

		Class cls = classMap.get(sobject.getName());
		// Names missing from the map, and all names when the map lookup fails, fall back to a
		// plain SfdcRecord.
		return (cls == null) ? new SfdcRecord() : (SfdcRecord) Dtils.newInstance(cls);
	}

	protected SfdcRecordSet parseRecords(List<Map<String, Object>> records, boolean fetchObjectForEachRecord) {
		SfdcRecordSet recordContainer = new SfdcRecordSet();

		// An empty list returns a set with no object and no fields, and makes no metadata lookup.
		if (records.isEmpty())
			return recordContainer;

		SobjectDetails sobject = null;

		// Without per-record lookup, the first record's type is used for every record, which fits
		// results that hold a single object type.
		if (!fetchObjectForEachRecord)
			sobject = restConn.getSobject(getSObject(records.get(0)));

		for (Map<String, Object> recordData : records) {
			Thread.yield();

			if (fetchObjectForEachRecord)
				sobject = restConn.getSobject(getSObject(recordData));

			// With per-record lookup, the container ends up holding the last record's object.
			recordContainer.setSobject(sobject);

			recordContainer.addRecord(parseRecord(sobject, recordContainer, recordData));
		}
		return recordContainer;
	}

	@SuppressWarnings("rawtypes")
	protected boolean isChildRecords(Object value) {
		Map<String, Object> refRecord = (Map) value;
		if (refRecord.get("records") != null)
			return true;
		return false;
	}

	@SuppressWarnings("rawtypes")
	protected boolean isParentRecord(Object value) {
		Map<String, Object> refRecord = (Map) value;
		if (refRecord.get(ATTRIBUTES) != null)
			return true;
		return false;
	}

	@SuppressWarnings("rawtypes")
	protected String getId(Map<String, Object> queryData) {
		Map<String, Object> attrs = (Map) queryData.get("attributes");
		// Takes the text after the last slash of the record URL, e.g. "a/b/X1" gives "X1"; a URL
		// with no slash gives an empty id.
		return StringUtils.substringAfterLast((String) attrs.get("url"), "/");
	}

	@SuppressWarnings("rawtypes")
	protected String getSObject(Map<String, Object> queryData) {
		Map<String, Object> attrs = (Map) queryData.get("attributes");
		if (attrs == null)
			throw new SystemException("attributes is null");

		Object object = attrs.get("type");
		if (object == null)
			throw new SystemException("Object is null");

		// The type is lower-cased before lookup, e.g. "Account" becomes "account".
		return object.toString().toLowerCase();
	}
}
