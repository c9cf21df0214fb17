/*
 * Carries what is known about one field of one sobject: the field's identity and audit details,
 * counters, length and numeric ranges, date ranges, and a tally of values per record type.
 * FdaResult.getStats creates each instance and fills the identity and audit part; the statistics
 * are set afterwards through the setters. Most setters return this so they can be chained. The
 * values map is keyed first by record type, where ALL_RECORDTYPE may appear as one key, and then
 * by a value key that leads to an FdaValue. getValuesList, getRecordTypeNames and getValueCount
 * all read that map, and clearCache resets the two transient helper maps.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FdaField {
	/**
	 * Reserved record-type key inside values; getRecordTypeNames leaves it out so only real record
	 * types are listed.
	 */
	public static final String ALL_RECORDTYPE = "__all__";
	
	public static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.fielddataanalysis.model.FieldDataAnalysisField");

	public String sobjectName;
	public String sobjectLabel;
	public String fieldName;
	public String fieldLabel;
	public String fieldType;
	/**
	 * fieldCreatedBy, fieldCreatedDate, fieldModifiedBy and fieldModifiedDate are copied from the
	 * SobjectField in FdaResult.getStats, separately from the createdBy, createdById and
	 * createdDate fields below.
	 */
	public String fieldCreatedBy;
	public ZonedDateTime fieldCreatedDate;
	public String fieldModifiedBy;

	public ZonedDateTime fieldModifiedDate;

	/**
	 * The int counters start at 0, while the boxed length and value bounds below stay null until a
	 * setter is called.
	 */
	public int analyzedCount;
	public int populatedCount;
	public int blankCount;
	public int defaultCount;
	public int distinctCount;
	public Integer maxLength;
	public Integer minLength;
	public Double maxValue;
	public Double minValue;
	public int analysisErrors;
	public ZonedDateTime earliestValue;
	public ZonedDateTime latestValue;
	public ZonedDateTime firstCreated;
	public ZonedDateTime lastCreated;
	public ZonedDateTime firstModified;
	public ZonedDateTime lastModified;

	public ZonedDateTime createdDate;

	public String createdBy;
	public String createdById;
	

	/**
	 * Outer key is a record type name or ALL_RECORDTYPE; the inner map goes from a value key to
	 * the FdaValue holding that value's text and count.
	 */
	public Map<String, Map<String, FdaValue>> values = new HashMap<String, Map<String,FdaValue>>();
	/**
	 * Marked transient, so it is excluded from serialized state; clearCache sets it back to null.
	 */
	public transient Map<String, String> recordTypeValues;
	/**
	 * Initialised here because clearCache calls clear on it, which would throw on a null map.
	 */
	public transient Map<Object, Boolean> distinctValuesMap = new HashMap<>();
	public boolean deepAnalyzed;
	

	public String getFieldCreatedBy() {
		return fieldCreatedBy;
	}

	public FdaField setFieldCreatedBy(String createdBy) {
		this.fieldCreatedBy = createdBy;
		return this;
	}

	public ZonedDateTime getFieldCreatedDate() {
		return fieldCreatedDate;
	}

	public FdaField setFieldCreatedDate(ZonedDateTime createdDate) {
		this.fieldCreatedDate = createdDate;
		return this;
	}

	public String getFieldModifiedBy() {
		return fieldModifiedBy;
	}

	public FdaField setFieldModifiedBy(String lastModifiedByName) {
		this.fieldModifiedBy = lastModifiedByName;
		return this;
	}

	public ZonedDateTime getFieldModifiedDate() {
		return fieldModifiedDate;
	}

	public FdaField setFieldModifiedDate(ZonedDateTime lastModifiedDate) {
		this.fieldModifiedDate = lastModifiedDate;
		return this;
	}

	public String getFieldName() {
		return fieldName;
	}

	public FdaField setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public int getBlankCount() {
		return blankCount;
	}

	public FdaField setBlankCount(int blankValues) {
		this.blankCount = blankValues;
		return this;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public FdaField setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public FdaField setMinLength(Integer minLength) {
		this.minLength = minLength;
		return this;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public FdaField setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	public Double getMinValue() {
		return minValue;
	}

	public FdaField setMinValue(Double minValue) {
		this.minValue = minValue;
		return this;
	}

	public ZonedDateTime getEarliestValue() {
		return earliestValue;
	}

	public FdaField setEarliestValue(ZonedDateTime firstValue) {
		this.earliestValue = firstValue;
		return this;
	}

	public ZonedDateTime getLatestValue() {
		return latestValue;
	}

	public FdaField setLatestValue(ZonedDateTime lastValue) {
		this.latestValue = lastValue;
		return this;
	}

	public ZonedDateTime getFirstCreated() {
		return firstCreated;
	}

	public FdaField setFirstCreated(ZonedDateTime firstCreatedAt) {
		this.firstCreated = firstCreatedAt;
		return this;
	}

	public ZonedDateTime getLastModified() {
		return lastModified;
	}

	public FdaField setLastModified(ZonedDateTime lastCreatedAt) {
		this.lastModified = lastCreatedAt;
		return this;
	}
	
	/**
	 * Unlike the other setters this returns void, so it cannot be used in a call chain.
	 */
	public void setFirstModified(ZonedDateTime firstModified) {
		this.firstModified = firstModified;
	}

	public ZonedDateTime getFirstModified() {
		return firstModified;
	}

	/**
	 * Returns the primitive field boxed; setAnalysisErrors unboxes its argument, so passing null
	 * throws NullPointerException.
	 */
	public Integer getAnalysisErrors() {
		return analysisErrors;
	}

	public FdaField setAnalysisErrors(Integer analysisErrors) {
		this.analysisErrors = analysisErrors;
		return this;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public FdaField setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
		return this;
	}

	public String getFieldType() {
		return fieldType;
	}

	public FdaField setFieldType(String fieldType) {
		this.fieldType = fieldType;
		return this;
	}

	/**
	 * Joins label and API name, e.g. label Amount and name Amount__c give "Amount (Amount__c)"; a
	 * null label shows as "null".
	 */
	public String getFieldDisplayLabel() {
		return getFieldLabel() + " (" + getFieldName() + ")";
	}

	public ZonedDateTime getLastCreated() {
		return lastCreated;
	}

	public FdaField setLastCreated(ZonedDateTime lastCreated) {
		this.lastCreated = lastCreated;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public FdaField setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public String getCreatedById() {
		return createdById;
	}

	public FdaField setCreatedById(String createdById) {
		this.createdById = createdById;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public FdaField setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getSobjectName() {
		return sobjectName;
	}

	public FdaField setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public FdaField setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	public int getDefaultCount() {
		return defaultCount;
	}

	public FdaField setDefaultCount(int defaultValues) {
		this.defaultCount = defaultValues;
		return this;
	}

	public int getDistinctCount() {
		return distinctCount;
	}

	/**
	 * Despite its name, this sets distinctCount, the value that getDistinctCount returns.
	 */
	public FdaField setDistinctValues(int distinctValues) {
		this.distinctCount = distinctValues;
		return this;
	}

	public int getPopulatedCount() {
		return populatedCount;
	}

	public int getAnalyzedCount() {
		return analyzedCount;
	}

	public FdaField setAnalyzedCount(int analyzedValues) {
		this.analyzedCount = analyzedValues;
		return this;
	}

	public Map<String, Map<String, FdaValue>> getValues() {
		return values;
	}
	
	public FdaField setValues(Map<String, Map<String, FdaValue>> values) {
		this.values = values;
		return this;
	}
	
	/**
	 * Uses map keys to drop duplicate texts across all record types, then sorts them in natural
	 * order. For example {A: {x -> Red}, __all__: {x -> Red, y -> Blue}} gives [Blue, Red].
	 */
	public List<String> getValuesList() {
		Map<String, Boolean> valuesMap = new HashMap<String, Boolean>();
		for (String recordType : values.keySet()) {
			for (String value : values.get(recordType).keySet()) {
				// The text is taken from the stored FdaValue, not from the inner map key.
				valuesMap.put(values.get(recordType).get(value).getValue(), true);
			}
		}
		
		List<String> valuesList =Dtils.listOf (valuesMap.keySet());
		Collections.sort(valuesList);
		return valuesList;
		
	}
	/**
	 * Gathers every record type key except ALL_RECORDTYPE into a set and returns them sorted.
	 */
	public List<String> getRecordTypeNames() {
		Set<String> recordTypes = new HashSet<>();
		for (String recordType : values.keySet()) {
			if (recordType.equals(FdaField.ALL_RECORDTYPE)) continue;
			recordTypes.add(recordType);
		}
		List<String> rtList = Dtils.listOf(recordTypes);
		Collections.sort(rtList);
		return rtList;
	}
	
	/**
	 * Returns null rather than 0 when the record type or the value key has no entry, so an absent
	 * entry is distinguishable from a stored count of zero.
	 */
	public Integer getValueCount(String recordType, String value) {
		Map<String, FdaValue> map = values.get(recordType);
		if (map != null) {
			FdaValue stat = map.get(value);
			if (stat != null) return stat.getCount();
		}
		
		return null;
	}

	/**
	 * Empties distinctValuesMap in place and leaves recordTypeValues null; the persisted values
	 * map is not touched.
	 */
	public void clearCache() {
		this.recordTypeValues = null;
		this.distinctValuesMap.clear();
	}

	public boolean isDeepAnalyzed() {
		return deepAnalyzed;
	}

	public FdaField setDeepAnalyzed(boolean deepAnalyzed) {
		this.deepAnalyzed = deepAnalyzed;
		return this;
	}
}
