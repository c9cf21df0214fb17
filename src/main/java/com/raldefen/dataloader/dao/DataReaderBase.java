package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.dao.model.Batch;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Base implementation of data reader. 
 * Currently dealing with copyResultFields() used by few data readers,
 * moving to common place.
 */
public abstract class DataReaderBase implements DataReader {
    
    /**
     * Copies the id and the renrotix result columns from a status record onto the matching input
     * record and returns it.
     */
    protected Record copyResultFields(Record statusRec, Record inputRec) {
        String status = statusRec.getString("renrotix_status");
        // copy result only if status is success or error. Don't copy if not_processed 
        if (RecordStatus.not_processed.name().equalsIgnoreCase(status)) {
            return inputRec;
        }
        
        // A blank id, or one containing a dash, leaves the input record's own id unchanged.
        String id = statusRec.getId();

        // if id is in uuid format then keep the id of the input record
        if (Dtils.isNotBlank(id) && id.contains("-")) {
            id = null;
        }

        if (Dtils.isNotBlank(id)) {
            inputRec.setId(id);
        }
        inputRec.set("renrotix_status", statusRec.get("renrotix_status"));
        inputRec.set("renrotix_processed_at", statusRec.get("renrotix_processed_at"));
        inputRec.set("renrotix_errors", statusRec.get("renrotix_errors"));
        
        return inputRec;
    }

    /**
     * Reads input and status in lockstep, 1000 records at a time, and pairs records by position.
     */
    protected void copyProcessingResult(DataReader statusReader, DataReader inputReader, DataWriter inputWriter) {
        while (true) {
            Batch inputBatch = inputReader.read(1000, null);
            Batch statusBatch = statusReader.read(1000, null);

            // Stops when the input yields no more records; input rows past the status rows are
            // written back unchanged.
            if (inputBatch == null || inputBatch.isEmpty()) {
                break;
            }

            if (statusBatch == null) {
                statusBatch = new Batch();
            }
            
            while (statusBatch.size() < inputBatch.size()) {
                Batch moreStatus = statusReader.read(inputBatch.size() - statusBatch.size(), null);
                if (moreStatus == null || moreStatus.isEmpty()) {
                    break;
                }
                for (int j=0; j< moreStatus.size(); j++) {
                    statusBatch.add(moreStatus.getRecord(j));
                }
            }

            Batch outputBatch = new Batch();
            for (int i=0; i< inputBatch.size(); i++) {
                if (i < statusBatch.size()) {
                    outputBatch.add(copyResultFields(statusBatch.getRecord(i), inputBatch.getRecord(i)));
                } else {
                    outputBatch.add(inputBatch.getRecord(i));
                }
            }
            inputWriter.write(outputBatch);
        }

        // must do flush to write last few records
        inputWriter.flush();
    }
    
    /**
     * Id and the renrotix result columns are dataload metadata fields.
     */
    private boolean isDataloadMetadataField(Field fld) {
        // Names are matched ignoring case, so "ID" or "RENROTIX_STATUS" also count.
        if (fld.getName().equalsIgnoreCase("Id")
                || fld.getName().equalsIgnoreCase("renrotix_errors")
                || fld.getName().equalsIgnoreCase("renrotix_processed_at")
                || fld.getName().equalsIgnoreCase("renrotix_status")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Drops any existing metadata columns, then puts them first. For example, [Name, id] becomes
     * [renrotix_status, renrotix_processed_at, renrotix_errors, Id, Name].
     */
    protected List<Field> addRenrotixResultFields(List<Field> fields) {
        List<Field> newFields = fields.stream()
                .filter(fld -> !isDataloadMetadataField(fld))
                .collect(Collectors.toList());;

        // first field onwards add renrotix dataload metadata fields to the fields
        newFields.add(0, new Field("Id"));
        // Each insert goes to index 0, so these lines run in reverse of the final column order.
        newFields.add(0, new Field("renrotix_errors"));
        newFields.add(0, new Field("renrotix_processed_at"));
        newFields.add(0, new Field("renrotix_status"));
        
        return newFields;
    }
}
