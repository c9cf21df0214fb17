/*
 * Describes one record type on top of Component's id, name and audit data: availability, default
 * and master flags, its id and urls, label, description, business process, compact layout and
 * per-picklist allowed values. The boolean setters, setRecordTypeId and setUrls return void, while
 * the other setters return this, so only those others can be chained.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;

public class RecordTypeInfo extends Component{

	private boolean available;
	private boolean defaultRecordTypeMapping;
	private boolean master;
	private String recordTypeId;
	private RecordTypeUrls urls;
	private String label;
	private String description;
	private String businessProcess;
	private String compactLayoutAssignment;

	/**
	 * Starts empty; setPicklists swaps in the caller's list, so later edits to that list show up
	 * here.
	 */
	private List<RecordTypePicklist> picklists=new ArrayList<RecordTypePicklist>();

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isDefaultRecordTypeMapping() {
		return defaultRecordTypeMapping;
	}

	public void setDefaultRecordTypeMapping(boolean defaultRecordTypeMapping) {
		this.defaultRecordTypeMapping = defaultRecordTypeMapping;
	}
	
	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public String getRecordTypeId() {
		return recordTypeId;
	}

	public void setRecordTypeId(String recordTypeId) {
		this.recordTypeId = recordTypeId;
	}

	public RecordTypeUrls getUrls() {
		return urls;
	}

	public void setUrls(RecordTypeUrls urls) {
		this.urls = urls;
	}
	
	public String getDescription() {
		return description;
	}

	public RecordTypeInfo setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getLabel() {
		// Passes its own label first and Component's getName() second, so a blank label shows the
		// name instead.
		return Dtils.firstNotBlank(this.label, getName());
	}

	public RecordTypeInfo setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getBusinessProcess() {
		return businessProcess;
	}

	public RecordTypeInfo setBusinessProcess(String businessProcess) {
		this.businessProcess = businessProcess;
		return this;
	}

	public String getCompactLayoutAssignment() {
		return compactLayoutAssignment;
	}

	public RecordTypeInfo setCompactLayoutAssignment(String compactLayoutAssignment) {
		this.compactLayoutAssignment = compactLayoutAssignment;
		return this;
	}

	public List<RecordTypePicklist> getPicklists() {
		return picklists;
	}

	public RecordTypeInfo setPicklists(List<RecordTypePicklist> picklists) {
		this.picklists = picklists;
		return this;
	}
	
	
}
