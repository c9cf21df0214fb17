/*
 * Sends one SOAP query, queryAll or queryMore request over HTTP POST and feeds the streamed reply
 * to QueryResponseParser, which produces a RecordGroup. The job runs through
 * run(IProgressMonitor), or through run() with the stored monitor. Either way it calls
 * executeQuery, then reports the elapsed time to the callback through Utils.syncExec. executeQuery
 * fills a request template and posts it. It then either stores the parsed result in
 * queryExecutorResponse or records a failure there and through the callback. When
 * retrieveAllRecords is set it recurses with each returned query locator, and an
 * InvalidSessionException triggers one relogin and retry through the Connection; fields such as
 * query, queryMore, sessionId and recordGroup change across these recursive calls.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.InvalidSessionException;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class QueryExecutor extends Job  implements Runnable {

	/**
	 * When true, executeQuery copies the raw response body to System.out as it is read, through a
	 * TeeInputStream.
	 */
	private boolean debugQueryResponse = false;

	/**
	 * Envelope for a first query; executeQuery fills ${SessionId}, ${BatchSize} and the
	 * XML-escaped ${Query} by plain string substitution.
	 */
	private final static String QUERY_REQUEST_TEMPLATE = ""
			+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ ""
			+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> "
			+ "  <env:Header> "
			+ "      <SessionHeader xmlns=\"urn:partner.soap.sforce.com\"> "
			+ "          <sessionId>${SessionId}</sessionId> "
			+ "      </SessionHeader> "
			+ "      <QueryOptions xmlns=\"urn:partner.soap.sforce.com\"> "
			+ "          <batchSize>${BatchSize}</batchSize> "
			+ "      </QueryOptions> "
			+ "  </env:Header> "
			+ "  <env:Body> "
			+ "      <m:query xmlns:m=\"urn:partner.soap.sforce.com\" xmlns:sobj=\"urn:sobject.partner.soap.sforce.com\"> "
			+ "          <m:queryString>${Query}</m:queryString> "
			+ "      </m:query> "
			+ "  </env:Body>" + "</env:Envelope>";

	/**
	 * Same envelope as QUERY_REQUEST_TEMPLATE but calling queryAll; chosen only when queryAll is
	 * set and queryMore is not.
	 */
	private final static String QUERY_ALL_TEMPLATE = ""
			+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ ""
			+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> "
			+ "  <env:Header> "
			+ "      <SessionHeader xmlns=\"urn:partner.soap.sforce.com\"> "
			+ "          <sessionId>${SessionId}</sessionId> "
			+ "      </SessionHeader> "
			+ "      <QueryOptions xmlns=\"urn:partner.soap.sforce.com\"> "
			+ "          <batchSize>${BatchSize}</batchSize> "
			+ "      </QueryOptions> "
			+ "  </env:Header> "
			+ "  <env:Body> "
			+ "      <m:queryAll xmlns:m=\"urn:partner.soap.sforce.com\" xmlns:sobj=\"urn:sobject.partner.soap.sforce.com\"> "
			+ "          <m:queryString>${Query}</m:queryString> "
			+ "      </m:queryAll> "
			+ "  </env:Body>" + "</env:Envelope>";

	/**
	 * Envelope for fetching a following batch; its ${Query} slot receives the query locator
	 * returned by the previous response, not query text.
	 */
	private final static String QUERY_MORE_REQUEST_TEMPLATE = ""
			+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ ""
			+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> "
			+ "  <env:Header> "
			+ "      <SessionHeader xmlns=\"urn:partner.soap.sforce.com\"> "
			+ "          <sessionId>${SessionId}</sessionId> "
			+ "      </SessionHeader> "
			+ "      <QueryOptions xmlns=\"urn:partner.soap.sforce.com\"> "
			+ "          <batchSize>${BatchSize}</batchSize> "
			+ "      </QueryOptions> "
			+ "  </env:Header> "
			+ "  <env:Body> "
			+ "      <m:queryMore xmlns:m=\"urn:partner.soap.sforce.com\" xmlns:sobj=\"urn:sobject.partner.soap.sforce.com\"> "
			+ "          <m:queryLocator>${Query}</m:queryLocator> "
			+ "      </m:queryMore> "
			+ "  </env:Body>" + "</env:Envelope>";

	private String url = null;
	private String sessionId = null;
	/**
	 * Holds the query text, or the query locator when queryMore is true; executeQuery overwrites
	 * it with each new locator while retrieving all records.
	 */
	private String query = null;

	/**
	 * Passed into each new parser and replaced by whatever parse returns, so it carries the result
	 * across batches.
	 */
	private RecordGroup recordGroup = null;
	
	private QueryResponseParser parser = null;
	/**
	 * Set only when the parser throws QueryExecutionException; read back through getErrorMessage.
	 */
	private String faultString = null;

	private QueryExecutorCallback callback = null;
	
	/**
	 * Used only by the no-argument run(); run(IProgressMonitor) and executeQuery use the monitor
	 * they are given.
	 */
	private IProgressMonitor monitor;
	/**
	 * Selects the queryMore template and the job name; executeQuery sets it to true once it
	 * follows a locator.
	 */
	private boolean queryMore = false;
	
	/**
	 * Sent as batchSize in every request header, so setBatchSize must be called before the job
	 * runs to have any effect.
	 */
	private int batchSize = 1000;
	/**
	 * Becomes true in run's finally block, so after success, cancellation or an exception alike.
	 */
	private boolean finished = false;
	/**
	 * When true, executeQuery keeps following query locators until a response comes back without
	 * one.
	 */
	private boolean retrieveAllRecords = false;
	
	/**
	 * Null when built with the url/sessionId constructor, which disables the relogin retry.
	 */
	private Connection connection;
	private QueryExecutorResponse queryExecutorResponse = null;

	private boolean queryAll;

	/**
	 * Limits relogin to one retry per failure; cleared after each successful parse so a later
	 * batch may retry again.
	 */
	private boolean reloginAttempted = false;

	/**
	 * Continues an earlier result from queryLocator, handing recordGroup to the parser;
	 * retrieveAllRecords stays false, so only the next batch is fetched unless
	 * setRetrieveAllRecords is called.
	 */
	public QueryExecutor(Connection connection, RecordGroup recordGroup, String queryLocator) {
		this(connection.getSfdcSession().getServerUrl(), connection
				.getSfdcSession().getSessionId(),/* query */queryLocator, true);

		this.connection = connection;
		this.recordGroup = recordGroup;
	}

	/**
	 * Single-batch form: retrieveAllRecords is false.
	 */
	public QueryExecutor(Connection connection, String query, boolean queryAll) {
		this(connection,query,false,queryAll);
	}
	
	public QueryExecutor(Connection connection, String query, boolean retrieveAllRecords, boolean queryAll) {
		this(connection.getSfdcSession().getServerUrl(), connection
				.getSfdcSession().getSessionId(),/* query */query, false);

		this.connection = connection;
		this.retrieveAllRecords  = retrieveAllRecords;
		this.queryAll = queryAll;
	}

	/**
	 * Base constructor; queryMore picks both the job name and the request template, and connection
	 * stays null, so no relogin can be attempted.
	 */
	public QueryExecutor(String url, String sessionId, String query,
			boolean queryMore) {
		super(queryMore?"Fetching Next Batch of Records":"Executing Soql");
		this.queryMore = queryMore;
		this.url = url;
		this.sessionId = sessionId;
		this.query = query;
	}
	
	
	/**
	 * Refreshes url and sessionId from the connection's current session; executeQuery calls it
	 * after relogin so the retry uses the new session.
	 */
	protected void setConnection(Connection connection) {
		this.connection = connection;
		this.sessionId = connection.getSfdcSession().getSessionId();
		this.url = connection.getSfdcSession().getServerUrl();		
	}

	public QueryExecutorCallback getCallback() {
		return callback;
	}

	public boolean isRetrieveAllRecords() {
		return retrieveAllRecords;
	}

	public void setRetrieveAllRecords(boolean retrieveAllRecords) {
		this.retrieveAllRecords = retrieveAllRecords;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Returns OK_STATUS whatever executeQuery reports; failures reach callers through
	 * getQueryExecutorResponse and the callback instead. The finally block makes
	 * queryExecutionCompleted fire and finished become true even when executeQuery throws.
	 */
	@Override
	public IStatus run(final IProgressMonitor monitor) {
		// The measured time covers the whole call, including every recursive batch and any relogin
		// retry.
		final long start = System.currentTimeMillis();

		if (queryMore) {
			monitor.beginTask("Fetching Next Batch of Records", 100);
		} else {
			monitor.beginTask("Executing query " + query, 100);
		}

		try {
			executeQuery(monitor);
		} finally {
			if (callback != null) {
				Utils.syncExec(()->callback.queryExecutionCompleted(recordGroup,
								System.currentTimeMillis() - start));
			}
			finished = true;
		}

		return Status.OK_STATUS;
	}

	/**
	 * Returns CANCEL_STATUS if the monitor is cancelled after the POST or after parsing, an ERROR
	 * status from markFailed, or OK_STATUS otherwise. OK_STATUS is also returned when the parser
	 * threw QueryExecutionException, which only marks queryExecutorResponse unsuccessful. Each
	 * call, recursive ones included, creates a fresh response object and HTTP client.
	 */
	protected IStatus executeQuery(IProgressMonitor monitor) {
		queryExecutorResponse = new QueryExecutorResponse();
		HttpClient httpClient = getHttpClient();

		String queryReq = null;
		// queryMore is checked first, so following a locator after a queryAll still uses the
		// queryMore template.
		if (queryMore) {
			queryReq = QUERY_MORE_REQUEST_TEMPLATE;
		} else if (queryAll) {
			queryReq = QUERY_ALL_TEMPLATE;
		} else {
			queryReq = QUERY_REQUEST_TEMPLATE;
		}

		// Example: with batchSize 1000 the header reads <batchSize>1000</batchSize>, and a query
		// "select Id from A where x < 5" is sent as "...x &lt; 5", so the envelope stays
		// well-formed XML.
		queryReq = StringUtils.replace(queryReq, "${SessionId}", sessionId);
		queryReq = StringUtils.replace(queryReq, "${BatchSize}", batchSize + "");
		queryReq = StringUtils.replace(queryReq, "${Query}",
				StringEscapeUtils.escapeXml(query));
		try {
			HttpPost method = new HttpPost(url);
			method.setEntity(new StringEntity(queryReq, "UTF-8"));
			method.setHeader("Content-Type", "text/xml");
			method.setHeader("SOAPAction", "query");

			HttpResponse response = httpClient.execute(method);

			// Cancellation is only checked after the POST returns and after parsing, so a request
			// already sent always completes.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			HttpEntity entity = response.getEntity();

			// With no response entity nothing is parsed, and the call ends with OK_STATUS and the
			// current recordGroup.
			if (entity != null) {
				BasicManagedEntity basicManagedEntity = null;
				InputStream in = null;
				if (debugQueryResponse) {
					basicManagedEntity = (BasicManagedEntity) entity;
					in = new TeeInputStream(basicManagedEntity.getContent(),
							System.out);
				} else {
					basicManagedEntity = (BasicManagedEntity) entity;
					in = basicManagedEntity.getContent();
				}
				try {
					parser = new QueryResponseParser(queryExecutorResponse, callback, recordGroup, queryMore, queryAll);
					// An InvalidSessionException raised here skips the inner catch and reaches the
					// relogin handler below.
					recordGroup = parser.parse(in, monitor);
					// Reset after a good parse so each batch in a retrieve-all run gets its own
					// single relogin attempt.
					reloginAttempted = false;

					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					// keep fetching the next batches while a query locator is returned
					if (retrieveAllRecords && recordGroup != null
							&& StringUtils.isNotEmpty(recordGroup.getQueryLocator())) {
						queryMore = true;
						query = recordGroup.getQueryLocator();
						// Recursion depth grows by one per remaining batch; a failing or cancelled
						// nested status is returned unchanged.
						IStatus status = executeQuery(monitor);
						if (!status.isOK()) {
							return status;
						}
					}

				} catch (QueryExecutionException e) {
					faultString = e.getMessage();
					queryExecutorResponse.setSuccess(false);
					queryExecutorResponse.setErrorMessage(faultString);
				} finally {
					// Closing the content stream in finally releases the entity whether parsing
					// succeeded or threw.
					in.close();
				}
			}

		} catch (InvalidSessionException e) {
			// Logs in again and retries once with the new session.
			if (connection == null || reloginAttempted) {
				return markFailed(e);
			}
			reloginAttempted = true;
			connection.relogin();
			// setting url, sessionId
			setConnection(connection);			
			// The retry rebuilds the request from the refreshed sessionId and url while query and
			// queryMore keep their current values, so during retrieve-all it resumes from the
			// current locator.
			return executeQuery(monitor);
		} catch (Throwable e) {
			return markFailed(e);
		} finally {
			// Each call gets its own client from getHttpClient, so this shutdown affects only that
			// call's connections.
			httpClient.getConnectionManager().shutdown();
		}
		// Reached after success, a null entity or a QueryExecutionException.
		queryExecutorResponse.setRecordGroup(recordGroup);
		return Status.OK_STATUS;
	}
	
	public QueryExecutorResponse getQueryExecutorResponse() {
		return queryExecutorResponse;
	}

	/**
	 * Example: an exception with message "timeout" produces "Error Executing Query:timeout", which
	 * goes to the log, the callback, queryExecutorResponse and the returned ERROR status.
	 */
	private IStatus markFailed(Throwable e) {
		Utils.logException(e);
		String message = "Error Executing Query:" + e.getMessage();
		Utils.syncExec(()-> {
				// The null check runs inside the block passed to syncExec, so a missing callback
				// just skips the notification.
				if (callback != null) {
					callback.queryExecutionFailed(message);
				}
			}
		);
		queryExecutorResponse.setSuccess(false);
		queryExecutorResponse.setErrorMessage(message);
		return new Status(IStatus.ERROR, QueryExecutor.class.getName(), message, e);
	}

	public void setCallback(QueryExecutorCallback collector) {
		this.callback = collector;
	}

	/**
	 * Builds a new client for each call with two interceptors: requests ask for gzip unless
	 * Accept-Encoding is already set, and gzip-encoded responses are unwrapped so readers see
	 * plain content.
	 */
	protected HttpClient getHttpClient() {
		DefaultHttpClient httpclient = new DefaultHttpClient();

		// To get gzipped response from sfdc
		httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request,
					final HttpContext context) throws HttpException,
					IOException {
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response,
					final HttpContext context) throws HttpException,
					IOException {
				HttpEntity entity = response.getEntity();
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					// Encoding names are compared case-insensitively; the first gzip match wraps
					// the entity once and the method returns.
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(
									response.getEntity()));
							return;
						}
					}
				}
			}
		});
		return httpclient;
	}

	/**
	 * Runs one query synchronously with a NullProgressMonitor, printing each fetched record, the
	 * elapsed time and any parser fault. The system properties route commons-logging to SimpleLog
	 * with wire-level debug output.
	 */
	public static void main(String args[]) throws InvocationTargetException,
			InterruptedException {
		System.setProperty("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.SimpleLog");
		System.setProperty(
				"org.apache.commons.logging.simplelog.showdatetime", "true");
		System.setProperty(
				"org.apache.commons.logging.simplelog.log.httpclient.wire",
				"debug");
		System.setProperty(
				"org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
				"debug");

		String query = null;
		query = "select Account__c, Name, Account__r.Account_CSN__c, Account__r.Name, account__r.owner.name, account__r.owner.createdby.name, (select Amount__c, Approved_Amount__c from SFDC_Budget_Entries__r) from Budget__c";
		query = "SELECT Account__r.Name name, MAX(allocated_amount__c) max, MIN(allocated_amount__c) min FROM Budget__c GROUP BY Account__r.Name limit 2";
		query = "select name from account limit 1000";
		query = "SELECT Account.Name n, MAX(Amount) max, MIN(Amount) min FROM Opportunity GROUP BY Account.Name limit 1000";
		query = "select Account_Action__c, Account_CSN__c, Description, Account_EC_Status__c, Fax, Id, Account_Local_Name__c, Name, AccountNumber, Phone, Account_Row_ID__c, Site, Type, Account_Type__c, Active__c, Address1__c, Address2__c, Address3__c, Alias__c, AnnualRevenue, BatchID__c, BillingCity, BillingCountry, BillingState, BillingStreet, BillingPostalCode, Bus_Plan_Received_Date__c, CPM_Admin__c, CPM_Admin_User__c, City__c, Company_Registration_Number__c, Country_Picklist__c, Country__c, County__c, CreateFlag__c, Current_Partner_Account_CSN__c, Current_Partner_AccountId__c, Customer_Account_Group__c, Customer_Name__c, IsCustomerPortal, CustomerPriority__c, DUNS_Domestic_Ultimate__c, DUNS_Global_Ultimate__c, DUNS_Number__c, DNB_Master__c, DUNS_Parent_HQ__c, Download_Export_Control_Check_Date__c, Email__c, NumberOfEmployees, Event_Name__c, Export_Control_Notes__c, Export_Control_Status__c, Funds_Approver__c, Geo__c, Geocode_Status__c, Global_Agreement__c, Group__c, Individual_Flag__c, Industry, Integration_Error_Message__c, Integration_Status__c, Named_Account_Child__c, Named_Account_Grand_Child__c, Is_Partner_Certified__c, IsInternal_Origin__c, IsOnline_Renewal__c, IsOwnerUpdated__c, IsProspect__c, IsServiceCenter__c, IsSupportCenter__c, Language_Code__c, Lead_Priority__c, Lead_Sales_Team__c, Legacy_Created_By__c, Legacy_Created_Date__c, Legacy_Last_Updated_By__c, Legacy_Last_Updated_Date__c, Legacy_Source__c, Local_Language_Name__c, Lon__c, Mark_for_Deletion__c, Sec_Account_CSN__c, SEC_Account_Name__c, Sec_Address1__c, Sec_Address2__c, Sec_Address3__c, SEC_City__c, Sec_Country__c, Sec_County__c, Sec_Owner__c, Sec_State__c, Sec_Zip_Postal__c, Named_Account__c, Named_Account_Group__c, Img_Child_of_Named_Account__c, Notify_Language__c, NumberofLocations__c, Operation_Hours__c, ParentId, Parent_Named_Account_Group__c, Parent_Sales_Org__c, IsPartner, Partner_Engagement__c, Partner_Flag__c, Partner_Hierarchy__c, Partner_Support_Prov_Flag__c, Partner_Type__c, Platinum_Subscription_Counts__c, Premium_Subscription_Status__c, Pricing_Type__c, Pricing_group__c, Primary_Partner_Program__c, Primary_Position_ID__c, RFR_Email_Addr__c, RFR_Flag__c, Registration_Number__c, Renewal_Phone_Num__c, Renewal_URL__c, SAP_Short_Local_Name__c, SAP_Short_Name__c, SLA__c, SLAExpirationDate__c, SLASerialNumber__c, SV_Status__c, Sales_Region__c, Selling_Approach__c, ShippingCity, ShippingCountry, ShippingState, ShippingStreet, ShippingPostalCode, State_Province__c, Status__c, Sub_Region__c, Support_Contact__c, Support_Provision_Flag__c, Supress_Renewal_Messaging__c, SyncStateProvince__c, Time_Zone__c, TrilliumOverrideFlag__c, UpsellOpportunity__c, VAR_Contact_Language__c, VAT_Registration_Number__c, Verification_Error_Message__c, Verification_Status__c, Verification_User_Action__c, Website, Zip_Postal__c, ispartner__c, lat__c from Account limit 100";

		long start = System.currentTimeMillis();
		// queryMore is false and no Connection is given, so this is a first query with no relogin
		// retry.
		QueryExecutor executor = new QueryExecutor(
				"https://cs3-api.salesforce.com/services/Soap/u/21.0/<ORG_ID>",
				"<SESSION_ID>",
				query, false);
		executor.setCallback(new QueryExecutorCallback() {

			@Override
			public void recordFetched(RecordGroup group, Record record) {
				System.out.println("Record Fetched: " + record);

			}

			@Override
			public void queryExecutionFailed(String error) {
				return;
			}

			@Override
			public void queryExecutionCompleted(RecordGroup group, long timetaken) {
				return;
			}

			@Override
			public void recordGroupCreated(RecordGroup group) {
			}
		});
		executor.run(new NullProgressMonitor());
		System.out.println("Time taken " + (System.currentTimeMillis() - start));
		System.out.println("Fault is " + executor.getErrorMessage());
	}

	/**
	 * Returns only the parser fault; errors handled by markFailed appear in queryExecutorResponse
	 * instead.
	 */
	private String getErrorMessage() {
		return faultString;
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Runnable entry point: falls back to a NullProgressMonitor when setMonitor was not called,
	 * and rethrows any exception wrapped in SystemException.
	 */
	@Override
	public void run() {
		try {
			run(monitor==null?new NullProgressMonitor():monitor);
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}
	
	/**
	 * True once run has ended; calling executeQuery directly never sets it.
	 */
	public boolean isFinished() {
		return finished;
	}
}
