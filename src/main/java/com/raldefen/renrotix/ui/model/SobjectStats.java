/*
 * Holds ten integer counts that describe an object's fields, its parent and child relationships
 * (in total and split into standard and custom) and its record types. The class does no computing.
 * Whatever builds it fills in each value through the setters, and nothing here keeps a total equal
 * to the sum of its parts.
 */
package com.raldefen.renrotix.ui.model;

public class SobjectStats 
{
	/**
	 * Every count starts at zero, so a value that is never set reads as 0 rather than as missing.
	 */
	private int totalFields 		= 0;
	private int standardFields 		= 0;
	private int customFields 		= 0;
	private int parentRels 			= 0;
	private int childRels 			= 0;
	private int parentRelsStandard 	= 0;
	private int parentRelsCustom 	= 0;
	private int childRelsStandard 	= 0;
	private int childRelsCustom 	= 0;
	private int recordTypes 		= 0;

	public int getParentRelsStandard() {
		return parentRelsStandard;
	}
	/**
	 * The four standard/custom split setters return this so they can be chained, e.g.
	 * stats.setParentRelsStandard(3).setParentRelsCustom(2). The other setters return void and
	 * must be called as separate statements.
	 */
	public SobjectStats setParentRelsStandard(int parentRelsStandard) {
		this.parentRelsStandard = parentRelsStandard;
		return this;
	}
	public int getParentRelsCustom() {
		return parentRelsCustom;
	}
	public SobjectStats setParentRelsCustom(int parentRelsCustom) {
		this.parentRelsCustom = parentRelsCustom;
		return this;
	}
	public int getChildRelsStandard() {
		return childRelsStandard;
	}
	public SobjectStats setChildRelsStandard(int childRelsStandard) {
		this.childRelsStandard = childRelsStandard;
		return this;
	}
	public int getChildRelsCustom() {
		return childRelsCustom;
	}
	public SobjectStats setChildRelsCustom(int childRelsCustom) {
		this.childRelsCustom = childRelsCustom;
		return this;
	}
	public int getTotalFields() {
		return totalFields;
	}
	public void setTotalFields(int totalFields) {
		this.totalFields = totalFields;
	}
	public int getStandardFields() {
		return standardFields;
	}
	public void setStandardFields(int standardFields) {
		this.standardFields = standardFields;
	}
	public int getCustomFields() {
		return customFields;
	}
	public void setCustomFields(int customFields) {
		this.customFields = customFields;
	}
	public int getParentRels() {
		return parentRels;
	}
	public void setParentRels(int parentRels) {
		this.parentRels = parentRels;
	}
	public int getChildRels() {
		return childRels;
	}
	public void setChildRels(int childRels) {
		this.childRels = childRels;
	}
	public int getRecordTypes() {
		return recordTypes;
	}
	public void setRecordTypes(int recordTypes) {
		this.recordTypes = recordTypes;
	}

	@Override
	public String toString() 
	{
		// Lists every field as name=value pairs in a fixed order, e.g. "SobjectStats
		// [totalFields=12, standardFields=9, customFields=3, ...]".
		return new StringBuilder().append("SobjectStats [totalFields=")
				.append(totalFields).append(", standardFields=")
				.append(standardFields).append(", customFields=")
				.append(customFields).append(", parentRels=").append(parentRels)
				.append(", childRels=").append(childRels)
				.append(", parentRelsStandard=").append(parentRelsStandard)
				.append(", parentRelsCustom=").append(parentRelsCustom)
				.append(", childRelsStandard=").append(childRelsStandard)
				.append(", childRelsCustom=").append(childRelsCustom)
				.append(", recordTypes=").append(recordTypes).append("]")
				.toString();
	}
}
