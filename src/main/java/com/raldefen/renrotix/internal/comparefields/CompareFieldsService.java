package com.raldefen.renrotix.internal.comparefields;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsContent;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsMappingItem;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsProfile;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsResult;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsResultField;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service to
 *  save - load profiles
 *  analyze profiles
 *
 */
public class CompareFieldsService {
	/**
	 * Shared instance; profiles are read from the workspace file once, when this class is first
	 * loaded.
	 */
	public static CompareFieldsService instance = new CompareFieldsService();
	private CompareFieldsContent content = new CompareFieldsContent();
	
	private CompareFieldsService() {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;
		content = workspace.readObjectIgnoreErrors(workspace.getCompareFieldsProfilesFile(),
				CompareFieldsContent.class);		
	}
	
	public List<CompareFieldsProfile> getProfiles() {
		// Returns the live list, so edits made to these profiles are what save() later writes.
		return content.profiles;
	}
	
	public void delete(List<CompareFieldsProfile> sels) {
		// Replaces the list with a new filtered list, so a list obtained earlier from
		// getProfiles() no longer reflects the stored profiles. Matching uses equals on the
		// profile objects.
		content.profiles = content.profiles.stream().filter(profile -> !sels.contains(profile)).collect(Collectors.toList());
		save();
	}
	
	public void add(CompareFieldsProfile profile) {
		content.profiles.add(profile);
		save();
	}

	private void save() {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;
		workspace.saveObject(workspace.getCompareFieldsProfilesFile(), content);
	}

	/**
	 * The argument is not read; this saves the whole content, so the changes must already be on
	 * the instance held in the profile list.
	 */
	public void update(CompareFieldsProfile profile) {
		save();
	}

	/**
	 * Analyze given profile 
	 * 
	 * @param profile - profile to analyze
	 * @param monitor - progress monitor
	 * @return - the fields result
	 */
	public CompareFieldsResult analyze(CompareFieldsProfile profile, IProgressMonitor monitor) {
		// Shared by all objects and fields in this run to track which object names have already
		// been fetched once.
		Map<String, Boolean> map = new ConcurrentHashMap<String, Boolean>();
		Connection connSrc = ConnectionService.INSTANCE.getConnectionByName(profile.conn1);
		Connection connTar = ConnectionService.INSTANCE.getConnectionByName(profile.conn2);
		// Object names are de-duplicated ignoring case, so "Account, account" is analysed once,
		// and results come out in sorted object order.
		List<String> objects = Dtils.dedupeAndSortIgnoreCase(Dtils.fromCsv(profile.objects));
		Map<String, CompareFieldsMappingItem> mappings = parseMappings(profile);

		CompareFieldsResult result = new CompareFieldsResult();
		for (String obj : objects) {
			result.fields.addAll(analyzeObject(profile, connSrc, connTar, obj, mappings, result, map, monitor));
		}
		return result;
	}

	/**
	 * Parse mappings from profile mappings text area into a map
	 * @param profile - the profile whose mappings to parse
	 * @return the mappings parsed and put into a map for easy lookup
	 */
	private Map<String, CompareFieldsMappingItem> parseMappings(CompareFieldsProfile profile) {
		// A blank mappings text yields an empty map, so every field is looked up by its own name.
		Map<String, CompareFieldsMappingItem> mappings = Dtils.newMapIgnoreCase();
		if (Dtils.isBlank(profile.mappings))
			return mappings;
		return Dtils.toMap(
				Arrays.asList(profile.mappings.split("\n"))
				.parallelStream()
				.map(this::createMappingItem)
				.filter(Objects::nonNull)
				.collect(Collectors.toList()),
				it -> it.sourceObject.toLowerCase() + "." + it.sourceField.toLowerCase());		
	}

	/**
	 * Analyze given source object and target object fields - compare the fields with their types and other properties.
	 * 
	 * @param profile - profile to which object belongs to
	 * @param connSrc - source connection
	 * @param connTar - target connection
	 * @param obj - base object/source object
	 * @param mappings - the source to target mappings. By default name to name mappings. But user can define 
	 * to differetn field names or different objects.
	 * @param result - the result to which the fields are added
	 * @param state - to lazy fetch sobject
	 * @param monitor - progress monitor
	 * @return - the list of result fields for this object
	 */
	private List<CompareFieldsResultField> analyzeObject(CompareFieldsProfile profile, Connection connSrc,
			Connection connTar, String obj, Map<String, CompareFieldsMappingItem> mappings,
			CompareFieldsResult result, Map<String, Boolean> state, IProgressMonitor monitor) {
		// A missing source object gives a warning and no rows rather than an error.
		if (!connSrc.isValidSobject(obj)) {
			result.warnings.add("Object [" + obj + "] not found in source conn [" + connSrc.getName() + "]");
			return new ArrayList<CompareFieldsResultField>();
		}
		
		SobjectDetails objSrc = getSobject(connSrc, obj, state, monitor);
		// A missing target object leaves objTar null: unmapped fields become "Not Found", while
		// mapped fields can still resolve against another target object.
		SobjectDetails objTar = connTar.isValidSobject(obj) ? getSobject(connTar, obj, state, monitor)
				: null; 
		return objSrc
			.getFields()
			.parallelStream()
			.map(fld -> analyzeField(profile, connTar, objSrc, objTar, fld, 
					mappings.get(objSrc.getName().toLowerCase() + "." + fld.getName().toLowerCase()), 
					state,
					monitor))
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
	}
	
	/**
	 * Analyze given source field - compare the field with their types and other properties.
	 * 
	 * @param profile - profile to which field comparision belongs
	 * @param connTar - target connection
	 * @param objSrc - source object
	 * @param objTar - target object
	 * @param fldSrc - field from source object to compare
	 * @param mapping - field mapping - source to target where target can of diffrent name, different object
	 * @param state - to lazy fetch sobject
	 * @param monitor - progress monitor
	 * 
	 * @return result field
	 */
	private CompareFieldsResultField analyzeField(CompareFieldsProfile profile, Connection connTar,
			SobjectDetails objSrc, SobjectDetails objTar, SobjectField fldSrc, CompareFieldsMappingItem mapping,
			Map<String, Boolean> state, IProgressMonitor monitor) {
		// With "Analyze Specified Fields" on and some mappings given, unmapped fields return null
		// and are filtered out of the result. With no mappings, every field is analysed.
		if (profile.analyzeSpecified && Dtils.isNotBlank(profile.mappings) && mapping == null) {
			return null;
		}
		CompareFieldsResultField result = new CompareFieldsResultField();
		result.sourceField = fldSrc.getSobject() + "." + fldSrc.getName();
		result.sourceFieldInfo = fldSrc.getTypeExtended();
		try {
			SobjectField fldTar = null;
			// A mapping overrides the default same-name lookup and may point at a different target
			// object, which replaces objTar for this field only.
			if (mapping != null) {
				// A missing target half of the mapping means the same object and field name as the
				// source.
				if (mapping.targetObject == null)
					mapping.targetObject = mapping.sourceObject;
				if (mapping.targetField == null)
					mapping.targetField = mapping.sourceField;
				if (connTar.isValidSobject(mapping.targetObject)) {
					objTar = getSobject(connTar, mapping.targetObject, state, monitor); 
					if (objTar.isValidField(mapping.targetField)) 
						fldTar = objTar.getField(mapping.targetField);
				}
			} else if (objTar != null && objTar.isValidField(fldSrc.getName())) {
				fldTar = objTar.getField(fldSrc.getName());
			}
			
			if (fldTar == null){
				result.status = "Not Found";
			} else {
				compareField(fldSrc, fldTar, result);
			}
		} catch (Exception e) {
			result.error = e.getMessage();
		}
		return result;
	}

	/**
	 * Compare the given source field with target field.
	 * @param fldSrc - source field
	 * @param fldTar - target field
	 * @param result - to store the properties where any source and target properties differ.
	 */
	private void compareField(SobjectField fldSrc, SobjectField fldTar, CompareFieldsResultField result) {
		result.targetField = fldTar.getSobject() + "." + fldTar.getName();
		result.targetFieldInfo = fldTar.getTypeExtended();
		result.label = compareValue(fldSrc.getLabel(), fldTar.getLabel());
		result.length = compareValue(fldSrc.getLength(),  fldTar.getLength());
		result.defaultValue = compareValue(fldSrc.getDefaultValue(), fldTar.getDefaultValue());
		result.externalId =  compareValue(fldSrc.isExternalId(), fldTar.isExternalId()); 
		// "Required" is derived as not nillable, so it shows "true vs false" when only the source
		// field is required.
		result.required =  compareValue(!fldSrc.isNillable(), !fldTar.isNillable()); 
		result.precision = compareValue(fldSrc.getPrecision(), fldTar.getPrecision());
		result.scale = compareValue(fldSrc.getScale(), fldTar.getScale());
		result.unique = compareValue(fldSrc.isUnique(), fldTar.isUnique());
		result.type = compareValue(fldSrc.getType(), fldTar.getType());
		result.picklists = comparePicklists(fldSrc.getPicklistValues(), fldTar.getPicklistValues());
		result.formula = compareValue(fldSrc.getCalculatedFormula(), fldTar.getCalculatedFormula());
		
		// A field is "Same" only when every compared property produced no difference text.
		if (Dtils.isBlank(result.label) &&
				Dtils.isBlank(result.length) && Dtils.isBlank(result.defaultValue) && Dtils.isBlank(result.externalId) &&
				Dtils.isBlank(result.required) && Dtils.isBlank(result.precision) && Dtils.isBlank(result.scale) &&
				Dtils.isBlank(result.unique) && Dtils.isBlank(result.type) && Dtils.isBlank(result.picklists) &&
				Dtils.isBlank(result.formula)) {
			result.status = "Same";
		} else {
			result.status = "Different";
		}
	}

	/**
	 * Compare picklist values and differences - if two picklist have some of the values and some of them being deleted or added
	 * @param vals1 - source values
	 * @param vals2 - target values
	 * @return the modified items
	 */
	private String comparePicklists(List<PicklistValue> vals1, List<PicklistValue> vals2) {
		// Two empty lists count as no difference.
		if (vals1.isEmpty() && vals2.isEmpty())
			return null;
		List<String> sourceOnly = new ArrayList<String>();
		List<String> targetOnly = new ArrayList<String>();
		List<String> diffs = new ArrayList<String>();
		List<String> vals1Strs = vals1.stream().map(it -> it.getValue()).collect(Collectors.toList());
		List<String> vals2Strs = vals2.stream().map(it -> it.getValue()).collect(Collectors.toList());
		List<String> vals2StrsL = vals2.stream().map(it -> it.getValue().toLowerCase()).collect(Collectors.toList());
		// An exact match is skipped. A value that matches only when case is ignored goes to Diffs;
		// anything else is source-only.
		for (String v1 : vals1Strs) {
			if (vals2Strs.contains(v1)) continue;
			if (vals2StrsL.contains(v1.toLowerCase())) 
				diffs.add(v1);
			else 
				sourceOnly.add(v1);
		}
		// Target values are matched exactly, so a case-only variant also counts as target-only.
		// Example: source [A, b] and target [a, c] give Source Only 1 (b), Target Only 2 (a, c),
		// Diffs 1 (A).
		for (String v2 : vals2Strs) {
			if (vals1Strs.contains(v2)) continue;
			targetOnly.add(v2);
		}
		if (sourceOnly.size() == 0 && targetOnly.size() == 0 && diffs.size() == 0)
			return null;
		
		String result = "Source Only: " + sourceOnly.size() + ", Target Only: " +targetOnly.size() + 
				", Diffs: " + diffs.size();
		if (sourceOnly.size() > 0)
			result += "\n\nSource Only: \n" + Dtils.join(Dtils.dedupeAndSortIgnoreCase(sourceOnly), "\n");
		if (targetOnly.size() > 0)
			result += "\n\nTarget Only: \n" + Dtils.join(Dtils.dedupeAndSortIgnoreCase(targetOnly), "\n");
		if (diffs.size() > 0)
			result += "\n\nDiffs: \n" + Dtils.join(Dtils.dedupeAndSortIgnoreCase(diffs), "\n");
		return result;
	}

	/**
	 * Compare two value of any type and return the diff as string
	 * @param val1
	 * @param val2
	 * @return diff as string. null if no diff
	 */
	private String compareValue(Object val1, Object val2) {
		// Produces text such as "80 vs 255"; null when the values are not considered updated,
		// which counts as no difference.
		if (Dtils.isUpdated(val1, val2))
			return TypeUtils.toString(val1) + " vs " + TypeUtils.toString(val2);
		else
			return null;
	}

	/**
	 * Create mapping item from a line parsed from textarea. 
	 * Mapping can simply source.field1 or source.field1,target.field1 etc.,
	 * @param line
	 * @return mapping item
	 */
	private CompareFieldsMappingItem createMappingItem(String line) {
		if (Dtils.isBlank(line))
			return null;
		// Each part must have the form object.field. For "account.name,account.business_name__c"
		// the source is account/name and the target is account/business_name__c.
		List<String> parts = Dtils.fromCsv(line);
		CompareFieldsMappingItem item = new CompareFieldsMappingItem();
		String[] source = parts.get(0).split("\\.");
		if (source.length < 2)
			return null;
		item.sourceObject = source[0];
		item.sourceField = source[1];
		if (parts.size() > 1) {
			String[] target = parts.get(1).split("\\.");
			item.targetObject = target[0];
			if (target.length > 1)
				item.targetField = target[1];
		}
		return item;		
	}

	/**
	 * Get sobject from conn or from cache. First time data will be fetched and cached. Will retrieve
	 * all fields of a single sobject
	 * 
	 * @param conn - to get sobject from
	 * @param objName - name of sobject to retrieve
	 * @param state - to lazy fetch sobject
	 * @param monitor - to show progress
	 * @return sobject 
	 */
	private SobjectDetails getSobject(Connection conn, String objName, Map<String, Boolean> state, IProgressMonitor monitor) {
		// Keyed by lowercase object name only. The first request for a name uses the overload with
		// true; later requests for that name use the two-argument overload.
		if (state.putIfAbsent(objName.toLowerCase(), true) != null)
			return conn.getSobject(objName, monitor);
		else {
			return conn.getSobject(objName, true, monitor);
		}
	}

}
