/*
 * Declares the Salesforce operations that the loader's readers and writers use: SOQL queries and
 * record counts, schema lookups of objects and fields, and access to the counted bulk connection.
 * It also declares insert, update, upsert, delete, purge and undelete over lists of records with
 * save options.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;
import com.raldefen.dataloader.executor.AttachmentsHandler;

import java.util.List;

public interface SfdcConnection {

	void setAttachmentsHandler(AttachmentsHandler attachmentsHandler);
	SfdcSession getSession();
	
	public int getSoqlRecordCount(final String soql, boolean include_deleted);
	public SfdcSoqlResult query(String soql);
	public SfdcSoqlResult queryFetchAll(String soql);
	public SfdcSoqlResult queryFetchAll(List<String> fieldNames, int contentIndex);
	public SfdcSoqlResult queryAll(String formattedSoql);
	SfdcSoqlResult queryMore(String queryLocator);

	public SfdcBulkConnection getBulkConnection();
	public Sobject getSobject(String sobjectName);
	/**
	 * SfdcBaseReader and SfdcBaseWriter use this to type fields, and the reader treats
	 * FieldNotFoundException as a cue to fall back to the string type.
	 */
	SobjectField getSobjectField(String sobject, String fieldName);

	/* 
	 * CRUD operations
	 */
	public List<Record> insert(String sobject, List<String> fieldNames, List<Record> records, SaveOptions options);
	public List<Record> update(String sobject, List<String> fieldNames, List<Record> records, SaveOptions options);
	/**
	 * Records are matched on external_id_field rather than on their ids.
	 */
	public List<Record> upsert(String sobject, List<String> fieldNames, String external_id_field, 
			List<Record> records, SaveOptions options);
	public List<Record> delete(String sobject, List<Record> records, boolean include_deleted_records, SaveOptions options);
	public List<Record> purge(String sobject, List<Record> records, SaveOptions options);
	public List<Record> undelete(String sobject, List<Record> records, SaveOptions options);

}
