/*
 * Copies the outcome of Salesforce partner and metadata API calls back onto the records that were
 * sent. Each overload of processSaveResult pairs the i-th result with the i-th record in the list,
 * so the result array must be in the same order as the list and no longer than it. A failed result
 * turns each server error into a record error and leaves an id on the record. A success either
 * takes the id the server returned or keeps the record's own id, depending on the result type.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.model.Record;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;

import java.util.List;

public class ResultHandler {

	/**
	 * A partner SaveResult carries the server id, so on success that id is written onto the
	 * record.
	 */
	public void processSaveResult(List<Record> recordsSentToServer,
			SaveResult[] saveResults) {
		// The loop is bounded by the result array, so records past its length are left untouched.
		// A list shorter than the array makes get(i) throw IndexOutOfBoundsException.
		for (int i = 0; i < saveResults.length; i++) {
			Record record = recordsSentToServer.get(i);
			SaveResult saveResult = saveResults[i];
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.partner.Error error : saveResult.getErrors()) {
					// Each error becomes one entry of the form "statusCode - message", and a
					// result with three errors adds three entries.
					record.addError(error.getStatusCode() + " - "
							+ error.getMessage());
				}
				// A failed record keeps its own id; when it has none, its internal id is stored as
				// the id instead.
				record.setId(record.getId() == null ? record.getInternalId() : record.getId());
			} else {
				record.setId(saveResult.getId());
			}
		}
	}
	
	public void processSaveResult(List<Record> recordsSentToServer,
			com.sforce.soap.metadata.SaveResult[] saveResults) {
		for (int i = 0; i < saveResults.length; i++) {
			Record record = recordsSentToServer.get(i);
			com.sforce.soap.metadata.SaveResult saveResult = saveResults[i];
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.metadata.Error error : saveResult.getErrors()) {
					record.addError(error.getStatusCode() + " - "
							+ error.getMessage());
				}
				record.setId(record.getId() == null ? record.getInternalId() : record.getId());
			} else {
				// Metadata save results are not read for an id: the record keeps the id it already
				// had.
				record.setId(record.getId());
			}
		}
	}
	
	public void processSaveResult(List<Record> recordsSentToServer,
			DeleteResult[] results) {
		for (int i = 0; i < results.length; i++) {
			Record record = recordsSentToServer.get(i);
			DeleteResult saveResult = results[i];
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.metadata.Error error : saveResult.getErrors()) {
					record.addError(error.getStatusCode() + " - "
							+ error.getMessage());
				}
				record.setId(record.getId() == null ? record.getInternalId() : record.getId());
			} else {
				record.setId(record.getId());
			}
		}
	}
	
	public void processSaveResult(List<Record> recordsSentToServer,
			com.sforce.soap.partner.DeleteResult[] results) {
		for (int i = 0; i < results.length; i++) {
			Record record = recordsSentToServer.get(i);
			com.sforce.soap.partner.DeleteResult saveResult = results[i];
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.partner.Error error : saveResult.getErrors()) {
					record.addError(error.getStatusCode() + " - "
							+ error.getMessage());
				}
				record.setId(record.getId() == null ? record.getInternalId() : record.getId());
			} else {
				record.setId(record.getId());
			}
		}
	}

	public void processSaveResult(List<Record> recordsSentToServer,
			UpsertResult[] results) {
		for (int i = 0; i < results.length; i++) {
			Record record = recordsSentToServer.get(i);
			UpsertResult saveResult = results[i];
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.partner.Error error : saveResult.getErrors()) {
					record.addError(error.getStatusCode() + " - "
							+ error.getMessage());
				}
				record.setId(record.getId() == null ? record.getInternalId() : record.getId());
			} else {
				// An upsert result carries the id of the created or matched record, and that id
				// replaces the record's id.
				record.setId(saveResult.getId());
			}
		}
		
	}
	
	public void processSaveResult(List<Record> recordsSentToServer,
			com.sforce.soap.metadata.UpsertResult[] results) {
		for (int i = 0; i < results.length; i++) {
			Record record = recordsSentToServer.get(i);
			com.sforce.soap.metadata.UpsertResult saveResult = results[i];
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.metadata.Error error : saveResult.getErrors()) {
					record.addError(error.getStatusCode() + " - "
							+ error.getMessage());
				}
				record.setId(record.getId() == null ? record.getInternalId() : record.getId());
			} else {
				record.setId(record.getId());
			}
		}
		
	}

}
