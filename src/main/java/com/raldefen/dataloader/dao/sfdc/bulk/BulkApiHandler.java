/*
 * Drives one Bulk API job: it maps the load type to a bulk operation, creates or loads the job,
 * submits CSV batches, polls until no batch is queued or in progress, and reads results. The first
 * constructor takes the object from the step, from the SOQL if the step has none, and from an
 * existing job when a job id is given. The job must be set, by createJob, loadJob or a job id at
 * construction, before createBatch, awaitJobCompletion, closeJob, getBatches, getBatchResults or
 * getResultIds. All of these read the job's id or content type. The second constructor sets only
 * the monitor, data source and connection.
 */
package com.raldefen.dataloader.dao.sfdc.bulk;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.BulkApiMode;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.sfdc.SfdcBulkConnection;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.CSVReader;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkApiHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(BulkApiHandler.class);

	private JobInfo job;
	/**
	 * Sent with each batch when the job's content type is ZIP_CSV.
	 */
	private final Map<String, InputStream> attachments = new HashMap<>();

	private RunMonitor monitor;
	private SfdcBulkConnection bulkConn;
	private String sobject;
	private String upsertField;
	private SfdcDataSource datasource;
	private SfdcStepSource stepSource;
	private OperationEnum bulkType;
	private DataloadType dataloadType;
	/**
	 * Counts polls across calls to awaitJobCompletion and sets the growing sleep time.
	 */
	private int bulkStatusCheckIteration;
	
	public BulkApiHandler(RunMonitor callback, SfdcStepSource stepSource,
			DataloadType dataloadType, String bulkJobId, String soql) {
		
		this.monitor = callback;
		this.stepSource = stepSource;
		// The cast requires the step's data source to be an SfdcDataSource, otherwise construction
		// fails with ClassCastException.
		this.datasource = (SfdcDataSource) stepSource.getDatasource();
		this.bulkConn = datasource.getConnection().getBulkConnection();
		this.dataloadType = dataloadType;
		// Mapped at construction, so an unsupported load type fails here with
		// UnsupportedOperationException.
		this.bulkType = getBulkOperation(dataloadType);

		this.upsertField = stepSource.getUpsert_field();
		this.sobject = stepSource.getSobject();
		
		// If sobject is not set then try getting sobject from soql
		if(StringUtils.isBlank(stepSource.getSobject()) && StringUtils.isNotBlank(soql)) {
			this.sobject = SfSqlUtils.parseSoql(soql).getSobject();
		}
		
		// A given job id takes precedence: the job is fetched and its object replaces the one from
		// the step or the SOQL.
		if(StringUtils.isNotBlank(bulkJobId)) {
			job = bulkConn.getJob(bulkJobId);
			sobject = job.getObject();
		}
	}

	public BulkApiHandler(RunMonitor monitor, SfdcDataSource datasource, String jobId) {
		this.monitor = monitor;
		this.datasource = datasource;
		this.bulkConn = datasource.getConnection().getBulkConnection();
	}

	public void createJob() {
		job = new JobInfo();
		job.setOperation(bulkType);
		job.setObject(sobject);
		job.setContentType(ContentType.CSV);
		// Parallel only when the processing mode is parallel; any other value gives Serial.
		job.setConcurrencyMode(stepSource.getBulk_api_processing_mode() == BulkApiMode.parallel
				? ConcurrencyMode.Parallel : ConcurrencyMode.Serial);

		if(dataloadType.isUpsert()) {
			job.setExternalIdFieldName(upsertField);
		}
		
		// The header is added to the bulk connection before createJob so that the job request
		// carries it.
		if(dataloadType.isExportSoql() && stepSource.isBulk_api_pk_chunking_enabled()) {
			bulkConn.addHeader("Sforce-Enable-PKChunking", "TRUE");
		}
		// Replaced by the job the server returns, which carries the id used by every later call.
		job = bulkConn.createJob(job);
	}

	public void loadJob(String jobId) {		
		job = bulkConn.getJob(jobId);
	}

	private OperationEnum getBulkOperation(DataloadType type) {
		switch (type) {
		case insert:
			return OperationEnum.insert;
		case upsert:
			return OperationEnum.upsert;
		case update:
			return OperationEnum.update;
		case delete:
			return OperationEnum.delete;
		case delete_hard:
			return OperationEnum.hardDelete;
		case export:
			// Export becomes queryAll when deleted records are included and query otherwise.
			return stepSource.isInclude_deleted_records() ? OperationEnum.queryAll : OperationEnum.query;
		case sql_update:
			return OperationEnum.update;
		case sql_delete:
			return OperationEnum.delete;
		case sql_delete_hard:
			return OperationEnum.hardDelete;
		default:
			throw new UnsupportedOperationException(
					"Bulk Api type is not supported for dataload type ["
							+ type.getUILabel() + "]");
		}
	}

	/**
	 * A dry run of an import type returns an empty BatchInfo without sending anything, while
	 * exports still create batches in dry run.
	 */
	public BatchInfo createBatch(boolean dryRun, InputStream batchContent) {
		BatchInfo batch = null;
		
		// If in dry run mode and data load type is an import type - do not create batch
		if (dryRun && dataloadType.isImportType()) {
			return new BatchInfo();
		}

		if (isZipCsv()) {
			batch = bulkConn.createBatchWithInputStreamAttachments(job,
					batchContent, attachments);
		} else {
			batch = bulkConn.createBatchFromStream(job,
					batchContent);
		}
		
		return batch;
	}

	private boolean isZipCsv() {
		// createJob always sets CSV, so only a job loaded by id can take the attachment path.
		if (job.getContentType() == ContentType.ZIP_CSV) {
			return true;
		}
		return false;
	}

	public void awaitJobCompletion() {
		updateJobStatus();
		try {
			// The condition reads the last fetched job snapshot, which each pass refreshes with
			// getJob.
			while (job.getNumberBatchesQueued() > 0
					|| job.getNumberBatchesInProgress() > 0) {

				// Cancel aborts the job on the server and returns without waiting for batches to
				// finish.
				if (monitor.isCanceled()) {
					bulkConn.abortJob(job.getId());
					return;
				}

				logger.debug("Bulk job in progress. Batch Status [Total: "
						+ job.getNumberBatchesTotal()
						+ ", Queued: "
						+ job.getNumberBatchesQueued()
						+ ", In Progress: "
						+ job.getNumberBatchesInProgress()
						+ ", Completed: "
						+ job.getNumberBatchesCompleted()
						+ ", Failed: "
						+ job.getNumberBatchesFailed()
						+ "]");

				bulkStatusCheckIteration++;
				// Sleep grows by 2 seconds per poll up to the interval: with an interval of 10 it
				// runs 2, 4, 6, 8, 10, 10 seconds, and because the counter is never reset, a
				// second call resumes from there.
				int sleepTimeSecs = Math.min(bulkStatusCheckIteration * 2, stepSource.getBulk_api_status_check_interval_secs());
				
				Dtils.sleepMs(sleepTimeSecs * 1000);

				job = bulkConn.getJob(job.getId());

				// An aborted or failed job ends the wait even if batches are still counted as
				// queued.
				if (job.getState() == JobStateEnum.Aborted
						|| job.getState() == JobStateEnum.Failed) {
					return;
				}
				updateJobStatus();
			}
		} catch (Exception e) {
			// Errors from polling, sleeping or aborting go through SysEx.handle, and its result is
			// thrown.
			throw SysEx.handle(e);
		}
	}

	boolean hasJob() {
		if(job != null) {
			return true;
		}
		return false;
	}
	
	public void closeJob() {
		// The job returned by the close request replaces the stored snapshot.
		job = bulkConn.closeJob(job.getId());
		updateJobStatus();
	}

	private void updateJobStatus() {
	}

	public CSVReader getBatchResults(String batchId) throws AsyncApiException {
		return new CSVReader(bulkConn.getBatchResultStream(job.getId(), batchId));
	}

	public BatchInfoList getBatches() {
		return bulkConn.getBatchInfoList(job.getId());
	}

	public JobInfo getJob() {
		return job;
	}

	public SfdcBulkConnection getBulkConn() {
		return bulkConn;
	}

	public List<String> getResultIds(String batchId){
		// Wraps the array of result ids for a query batch in a fixed-size list backed by it.
		return Arrays.asList(getBulkConn().getQueryResultList(job.getId(), batchId).getResult());
	}
}
