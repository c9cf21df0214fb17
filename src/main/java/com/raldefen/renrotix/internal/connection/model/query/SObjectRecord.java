/*
 * Pairs an sobject's details with one record; both setters return this so calls can be chained.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

/**
 * Details of sobject and Sfdc Records together
 *
 */
public class SObjectRecord {

	private SobjectDetails sobject;
	private SfdcRecord record;

	public SobjectDetails getSobject() {
		return sobject;
	}

	public SObjectRecord setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		return this;
	}

	public SfdcRecord getRecord() {
		return record;
	}

	public SObjectRecord setRecord(SfdcRecord record) {
		this.record = record;
		return this;
	}

}
