/*
 * Maps the per-record results of Salesforce partner, tooling and metadata save and delete calls
 * back onto the SfdcRecord list that was sent, matching by position. Each process method walks the
 * results by index and appends one "statusCode - message" string to the record at the same index
 * for every API error. On a successful partner or tooling save it also copies a non-blank returned
 * id onto the record. getErrorMessage builds the same strings for a single metadata save result
 * and joins them into one message.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.partner.SaveResult;

import java.util.ArrayList;
import java.util.List;

public class ResultHandler {

	/**
	 * Results are matched to records by index, so recordsSentToServer must hold the records in the
	 * order they were sent and be at least as long as saveResults. Records beyond the last result
	 * are left untouched.
	 */
	public void processSaveResult(List<SfdcRecord> recordsSentToServer, List<SaveResult> saveResults) {
		for (int i=0; i<saveResults.size(); i++) {
			
			SfdcRecord sfdcRecord = recordsSentToServer.get(i);
			SaveResult saveResult = saveResults.get(i);

			// A failed result can carry several errors, and each becomes its own entry on the
			// record: status code REQUIRED_FIELD_MISSING with message "Name missing" is added as
			// "REQUIRED_FIELD_MISSING - Name missing".
			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.partner.Error error : saveResult.getErrors()) {
					sfdcRecord.addError(error.getStatusCode() + " - " + error.getMessage());
				}
	
			} else {
				// The id is copied only when the server returns a non-blank one, so a record that
				// already has an id keeps it otherwise.
				if (Dtils.isNotBlank(saveResult.getId())) {
					sfdcRecord.setId(saveResult.getId());
				}
			}
		}
	}

	/**
	 * Uses the same positional matching and error format as the partner variant, applied to
	 * tooling API save results.
	 */
	public void processToolingSaveResult(List<SfdcRecord> recordsSentToServer,
			List<com.sforce.soap.tooling.SaveResult> saveResults) {
		for (int i=0; i<saveResults.size(); i++) {
			
			SfdcRecord sfdcRecord = recordsSentToServer.get(i);
			com.sforce.soap.tooling.SaveResult saveResult = saveResults.get(i);

			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.tooling.Error error : saveResult.getErrors()) {
					sfdcRecord.addError(error.getStatusCode() + " - " + error.getMessage());
				}
	
			} else {
				if (Dtils.isNotBlank(saveResult.getId())) {
					sfdcRecord.setId(saveResult.getId());
				}
			}
		}
	}

	/**
	 * Metadata save results arrive as an array rather than a list. On success the record keeps its
	 * own id, since nothing is taken from the result.
	 */
	public void processSaveResult(List<SfdcRecord> recordsSentToServer, com.sforce.soap.metadata.SaveResult[] saveResults) {
		for (int i=0; i<saveResults.length; i++) {
			
			SfdcRecord sfdcRecord = recordsSentToServer.get(i);
			com.sforce.soap.metadata.SaveResult saveResult = saveResults[i];

			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.metadata.Error error : saveResult.getErrors()) {
					sfdcRecord.addError(error.getStatusCode() + " - " + error.getMessage());
				}
	
			} else {
				sfdcRecord.setId(sfdcRecord.getId());
			}
		}
	}

	/**
	 * The loop length follows results, and records are read by the same index. A delete records
	 * only errors, and a successful record keeps the id it already had.
	 */
	public void processMetadataDeleteResult(List<SfdcRecord> recordsSentToServer, List<DeleteResult> results) {
		for (int i=0; i<results.size(); i++) {
			
			SfdcRecord sfdcRecord = recordsSentToServer.get(i);
			DeleteResult saveResult = results.get(i);

			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.metadata.Error error : saveResult.getErrors()) {
					sfdcRecord.addError(error.getStatusCode() + " - " + error.getMessage());
				}
	
			} else {
				sfdcRecord.setId(sfdcRecord.getId());
			}
		}
	}

	/**
	 * Uses the same index matching and error format as the other delete variants, for partner API
	 * delete results.
	 */
	public void processPartnerDeleteResult(List<SfdcRecord> recordsSentToServer,
			List<com.sforce.soap.partner.DeleteResult> results) {
		for (int i=0; i<results.size(); i++) {
			
			SfdcRecord sfdcRecord = recordsSentToServer.get(i);
			com.sforce.soap.partner.DeleteResult saveResult = results.get(i);

			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.partner.Error error : saveResult.getErrors()) {
					sfdcRecord.addError(error.getStatusCode() + " - " + error.getMessage());
				}
	
			} else {
				sfdcRecord.setId(sfdcRecord.getId());
			}
		}
		
	}

	/**
	 * Formats every error of one metadata save result as "statusCode - message" and joins them
	 * with Dtils.toSpacedCsv.
	 */
	public String getErrorMessage(com.sforce.soap.metadata.SaveResult saveResult) {
		List<String> messages = new ArrayList<>();
		for (com.sforce.soap.metadata.Error error : saveResult.getErrors()) {
			messages.add(error.getStatusCode() + " - " + error.getMessage());
		}
		return Dtils.toSpacedCsv(messages);
	}

	/**
	 * Tooling delete results are handled exactly like the partner and metadata delete results:
	 * only errors are written to the matching record.
	 */
	public void processToolingDeleteResult(List<SfdcRecord> recordsSentToServer,
			List<com.sforce.soap.tooling.DeleteResult> results) {
		for (int i=0; i<results.size(); i++) {
			
			SfdcRecord sfdcRecord = recordsSentToServer.get(i);
			com.sforce.soap.tooling.DeleteResult saveResult = results.get(i);

			if (!saveResult.isSuccess()) {
				for (com.sforce.soap.tooling.Error error : saveResult.getErrors()) {
					sfdcRecord.addError(error.getStatusCode() + " - " + error.getMessage());
				}
	
			} else {
				sfdcRecord.setId(sfdcRecord.getId());
			}
		}
	}
}
