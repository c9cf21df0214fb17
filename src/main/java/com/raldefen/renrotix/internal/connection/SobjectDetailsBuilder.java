/*
 * Converts a tooling API DescribeSObjectResult into the SobjectDetails model, attribute by
 * attribute. build copies the object-level flags and names, then converts the child relationships
 * and the fields. Each field in turn gets its picklist entries and reference targets converted.
 * Null or empty arrays become new empty ArrayLists. Picklist values receive a 1-based order taken
 * from their position in the describe result.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectUrls;
import com.sforce.soap.tooling.ChildRelationship;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.sforce.soap.tooling.Field;
import com.sforce.soap.tooling.PicklistEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Builds SobjectDetails from a tooling API describe result
 * 
 *
 */
public class SobjectDetailsBuilder {

	public SobjectDetails build(DescribeSObjectResult resp) {
		SobjectDetails obj = new SobjectDetails();
		// Object-level capabilities and names are copied straight across with no conversion.
		obj.setActivateable(resp.getActivateable());
		obj.setCreateable(resp.getCreateable());
		obj.setCustom(resp.getCustom());
		obj.setCustomSetting(resp.getCustomSetting());
		obj.setDeletable(resp.getDeletable());
		obj.setDeprecatedAndHidden(resp.getDeprecatedAndHidden());
		obj.setFeedEnabled(resp.getFeedEnabled());
		obj.setHasSubtypes(resp.getHasSubtypes());
		obj.setIsSubtype(resp.getIsSubtype());
		obj.setKeyPrefix(resp.getKeyPrefix());
		obj.setLabel(resp.getLabel());
		obj.setLabelPlural(resp.getLabelPlural());
		obj.setLayoutable(resp.getLayoutable());
		obj.setListviewable(resp.getListviewable());
		obj.setLookupLayoutable(resp.getLookupLayoutable());
		obj.setMergeable(resp.getMergeable());
		obj.setMruEnabled(resp.getMruEnabled());
		obj.setName(resp.getName());
		obj.setNetworkScopeFieldName(resp.getNetworkScopeFieldName());
		obj.setQueryable(resp.getQueryable());
		obj.setReplicateable(resp.getReplicateable());
		obj.setRetrieveable(resp.getRetrieveable());
		obj.setSearchable(resp.getSearchable());
		obj.setSearchLayoutable(resp.getSearchLayoutable());
		obj.setTriggerable(resp.getTriggerable());
		obj.setUndeletable(resp.getUndeletable());
		obj.setUpdateable(resp.getUpdateable());
		// No URLs are taken from the describe result; the details get a fresh SobjectUrls instead.
		obj.setUrls(new SobjectUrls());
		
		// Child relationships and fields are converted after the flat attributes, and both lists
		// keep the order of the describe arrays.
		obj.setChildRelationships(createChildFields(resp.getChildRelationships()));
		obj.setFields(createFields(resp.getFields()));
		
		return obj;
	}

	/**
	 * A null or empty array gives a new empty ArrayList. Otherwise each Field is mapped in array
	 * order into a new list.
	 */
	private List<SobjectField> createFields(Field[] fields) {
		if (fields == null || fields.length == 0)
			return new ArrayList<>();
		
		return Arrays.asList(fields).stream().map(this::createField).collect(Collectors.toList());
	}

	private SobjectField createField(Field resp) {
		SobjectField fld = new SobjectField();
		fld.setAggregatable(resp.getAggregatable());
		fld.setAutoNumber(resp.getAutoNumber());
		fld.setByteLength(resp.getByteLength());
		fld.setCalculated(resp.getCalculated());
		fld.setCascadeDelete(resp.getCascadeDelete());
		fld.setCaseSensitive(resp.getCaseSensitive());
		fld.setCompoundFieldName(resp.getCompoundFieldName());
		fld.setControllerName(resp.getControllerName());
		fld.setCreateable(resp.getCreateable());
		fld.setCustom(resp.getCustom());
		fld.setDefaultedOnCreate(resp.getDefaultedOnCreate());
		// The default value is the only attribute converted here, to a String through
		// TypeUtils.toString; every other attribute keeps its type.
		fld.setDefaultValue(TypeUtils.toString(resp.getDefaultValue()));
		fld.setDefaultValueFormula(resp.getDefaultValueFormula());
		fld.setDependentPicklist(resp.getDependentPicklist());
		fld.setDeprecatedAndHidden(resp.getDeprecatedAndHidden());
		fld.setDigits(resp.getDigits());
		fld.setDisplayLocationInDecimal(resp.getDisplayLocationInDecimal());
		fld.setEncrypted(resp.getEncrypted());
		fld.setExternalId(resp.getExternalId());
		fld.setExtraTypeInfo(resp.getExtraTypeInfo());
		fld.setFilterable(resp.getFilterable());
		fld.setGroupable(resp.getGroupable());
		fld.setHighScaleNumber(resp.getHighScaleNumber());
		fld.setHtmlFormatted(resp.getHtmlFormatted());
		fld.setIdLookup(resp.getIdLookup());
		fld.setInlineHelpText(resp.getInlineHelpText());
		fld.setLabel(resp.getLabel());
		fld.setLength(resp.getLength());
		fld.setMask(resp.getMask());
		fld.setMaskType(resp.getMaskType());
		fld.setName(resp.getName());
		fld.setNameField(resp.getNameField());
		fld.setNamePointing(resp.getNamePointing());
		fld.setNillable(resp.getNillable());
		fld.setPermissionable(resp.getPermissionable());
		fld.setPrecision(resp.getPrecision());
		fld.setReferenceTargetField(resp.getReferenceTargetField());
		fld.setRelationshipName(resp.getRelationshipName());
		fld.setRelationshipOrder(resp.getRelationshipOrder());
		fld.setRestrictedDelete(resp.getRestrictedDelete());
		fld.setRestrictedPicklist(resp.getRestrictedPicklist());
		fld.setScale(resp.getScale());
		fld.setSoapType(resp.getSoapType());
		fld.setSortable(resp.getSortable());
		fld.setType(resp.getType());
		fld.setUnique(resp.getUnique());
		fld.setUpdateable(resp.getUpdateable());
		fld.setWriteRequiresMasterRead(resp.getWriteRequiresMasterRead());
		
		// Picklist values and reference targets are nested arrays, and both helpers turn null into
		// an empty list.
		fld.setPicklistValues(createPicklistValues(resp.getPicklistValues()));
		fld.setReferenceTo(createReferenceTos(resp.getReferenceTo()));
		
		return fld;
	}

	/**
	 * A non-empty array is wrapped by Arrays.asList, which gives a fixed-size list backed by the
	 * array. The empty case returns a growable ArrayList, so callers must not assume the returned
	 * list can be resized.
	 */
	private List<String> createReferenceTos(String[] values) {
		if (values == null || values.length == 0)
			return new ArrayList<>();
		
		return Arrays.asList(values);
	}

	private List<PicklistValue> createPicklistValues(PicklistEntry[] values) {
		if (values == null || values.length == 0)
			return new ArrayList<>();
		
		// The counter gives each value its 1-based position, so entries A, B and C get orders 1, 2
		// and 3. This depends on the stream being sequential and in array order.
		AtomicInteger counter = new AtomicInteger();
		return Arrays.asList(values).stream().map(resp -> createPicklistValue(resp, counter.incrementAndGet())).collect(Collectors.toList());
		
	}

	/**
	 * The order comes from the caller's counter, not from the entry.
	 */
	private PicklistValue createPicklistValue(PicklistEntry resp, int order) {
		PicklistValue val = new PicklistValue();
		val.setActive(resp.getActive());
		val.setDefaultValue(resp.getDefaultValue());
		val.setLabel(resp.getLabel());
		// validFor is copied exactly as the describe returns it.
		val.setValidFor(resp.getValidFor());
		val.setValue(resp.getValue());
		
		val.setOrder(order);
		return val;
	}

	/**
	 * Null and empty arrays are handled the same way as in createFields, and relationships keep
	 * their array order.
	 */
	private List<ChildField> createChildFields(ChildRelationship[] fields) {
		if (fields == null || fields.length == 0)
			return new ArrayList<>();
		
		return Arrays.asList(fields).stream().map(this::createChildField).collect(Collectors.toList());
		
	}

	/**
	 * Only cascade delete, restricted delete, the deprecated flag, the child sobject, the field
	 * and the relationship name are carried over.
	 */
	private ChildField createChildField(ChildRelationship rel) {
		ChildField fld = new ChildField();
		fld.setCascadeDelete(rel.getCascadeDelete());
		fld.setChildSObject(rel.getChildSObject());
		fld.setDeprecatedAndHidden(rel.getDeprecatedAndHidden());
		fld.setField(rel.getField());
		fld.setRelationshipName(rel.getRelationshipName());
		fld.setRestrictedDelete(rel.getRestrictedDelete());
		
		return fld;
	}

}
