/*
 * Keeps saved describe profiles in a workspace file, runs a schema describe of a connection's
 * objects under one profile, and turns the result into spreadsheet exports. Profiles are read once
 * when the singleton is built, and add, delete and update each rewrite the whole content to the
 * same file. A describe call filters the connection's objects, describes each in a parallel
 * stream, and appends rows to the lists of one shared DescribeResult, which are then sorted.
 * prepareExportData maps that result to an ordered list of sheets, which exportToExcel or
 * exportToGsheet then write, each reading column values by name and titling columns by label.
 */
package com.raldefen.renrotix.internal.schemadescribe;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.common.excel.ExcelFile;
import com.raldefen.common.excel.ExcelSheet;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetStreamWriter;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypePicklist;
import com.raldefen.renrotix.internal.connection.model.sobject.RfValidationRule;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeFields;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeResult;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeResultItem;
import com.raldefen.renrotix.internal.schemadescribe.model.ExportData;
import com.raldefen.renrotix.internal.schemadescribe.model.ExportSheet;
import com.raldefen.renrotix.internal.schemadescribe.model.SchemaDescribeContent;
import com.raldefen.renrotix.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SchemaDescribeService {

	/**
	 * Single shared instance, created when the class is first used; its constructor reads the
	 * profiles file at that moment.
	 */
	public static SchemaDescribeService instance = new SchemaDescribeService();
	
	/**
	 * The initializer value is replaced in the constructor by whatever readObjectIgnoreErrors
	 * returns for the profiles file.
	 */
	private SchemaDescribeContent content = new SchemaDescribeContent();
	
	private SchemaDescribeService() {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;
		content = workspace.readObjectIgnoreErrors(workspace.getSchemaDescribeProfilesFile(), SchemaDescribeContent.class);
	}
	
	/**
	 * Returns the stored list itself, not a copy, so a caller that edits a profile in place must
	 * then call update to persist it.
	 */
	public List<SchemaDescribeProfile> getProfiles() {
		return content.profiles;
	}

	/**
	 * Builds a new list without the selected profiles, matched by contains, then saves. A list
	 * obtained earlier from getProfiles stays unchanged after this.
	 */
	public void delete(List<SchemaDescribeProfile> sels) {
		content.profiles = content.profiles.stream().filter(p -> !sels.contains(p)).collect(Collectors.toList());
		save();
	}

	/**
	 * Appends to the shared list and rewrites the whole content, not just the new profile.
	 */
	public void add(SchemaDescribeProfile profile) {
		content.profiles.add(profile);
		save();
	}

	private void save() {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;
		workspace.saveObject(workspace.getSchemaDescribeProfilesFile(), content);		
	}
	
	/**
	 * The argument is never read; this only saves content, so the change must already be made on a
	 * profile object held in the stored list.
	 */
	public void update(SchemaDescribeProfile profile) {
		save();
	}

	/**
	 * Adds one overview row, then describes every object that passes the profile filters and sorts
	 * each result list by a dotted string key, so row order does not depend on which parallel task
	 * finishes first. refreshState is kept by the caller across calls and records which objects
	 * were already refreshed.
	 */
	public DescribeResult describe(Connection conn, SchemaDescribeProfile profile, Map<String, Boolean> refreshState, boolean force, IProgressMonitor monitor) {
		DescribeResult result = new DescribeResult();
		DescribeResultItem rec = new DescribeResultItem();
		rec.set("connName", conn.getName());
		rec.set("userName", conn.getSession().getUsername());
		rec.set("orgName", conn.getOrgInfo().getName());
		rec.set("generatedAt", ZonedDateTime.now());
		result.overview.add(rec);
		
		result.profile = profile;
		
		// Built once per call; the two field matchers are shared by every object describe that
		// runs in the parallel stream.
		WildcardMatcher objSearcher = new WildcardMatcher(profile.includeObjectNames);
		WildcardMatcher fldNameSearcher = new WildcardMatcher(profile.includeFieldNames);
		WildcardMatcher fldTypesSearcher = new WildcardMatcher(profile.includeFieldTypes);
		
		// Each object runs describeObject on the stream's worker threads, and all of them append
		// to the same result lists.
		conn.getSobjects(false).getSobjects().parallelStream()
				.filter(obj -> isObjectFiltered(profile, objSearcher, obj))
				.forEach(obj -> describeObject(conn, profile, obj.getName(), fldNameSearcher, fldTypesSearcher, result, refreshState, force, monitor));
		
		// Keys join parts with a dot, e.g. object "Account" and field "Name" give "Account.Name"
		// in the fields sort.
		result.objects.sort(TypeUtils.compare(it -> it.get("name")));
		result.fields.sort(TypeUtils.compare(it -> it.get("object") + "." + it.get("name")));
		result.picklistValues.sort(TypeUtils.compare(it -> it.get("object") + "." + it.get("field") + "." + it.get("value")));
		result.pvsByRecordTypes.sort(TypeUtils.compare(it -> it.get("object") + "." + it.get("rtName") + "." + it.get("field") + "." + it.get("value")));
		result.recordTypes.sort(TypeUtils.compare(it -> it.get("object") + "." + it.get("name")));
		result.valRules.sort(TypeUtils.compare(it -> it.get("object") + "." + it.get("name")));
		
		return result;
	}

	/**
	 * Returns true when the object should be described. Data objects, custom settings and custom
	 * metadata share includeDataObjects; metadata objects use includeMetadataObjects; anything
	 * else uses includeOtherObjects. An object in an enabled category must still match the object
	 * name wildcards.
	 */
	private boolean isObjectFiltered(SchemaDescribeProfile profile, WildcardMatcher objSearcher, SobjectSummary obj) {
		boolean include = true;
		if (obj.isDataObject() || obj.isCustomSettings() || obj.isCustomMetadata()) {
			include = profile.includeDataObjects;
		}
		else if (obj.isMetadataObject()) {
			include = profile.includeMetadataObjects;
		}
		else {
			include = profile.includeOtherObjects;
		}
		if (!include) return false;	
		
		return objSearcher.isMatches(obj.getName());
	}
	
	/**
	 * Fetches one object's details once, then adds object, record type, record-type picklist and
	 * validation rule rows as the profile's output flags allow, then field and picklist value rows
	 * for each field that passes all three field filters.
	 */
	private void describeObject(Connection conn, SchemaDescribeProfile profile, String objName,
			WildcardMatcher fldNameSearcher, WildcardMatcher fldTypesSearcher, DescribeResult result, Map<String, Boolean> refreshState, boolean force, IProgressMonitor monitor) {
		
		// Checked before the fetch, so objects not yet started after a cancel do no network work.
		if (monitor.isCanceled()) return;
		
		// Refresh the object from the org the first time it is described, or when forced
		String stateKey = "obj-" + conn.getName() + "." + objName;
		// E.g. connection "Prod" and object "Account" give key "obj-Prod.Account"; when it is
		// absent the object is refreshed and the key stored, so a later call with force false
		// reuses it without a refresh.
		boolean fforce = !refreshState.containsKey(stateKey) || force;
		if (fforce) refreshState.put(stateKey, true);
		SobjectDetails sobj = conn.getSobject(objName, fforce, true);
		if (profile.outputObjects) {
			describeObjectDetails(result, sobj);
		}
		
		if (profile.outputRecordTypes) {
			describeRecordTypes(result, sobj);
		}
		
		if (profile.outputPvByRecordTypes) {
			describePvsByRecordTypes(result, sobj);
		}
		
		if (profile.outputValRules) {
			describeValRules(result, sobj);
		}
		
		// A field must pass the category check in isFieldFiltered, match the name wildcards, and
		// have its derived type match the type wildcards.
		sobj.getFields().stream()
				.filter(fld -> isFieldFiltered(profile, fld) && fldNameSearcher.isMatches(fld.getName()) && fldTypesSearcher.isMatches(fld.getTypeDerived()))
				.forEach(fld -> {
					// This return leaves only the lambda for this field; the stream keeps going
					// and each remaining field checks cancel again.
					if (monitor.isCanceled()) return;
					
					if (profile.outputFields) describeField(fld, result);
					// Picklist values are emitted for picklist-based fields even when outputFields
					// is off, because the two flags are checked separately.
					if (profile.outputPicklistValues && fld.isTypePicklistBased()) describePv(fld, result);
					
				});
	}

	/**
	 * One row per validation rule; nothing is added when the object has no rule list.
	 */
	private void describeValRules(DescribeResult result, SobjectDetails sobj) {
		if (sobj.getValRules() == null) return;
		
		for (RfValidationRule vr : sobj.getValRules()) {
			DescribeResultItem obj = new DescribeResultItem();
			obj.set("object", sobj.getName());
			obj.set("id", vr.getId());
			obj.set("name", vr.name);
			obj.set("active", vr.active);
			obj.set("description", vr.description);
			obj.set("errorCondition", vr.errorCondition);
			obj.set("errorDisplayField", vr.errorDisplayField);
			obj.set("errorMessage", vr.errorMessage);
			obj.set("createdById", vr.getCreatedById());
			obj.set("createdByName", vr.getCreatedByName());
			obj.set("lastModifiedById", vr.getLastModifiedById());
			obj.set("lastModifiedByName", vr.getLastModifiedByName());
			obj.set("namespace", vr.getNamespace());
			obj.set("createdDate", vr.getCreatedDate());
			obj.set("lastModifiedDate", vr.getLastModifiedDate());
			result.valRules.add(obj);
        }
	}

	/**
	 * One row per object. The total, parent, child and record type counts are the sizes of the
	 * detail lists, and the has* flags show which standard audit and name fields the object has.
	 */
	private void describeObjectDetails(DescribeResult result, SobjectDetails sobj) {
		DescribeResultItem obj = new DescribeResultItem();
		obj.set("name", sobj.getName());
		obj.set("label", sobj.getLabel());
		obj.set("namespace", sobj.getNamespace());
		obj.set("category", sobj.getObjectCategory());
		obj.set("crud", sobj.getCrud());
		obj.set("description", sobj.getDescription());
		obj.set("recordCount", sobj.getRecordCount());
		obj.set("pluralLabel", sobj.getLabelPlural());
		obj.set("keyPrefix", sobj.getKeyPrefix());
		obj.set("masterLabel", sobj.getMasterLabel());
		obj.set("internalSharingModel", sobj.getInternalSharingModel());
		obj.set("externalSharingModel", sobj.getExternalSharingModel());
		obj.set("activateable", sobj.isActivateable());
		obj.set("autoActivityCaptureEnabled", sobj.isAutoActivityCaptureEnabled());
		obj.set("compactLayoutable", sobj.isCompactLayoutable());
		obj.set("customizable", sobj.isCustomizable());
		obj.set("deletable", sobj.isDeletable());
		obj.set("everCreatable", sobj.isEverCreatable());
		obj.set("everDeletable", sobj.isEverDeletable());
		obj.set("everUpdatable", sobj.isEverUpdatable());
		obj.set("feedEnabled", sobj.isFeedEnabled());
		obj.set("hasSubtypes", sobj.isHasSubtypes());
		obj.set("isSubtype", sobj.isIsSubtype());
		obj.set("layoutable", sobj.isLayoutable());
		obj.set("listviewable", sobj.isListviewable());
		obj.set("lookupLayoutable", sobj.isLookupLayoutable());
		obj.set("mergeable", sobj.isMergeable());
		obj.set("mruEnabled", sobj.isMruEnabled());
		obj.set("processEnabled", sobj.isProcessEnabled());
		obj.set("queryable", sobj.isQueryable());
		obj.set("replicateable", sobj.isReplicateable());
		obj.set("retrieveable", sobj.isRetrieveable());
		obj.set("searchable", sobj.isSearchable());
		obj.set("searchLayoutable", sobj.isSearchLayoutable());
		obj.set("triggerable", sobj.isTriggerable());
		obj.set("undeletable", sobj.isUndeletable());
		obj.set("updateable", sobj.isUpdateable());
		obj.set("workflowEnabled", sobj.isWorkflowEnabled());
		obj.set("totalFields", sobj.getFields().size());
		obj.set("parentFields", sobj.getParentFields().size());
		obj.set("childFields", sobj.getChildRelationships().size());
		obj.set("recordTypes", sobj.getRecordTypeInfos().size());
		
		obj.set("id", sobj.getId());
		obj.set("createdById", sobj.getCreatedById());
		obj.set("createdByName", sobj.getCreatedByName());
		obj.set("createdDate", sobj.getCreatedDate());
		obj.set("lastModifiedById", sobj.getLastModifiedById());
		obj.set("lastModifiedByName", sobj.getLastModifiedByName());
		obj.set("lastModifiedDate", sobj.getLastModifiedDate());

		// Presence is tested by field name through isValidField, so an object without, say,
		// IsDeleted gets false for hasIsDeleted.
		obj.set("hasCreatedBy", hasField(sobj, "CreatedById"));
		obj.set("hasCreatedDate", hasField(sobj, "CreatedDate"));
		obj.set("hasId", hasField(sobj, "Id"));
		obj.set("hasIsDeleted", hasField(sobj, "IsDeleted"));
		obj.set("hasLastModifiedBy", hasField(sobj, "LastModifiedById"));
		obj.set("hasLastModifiedDate", hasField(sobj, "LastModifiedDate"));
		obj.set("hasName", hasField(sobj, "Name"));
		obj.set("hasSystemModstamp", hasField(sobj, "SystemModStamp"));
		
		result.objects.add(obj);
	}

	/**
	 * One row per record type; a record type labelled "Master", in any case, is skipped.
	 */
	private void describeRecordTypes(DescribeResult result, SobjectDetails sobj) {
		if (sobj.getRecordTypeInfos() == null) return;
		
		for (RecordTypeInfo rt : sobj.getRecordTypeInfos ()) {
			if (Dtils.equalsIgnoreCase(rt.getLabel(), "Master")) continue;
			DescribeResultItem obj = new DescribeResultItem();
			obj.set("object", sobj.getName());
			obj.set("id", rt.getId());
			obj.set("name", rt.getName());
			obj.set("description", rt.getDescription());
			obj.set("label", rt.getLabel());
			obj.set("createdById", rt.getCreatedById());
			obj.set("createdByName", rt.getCreatedByName());
			obj.set("lastModifiedById", rt.getLastModifiedById());
			obj.set("lastModifiedByName", rt.getLastModifiedByName());
			obj.set("namespace", rt.getNamespace());
			obj.set("createdDate", rt.getCreatedDate());
			obj.set("lastModifiedDate", rt.getLastModifiedDate());
			result.recordTypes.add(obj);
		}
	}
	
	/**
	 * Flattens record types, then their picklists, then values into one row each; e.g. two record
	 * types each with one picklist of three values give six rows. Unlike describeRecordTypes,
	 * "Master" is not skipped here.
	 */
	private void describePvsByRecordTypes(DescribeResult result, SobjectDetails sobj) {
		if (sobj.getRecordTypeInfos() == null) return;
		
		for (RecordTypeInfo rt : sobj.getRecordTypeInfos ()) {
			// Record types with no picklist list are passed over, not treated as an error.
			if (rt.getPicklists() == null) continue;
			
			for (RecordTypePicklist pv : rt.getPicklists()) {
				for (PicklistValue pvv : pv.getPicklistValues()) {
					DescribeResultItem obj = new DescribeResultItem();
					obj.set("object", sobj.getName());
					obj.set("rtName", rt.getName());
					obj.set("rtLabel", rt.getLabel());
					obj.set("field", pv.getPicklist());
					obj.set("value", pvv.getValue());
					result.pvsByRecordTypes.add(obj);
				}
			}
		}
	}

	/**
	 * Delegates to isValidField, which decides what counts as a present field.
	 */
	private boolean hasField(SobjectDetails sobj, String name) {
		return sobj.isValidField(name);
	}

	/**
	 * Counts the fields that match the predicate; the long count from the stream is cast to int.
	 */
	private int getFieldsCount(SobjectDetails sobj, Predicate<SobjectField> predicate) {
		return (int)sobj.getFields ().stream().filter (predicate).count();
	}
	
	/**
	 * Matches a field when its raw type equals the type's code, ignoring case.
	 */
	private int getFieldsCount(SobjectDetails sobj, FieldType type) {
		return getFieldsCount(sobj, fld -> fld.getType().equalsIgnoreCase(type.getCode()));
	}

	/**
	 * Numbers the values 1 to n in list order and writes that number back onto each PicklistValue,
	 * so the field model keeps it; e.g. values A, B, C get orders 1, 2, 3. Controlling values go
	 * into one CSV cell.
	 */
	private void describePv(SobjectField sfld, DescribeResult result) {
		AtomicInteger counter = new AtomicInteger();
		// AtomicInteger is used because a lambda cannot change a local int; incrementAndGet makes
		// the first value 1.
		sfld.getPicklistValues().forEach(value -> value.setOrder(counter.incrementAndGet()));
		for (PicklistValue pv : sfld.getPicklistValues()) {
			DescribeResultItem fld = new DescribeResultItem();
			fld.set("object", sfld.getSobject());
			fld.set("field", sfld.getName());
			fld.set("fieldLabel", sfld.getLabel());
			fld.set("value", pv.getValue());
			fld.set("label", pv.getLabel());
			fld.set("active", pv.isActive());
			fld.set("default", pv.isDefaultValue());
			fld.set("order", pv.getOrder());
			fld.set("controllingValues", Dtils.toCsv(pv.getControlledValues()));
			result.picklistValues.add(fld);
		}
	}
	
	/**
	 * The first enabled category that fits wins, in the order packaged (not org-local), custom,
	 * system; anything else falls to includeStandardFields. So a custom field is still included
	 * with includeCustomFields off if includeStandardFields is on.
	 */
	private boolean isFieldFiltered(SchemaDescribeProfile profile, SobjectField fld) {
		if (fld.isOrgLocal() == false && profile.includePackagedAppsFields) return true;
		if (fld.isCustom() && profile.includeCustomFields) return true;
		if (fld.isSystemField() && profile.includeSystemFields) return true;
		
		return profile.includeStandardFields;
	}

	/**
	 * One row per field. The keys are the names that export columns read through col.name, so a
	 * renamed key, including the capitalised "Custom", must be renamed in the column definitions
	 * too.
	 */
	private void describeField(SobjectField sfld, DescribeResult result) {
			DescribeResultItem fld = new DescribeResultItem();
			fld.set("object", sfld.getSobject());
			fld.set("name", sfld.getName());
			fld.set("label", sfld.getLabel());
			fld.set("namespace", sfld.getNamespace());
			fld.set("typeExtended", sfld.getTypeExtended());
			fld.set("type", sfld.getTypeDerived());
			fld.set("length", sfld.getLength());
			fld.set("precision", sfld.getPrecision());
			fld.set("scale", sfld.getScale());
			fld.set("required", sfld.isRequired());
			fld.set("picklistValues", sfld.getPicklistValueCount());
			fld.set("crud", sfld.getCrud());
			fld.set("Custom", sfld.isCustom());
			fld.set("description", sfld.getDescription());
			fld.set("helptext", sfld.getInlineHelpText());
			fld.set("formula", sfld.getCalculatedFormula());
			fld.set("rollup", sfld.getRollupFormula());
			fld.set("defaultedOnCreate", sfld.isDefaultedOnCreate());
			fld.set("defaultValue", sfld.getDefaultValue());
			fld.set("defaultValueFormula", sfld.getDefaultValueFormula());
			fld.set("dependentPicklist", sfld.isDependentPicklist());
			fld.set("compoundFieldName", sfld.getCompoundFieldName());
			fld.set("controllingField", sfld.getControllerName());
			fld.set("mask", sfld.getMask());
			fld.set("maskType", sfld.getMaskType());
			fld.set("relationshipName", sfld.getRelationshipName());
			fld.set("relationshipOrder", sfld.getRelationshipOrder());
			fld.set("referenceTargetField", sfld.getReferenceTargetField());
			fld.set("summaryOperation", sfld.getSummaryOperation());
			fld.set("summaryForeignKey", sfld.getSummaryForeignKey());
			fld.set("summarizedField", sfld.getSummarizedField());
			fld.set("autoNumber", sfld.isAutoNumber());
			fld.set("createable", sfld.isCreateable());
			fld.set("displayLocationInDecimal", sfld.isDisplayLocationInDecimal());
			fld.set("encrypted", sfld.isEncrypted());
			fld.set("externalId", sfld.isExternalId());
			fld.set("fieldHistoryTracked", sfld.isFieldHistoryTracked());
			fld.set("filterable", sfld.isFilterable());
			fld.set("groupable", sfld.isGroupable());
			fld.set("highScaleNumber", sfld.isHighScaleNumber());
			fld.set("htmlFormatted", sfld.isHtmlFormatted());
			fld.set("idLookup", sfld.isIdLookup());
			fld.set("indexed", sfld.isIndexed());
			fld.set("listFilterable", sfld.isListFilterable());
			fld.set("listSortable", sfld.isListSortable());
			fld.set("listVisible", sfld.isListVisible());
			fld.set("nameField", sfld.isNameField());
			fld.set("namePointing", sfld.isNamePointing());
			fld.set("polymorphicForeignKey", sfld.isPolymorphicForeignKey());
			fld.set("permissionable", sfld.isPermissionable());
			fld.set("queryByDistance", sfld.isQueryByDistance());
			fld.set("restrictedDelete", sfld.isRestrictedDelete());
			fld.set("restrictedPicklist", sfld.isRestrictedPicklist());
			fld.set("searchPrefilterable", sfld.isSearchPrefilterable());
			fld.set("sortable", sfld.isSortable());
			fld.set("unique", sfld.isUnique());
			fld.set("updateable", sfld.isUpdateable());

			fld.set("aggregatable", sfld.isAggregatable());
			fld.set("calculated", sfld.isCalculated());
			fld.set("cascadeDelete", sfld.isCascadeDelete());
			fld.set("caseSensitive", sfld.isCaseSensitive());
			fld.set("compactLayoutable", sfld.isCompactLayoutable());
			fld.set("workflowFilterable", sfld.isWorkflowFilterable());
			fld.set("writeRequiresMasterRead", sfld.isWriteRequiresMasterRead());
			
			fld.set("id", sfld.getId());
			fld.set("createdById", sfld.getCreatedById());
			fld.set("createdByName", sfld.getCreatedByName());
			fld.set("createdDate", sfld.getCreatedDate());
			fld.set("lastModifiedById", sfld.getLastModifiedById());
			fld.set("lastModifiedByName", sfld.getLastModifiedByName());
			fld.set("lastModifiedDate", sfld.getLastModifiedDate());

			fld.set("lookupFilterInfo", sfld.getLookupFilterInfo());
			
			result.fields.add(fld);
	}

	/**
	 * Adds each sheet in list order, saves once after all are added, and closes the file in
	 * finally even when a sheet fails.
	 */
	public void exportToExcel(File outputFile, ExportData data) {
		ExcelFile excel = new ExcelFile(outputFile);
		try {
			for (ExportSheet sheet : data.sheets) {
				addExcelSheet(excel, sheet);
			}
			
			excel.save();
		} finally {
			excel.close();
		}
		
	}


	/**
	 * The header comes from the column labels; columns are auto-sized after all rows are written,
	 * so widths reflect the content.
	 */
	private void addExcelSheet(ExcelFile excel, ExportSheet data) {
		ExcelSheet sheet = excel.getOrCreateSheet(data.name);
		sheet.addFields(data.fields.stream().map(fld -> new Field(fld.label)).collect(Collectors.toList()));
		
		for (com.raldefen.common.core.model.Record record : createExportRecords(data)) {
			sheet.write(record);
		}
		
		sheet.autoSizeColumns();
	}

	/**
	 * Creates one new spreadsheet and streams each export sheet into it as its own tab, with
	 * column labels as the header. It returns the URL from the first sheet's writer, or null when
	 * there are no sheets; prepareExportData always adds Overview, so its output yields a URL.
	 */
	public String exportToGsheet(DataAccount da, ExportData data) {
		GoogleCreds creds = RenrotixGauthService.instance.getCredentials(da);
		String url = GsheetUtils.createGsheet(creds, "Renrotix Schema Describe");
		String sheetUrl = null;
		
		for (ExportSheet sheet : data.sheets) {
			GsheetStreamWriter writer = new GsheetStreamWriter(creds, url, sheet.name, sheet.fields.stream().map(fld -> new Field(fld.label)).collect(Collectors.toList()), true);
			
			for (com.raldefen.common.core.model.Record record : createExportRecords(sheet)) {
				writer.write(record);
			}
			// Only the first tab's URL is kept, so the returned link opens on that tab, normally
			// Overview.
			if (sheetUrl == null) sheetUrl = writer.getUrl();
			writer.close();
		}
		return sheetUrl;
	}
	
	/**
	 * Turns each result item into a record keyed by column label, reading the value by column name
	 * and converting it to the column's type. An item without a column's key still gets that
	 * label.
	 */
	private List<com.raldefen.common.core.model.Record> createExportRecords(ExportSheet sheet) {
		return sheet.records.stream().map(rec -> {
			com.raldefen.common.core.model.Record record = new com.raldefen.common.core.model.Record();
			sheet.fields.forEach(col -> record.set(col.label, rec.get(col.name, col.type)));
			return record;
		}).collect(Collectors.toList());
	}

	/**
	 * Sheets come in a fixed order: Overview, Objects, fields, picklist values, picklist values by
	 * record type, record types, validation rules, each only when its output flag is on. When
	 * split by object, names sort ignoring case, e.g. "Account Fields" comes before "contact
	 * Fields".
	 */
	public ExportData prepareExportData(DescribeResult result) {
		ExportData data = new ExportData();
		data.sheets.add(new ExportSheet("Overview", DescribeFields.overviewFields, result.overview));
		
		if (result.profile.outputObjects) {
			data.sheets.add(new ExportSheet("Objects", DescribeFields.objectFields, result.objects));
		}
		
		if (result.profile.outputFields) {
			if (result.profile.exportFieldsInSingleSheet == false) {
				Map<String, List<DescribeResultItem>> byObj = result.fields.stream()
						.collect(Collectors.groupingBy(it -> it.get("object").toString()));
				List<String> objs = Dtils.dedupeAndSortIgnoreCase(Dtils.listOf(byObj.keySet()));
				for (String obj : objs) {
					data.sheets.add(new ExportSheet(obj + " Fields", DescribeFields.fieldFields, byObj.get(obj)));
				}
			}
			else {
				data.sheets.add(new ExportSheet("Fields", DescribeFields.fieldFields, result.fields));
			}
		}
		
		if (result.profile.outputPicklistValues) {
			if (result.profile.exportPicklistValuesInSingleSheet == false) {
				Map<String, List<DescribeResultItem>> byObj = result.picklistValues.stream()
						.collect(Collectors.groupingBy(it -> it.get("object").toString()));
				List<String> objs = Dtils.dedupeAndSortIgnoreCase(Dtils.listOf(byObj.keySet()));
				for (String obj : objs) {
					data.sheets.add(new ExportSheet(obj + " Picklist Values", DescribeFields.pvFields, byObj.get(obj)));
				}
			}
			else {
				data.sheets.add(new ExportSheet("Picklist Values", DescribeFields.pvFields, result.picklistValues));
			}
		}
		
		if (result.profile.outputPvByRecordTypes) {
			data.sheets.add(new ExportSheet("Picklist Values by Record Types", DescribeFields.pvByRtFields, result.pvsByRecordTypes));
		}
		if (result.profile.outputRecordTypes) {
			data.sheets.add(new ExportSheet("Record Types", DescribeFields.rtFields, result.recordTypes));
		}
		if (result.profile.outputValRules) {
			data.sheets.add(new ExportSheet("Validation Rules", DescribeFields.valRulesFields, result.valRules));
		}

		return data;
	}

	/**
	 * Returns at once and leaves data unchanged; the Overview sheet is added in prepareExportData.
	 */
	private void addOverviewSheet(ExportData data, DescribeResult result) {
		return;
	}

}
