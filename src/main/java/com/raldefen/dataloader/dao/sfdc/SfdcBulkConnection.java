/*
 * Wraps a Salesforce Bulk API connection, built from the session and network settings, so that
 * remote calls are counted. Each delegating method first increments the run monitor's API count
 * for this data source under a label. It then calls the bulk connection and converts
 * AsyncApiException through SysEx.handle, so a call is counted even when it fails. Three
 * result-fetching methods share the label "Bulk Get Batch Result", so their counts merge.
 * addHeader and the request read inside getBulkJobSoqlQuery go straight to the bulk connection and
 * are not counted.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.sfdc.internal.ConnectorUtils;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.dataloader.executor.RunMonitor;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchResult;
import com.sforce.async.BulkConnection;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.async.QueryResultList;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Bulk connection to allow capturing connection metrics
 */
public class SfdcBulkConnection {
	
	private BulkConnection bulkConn;
	private RunMonitor monitor;
	/**
	 * Data source name under which all API counts for this connection are recorded.
	 */
	private String dsName;

	public SfdcBulkConnection(String dsName, RunMonitor monitor, NetworkConfig networkConfig, SfdcSession session) {
		this.dsName = dsName;
		this.monitor = monitor;
		this.bulkConn = ConnectorUtils.newBulkConnection(new SfdcApiOptions()
				.setNetworkConfig(networkConfig)
				, session);
	}
	
	private void incApi(String type) {
		monitor.incrementApi(this.dsName, type);
	}
	
	public JobInfo createJob(JobInfo job) {
		try {
			incApi("Bulk Create Job");
			return bulkConn.createJob(job);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}
	
	public BatchInfo createBatchWithInputStreamAttachments(JobInfo jobInfo, InputStream batchContent,
			Map<String, InputStream> attachments) {
		try {
			incApi("Bulk Create Batch");
			return bulkConn.createBatchWithInputStreamAttachments(jobInfo, batchContent, attachments);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}
	
	public BatchInfo createBatchFromStream(JobInfo jobInfo, InputStream batchContent) {
		try {
			incApi("Bulk Create Batch");
			return bulkConn.createBatchFromStream(jobInfo, batchContent);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}
	
	public JobInfo getJob(String jobId) {
		try {
			incApi("Bulk Get Job Status");
			return bulkConn.getJobStatus(jobId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public JobInfo closeJob(String jobId) {
		try {
			incApi("Bulk Close Job");
			return bulkConn.closeJob(jobId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}
	
	public BatchInfoList getBatchInfoList(String jobId) {
		try {
			incApi("Bulk List Batches");
			return bulkConn.getBatchInfoList(jobId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public BatchInfo getBatchInfo(String jobId, String batchId) {
		try {
			incApi("Bulk Get Batch");
			return bulkConn.getBatchInfo(jobId, batchId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}
	
	public InputStream getBatchResultStream(String jobId, String batchId) {
		try {
			incApi("Bulk Get Batch Result");
			return bulkConn.getBatchResultStream(jobId, batchId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public QueryResultList getQueryResultList(String jobId, String batchId) {
		try {
			incApi("Bulk List Results");
			return bulkConn.getQueryResultList(jobId, batchId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public BatchResult getBatchResult(String jobId, String batchId) {
		try {
			incApi("Bulk Get Batch Result");
			// Batch results are requested as CSV content.
			return bulkConn.getBatchResult(jobId, batchId, ContentType.CSV);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public InputStream getQueryResultStream(String jobId, String batchId, String resultId) {
		try {
			incApi("Bulk Get Batch Result");
			return bulkConn.getQueryResultStream(jobId, batchId, resultId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public JobInfo abortJob(String jobId) {
		try {
			incApi("Bulk Abort Job");
			return bulkConn.abortJob(jobId);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	public void addHeader(String name, String value) {
		bulkConn.addHeader(name, value);
	}

	/**
	 * Reads the SOQL of a bulk query job back from the body of its first batch. This costs two
	 * counted calls, one for the job and one for the batch list.
	 */
	public String getBulkJobSoqlQuery(String jobId) {
		JobInfo job = getJob(jobId);
		// Only query and queryAll jobs carry a query; any other operation raises a
		// BusinessException.
		if (job.getOperation() != OperationEnum.query 
				&& job.getOperation() != OperationEnum.queryAll)
			throw new BusinessException("Invalid Bulk Job type [ " + job.getOperation() + " ] to get the query");

		BatchInfo[] batchInfo = getBatchInfoList(jobId).getBatchInfo();
		// A job with no batches returns null rather than failing.
		if (batchInfo == null || batchInfo.length == 0)
			return null;

		// Try-with-resources closes the request stream. Any failure while fetching or reading it
		// is wrapped in a SystemException that names the job.
		try (InputStream in = bulkConn.getBatchRequestInputStream(jobId, batchInfo[0].getId())) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SystemException("Exception while reading the query from Bulk Job " + jobId, e);
		}
	}
	

}
