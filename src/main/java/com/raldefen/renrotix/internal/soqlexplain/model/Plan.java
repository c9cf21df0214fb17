/*
 * Holds one explain plan row: its number, cardinality figures, relative cost, object type, fields
 * and the notes attached to it. Plan is the non-note kind of SoqlExplainPlanEntry, and it hands
 * its notes back as child entries through ChildrenProvider.
 */
package com.raldefen.renrotix.internal.soqlexplain.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.List;
import java.util.stream.Collectors;

public class Plan extends SoqlExplainPlanEntry implements ChildrenProvider<SoqlExplainPlanEntry> {
	
	public Integer getCardinality() {
		return cardinality;
	}
	public void setCardinality(Integer cardinality) {
		this.cardinality = cardinality;
	}
	public List<String> getFields() {
		return fields;
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	public String getLeadingOperationType() {
		return leadingOperationType;
	}
	public void setLeadingOperationType(String leadingOperationType) {
		this.leadingOperationType = leadingOperationType;
	}
	public List<Note> getNotes() {
		return notes;
	}
	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}
	public Double getRelativeCost() {
		return relativeCost;
	}
	public void setRelativeCost(Double relativeCost) {
		this.relativeCost = relativeCost;
	}
	public Integer getSobjectCardinality() {
		return sobjectCardinality;
	}
	public void setSobjectCardinality(Integer sobjectCardinality) {
		this.sobjectCardinality = sobjectCardinality;
	}
	public String getSobjectType() {
		return sobjectType;
	}
	public void setSobjectType(String sobjectType) {
		this.sobjectType = sobjectType;
	}
	
	/**
	 * Only planNumber is a primitive, so it reads as 0 until it is set; the wrapper fields and
	 * both lists read as null when unset.
	 */
	private int planNumber;
	private Integer cardinality;
	private List<String> fields = null;
	private String leadingOperationType;
	private List<Note> notes = null;
	private Double relativeCost;
	private Integer sobjectCardinality;
	private String sobjectType;
	
	public int getPlanNumber() {
		return planNumber;
	}
	public void setPlanNumber(int planNumber) {
		this.planNumber = planNumber;
	}
	/**
	 * Always false, which makes the explain widget cast this entry to Plan and fill in the plan
	 * columns.
	 */
	@Override
	public boolean isNote() {
		return false;
	}
	/**
	 * Builds a new list on each call by casting every Note up to the base entry type, so the notes
	 * can be returned as children of the same type as their parent.
	 */
	@Override
	public List<SoqlExplainPlanEntry> getChildren() {
		return notes.stream().map(x -> (SoqlExplainPlanEntry) x).collect(Collectors.toList());
	}

}
