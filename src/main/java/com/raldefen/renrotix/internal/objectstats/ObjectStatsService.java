/*
 * Builds ObjectStat records from object describe data. The list overload submits one task per
 * object name to a ParallelExecutor that is given the connection's thread count, and each task
 * calls the single-object overload. The single-object overload fetches the SobjectDetails once and
 * fills each stat field from its flags, collection sizes and field counts. Field counts come from
 * filtering the field list either by a predicate or by matching a FieldType code. The service
 * keeps no state, and callers reach it through the shared singleton.
 */
package com.raldefen.renrotix.internal.objectstats;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;

public class ObjectStatsService {

	/**
	 * This is the single shared instance; the private constructor stops callers from creating
	 * others.
	 */
	public static ObjectStatsService instance = new ObjectStatsService();

	private ObjectStatsService() {
	}

	public List<ObjectStat> gatherStats(Connection conn, List<String> sobjNames, boolean force, IProgressMonitor monitor) {
		// Workers add to the list from their own threads, so it is synchronized. The order of the
		// results may differ from the order of sobjNames, and an empty name list yields an empty
		// list.
		List<ObjectStat> stats = Collections.synchronizedList(new ArrayList<>());
		ParallelExecutor executor = new ParallelExecutor("Fetch object details", conn.getThreads());
		for (String sobjName : sobjNames) {
			executor.submit(() -> {
				// Cancellation is checked only when a task starts. Tasks already running still add
				// their stat and later ones add nothing, so a cancelled run returns a partial
				// list.
				if (!monitor.isCanceled()) {
					stats.add(gatherStats(conn, sobjName, force, monitor));
				}
			});
		}
		executor.await();
		return stats;
	}

	public ObjectStat gatherStats(Connection conn, String sobjName, boolean force, IProgressMonitor monitor) {
		// There is one describe fetch per call, and every value below is read from this
		// SobjectDetails.
		SobjectDetails sobj = conn.getSobject(sobjName, monitor);
		
		ObjectStat stat = new ObjectStat();
		stat.activatable = sobj.isActivateable();
		stat.autoActivityCapture = sobj.isAutoActivityCaptureEnabled();
		stat.booleanFields = getFieldsCount(sobj, FieldType.boolean_);
		stat.childFields = sobj.getChildRelationships().size();
		stat.compactLayoutable = sobj.isCompactLayoutable();
		stat.createdBy = sobj.getCreatedByName();
		stat.createdDate = sobj.getCreatedDate();
		stat.crud = sobj.getCrud();
		stat.currencyFields = getFieldsCount(sobj, FieldType.currency);
		// For the same field list, customFields plus standardFields equals totalFields, because
		// the two predicates are exact opposites.
		stat.customFields = getFieldsCount(sobj, (SobjectField v) -> (v.isCustom()));
		stat.customizable = sobj.isCustomizable();
		stat.dateFields = getFieldsCount(sobj, FieldType.date);
		stat.datetimeFields = getFieldsCount(sobj, FieldType.datetime);
		stat.emailFields = getFieldsCount(sobj, FieldType.email);
		stat.everCreatable = sobj.isEverCreatable();
		stat.everDeletable = sobj.isEverDeletable();
		stat.everUpdatable = sobj.isEverUpdatable();
		stat.externalSharing = sobj.getExternalSharingModel();
		stat.feedEnabled = sobj.isFeedEnabled();
		stat.formulaFields = getFieldsCount(sobj, (SobjectField v) -> (v.isCalculated()));
		stat.globalPicklistFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypePicklist()));
		stat.hasCreatedBy = hasField(sobj, "CreatedById");
		stat.hasCreatedDate = hasField(sobj, "CreatedDate");
		stat.hasId = hasField(sobj, "Id");
		stat.hasIsDeleted = hasField(sobj, "IsDeleted");
		stat.hasLastModifiedBy = hasField(sobj, "LastModifiedById");
		stat.hasLastModifiedDate = hasField(sobj, "LastModifiedDate");
		stat.hasName = hasField(sobj, "Name");
		stat.hasSystemModStamp = hasField(sobj, "SystemModStamp");
		stat.id = sobj.getId();
		stat.internalSharing = sobj.getInternalSharingModel();
		stat.keyPrefix = sobj.getKeyPrefix();
		stat.label = sobj.getLabel();
		stat.layoutable = sobj.isLayoutable();
		stat.localPicklistFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypePicklist()));
		stat.longTextFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypeLongText()));
		stat.lookupFields = getFieldsCount(sobj, (SobjectField v) -> v.isTypeReference());
		stat.mdFields = getFieldsCount(sobj, (SobjectField v) -> v.isTypeReference());
		stat.mergable = sobj.isMergeable();
		stat.modifiedDate = sobj.getLastModifiedDate();
		stat.modifiedBy = sobj.getLastModifiedByName();
		stat.name = sobj.getName();
		stat.namespace = sobj.getNamespace();
		stat.numberFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypeDouble()));
		stat.parentFields = sobj.getParentFields().size();
		stat.percentFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypePercentage()));
		stat.phoneFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypePhone()));
		stat.processEnabled = sobj.isProcessEnabled();
		// A null record count becomes -1, so consumers can tell an unknown count from zero
		// records.
		stat.recordCount = (sobj.getRecordCount() == null ? -1 : sobj.getRecordCount().intValue());
		stat.recordTypes = sobj.getRecordTypeInfos().size();
		stat.replicatable = sobj.isReplicateable();
		// Boolean fields are left out of the required count. For example, 3 required fields of
		// which 1 is boolean count as 2.
		stat.requiredFields = getFieldsCount(sobj, (SobjectField v) -> (v.isRequired() && !v.isTypeBoolean()));
		stat.retrieveable = sobj.isRetrieveable();
		stat.richTextFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypeLongText() && v.isHtmlFormatted()));
		stat.richTextFields = getFieldsCount(sobj, (SobjectField v) -> (v.isTypeLongText() && v.isHtmlFormatted()));
		stat.searchable = sobj.isSearchable();
		stat.searchLayoutable = sobj.isSearchLayoutable();
		stat.standardFields = getFieldsCount(sobj, (SobjectField v) -> (!v.isCustom()));
		// Tooling-only status comes from SfdcRefData reference data keyed by object name, not from
		// this describe.
		stat.toolingApiOnly = SfdcRefData.INSTANCE.isToolingObject(sobj.getName());
		stat.totalFields = sobj.getFields().size();
		stat.triggerable = sobj.isTriggerable();
		stat.type = sobj.getObjectCategory().getUILabel();
		stat.undeletable = sobj.isUndeletable();
		stat.urlFields = getFieldsCount(sobj, FieldType.url);
		stat.workflowEnabled = sobj.isWorkflowEnabled();
		stat.addressFields = getFieldsCount(sobj, FieldType.address);
		stat.timeFields = getFieldsCount(sobj, FieldType.time);
		stat.jsonFields = getFieldsCount(sobj, FieldType.json);
		stat.stringFields = getFieldsCount(sobj, FieldType.string);
		stat.multipicklistFields = getFieldsCount(sobj, FieldType.multipicklist);
		stat.locationFields = getFieldsCount(sobj, FieldType.location);
		stat.encryptedFields = getFieldsCount(sobj, FieldType.encryptedstring);
		stat.base64Fields = getFieldsCount(sobj, FieldType.base64);
		return stat;
	}

	/**
	 * Presence is decided by SobjectDetails.isValidField, so each has* flag follows whatever name
	 * matching that method applies.
	 */
	private boolean hasField(SobjectDetails sobj, String name) {
		return sobj.isValidField(name);
	}

	/**
	 * Each call streams the whole field list, so gatherStats scans the fields once per count it
	 * fills. A list's size fits in an int, so casting the long count cannot overflow.
	 */
	private int getFieldsCount(SobjectDetails sobj, Predicate<SobjectField> predicate) {
		return (int) sobj.getFields().stream().filter(predicate).count();
	}
	
	private int getFieldsCount(SobjectDetails sobj, FieldType type) {
		// The field's type string is compared with the FieldType code ignoring case, so a describe
		// type that differs from the code only in letter case still counts.
		return getFieldsCount(sobj, (SobjectField fld) -> fld.getType().equalsIgnoreCase(type.getCode()));
	}


}
