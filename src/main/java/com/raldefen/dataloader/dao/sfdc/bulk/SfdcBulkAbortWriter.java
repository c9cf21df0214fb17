/*
 * Treats each record's id as a bulk job id, aborts that job through the data source's bulk
 * connection and records the outcome on the record instead of throwing. In dry run no request is
 * sent and valid records are marked aborted. initWriter must run before write, because the dry run
 * flag is read from the stored config. The preferred batch size is 1, and flush and close do
 * nothing.
 */
package com.raldefen.dataloader.dao.sfdc.bulk;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcBulkConnection;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;

/**
 * Aborts the bulk jobs whose ids are given in the records and
 * marks each record as aborted or error.
 */
public class SfdcBulkAbortWriter implements DataWriter {
	
	private SfdcDataSource datasource; 
	private SfdcBulkConnection bulkConn;
	
	/**
	 * Set by initWriter; write reads the dry run flag from it, so write before initWriter fails.
	 */
	private WriterConfig config;
	
	public SfdcBulkAbortWriter(RunMonitor monitor, SfdcStepSource stepSource, DataloadType dataloadType) {
				
		this.datasource = (SfdcDataSource) stepSource.getDatasource();
		this.bulkConn = datasource.getConnection().getBulkConnection();
	}
	
	public int getPreferredBatchSize() {
		return 1;
	}

	public void close() throws Exception {
		
		
	}

	@Override
	public void initWriter(WriterConfig config) {
		this.config = config;
	}

	@Override
	public void write(Batch batch) {
		
		for(Record rec: batch.getRecords()) {
			
			try {
				String id = rec.getId();
				if(Dtils.isBlank(id)) {
					// Thrown into the catch below, so the record gets error status with this
					// message and the loop goes on.
					throw new BusinessException("Id cannot be blank to abort a bulk job");
				}
				
				if(!Dtils.isTrue(config.getDryRun())) {
					JobInfo info = bulkConn.abortJob(id);
					// Any returned state other than Aborted is recorded as an error naming that
					// state, and continue skips the aborted marking.
					if(info.getState() != JobStateEnum.Aborted) {
						rec.setStatus(RecordStatus.error);
						rec.setErrors(Dtils.listOf("Abort job returned non-aborted status: " + info.getState().name()));
						continue;
					}
				}
				
				rec.setStatus(RecordStatus.aborted);
			} catch(Exception e) {
				
				// If the bulk job is already aborted then mark the record as aborted
				if(e.getMessage() != null && e.getMessage().contains("already aborted")) {
					rec.setStatus(RecordStatus.aborted);
					continue;
				}
				
				// Any other failure marks only this record; the remaining records are still
				// processed.
				rec.setStatus(RecordStatus.error);
				rec.setErrors(Dtils.listOf(e.getMessage()));
			}
		}
	}

	@Override
	public void flush() {
		
		
	}

}
