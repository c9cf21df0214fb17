/*
 * Wraps one org connection's REST, tooling, metadata and web-page calls, and keeps in-memory and
 * workspace disk caches of the object list and per-object describe details. SOQL and SOSL text is
 * cleaned, parsed and sent to the partner or tooling REST API, and the replies go through response
 * parsers into query-state objects. Describe data is read from memory first, then from disk if it
 * is still fresh, and otherwise fetched with an If-Modified-Since header. The fetched data is then
 * enriched on a shared background pool, saved, and announced through EventService. Web pages are
 * fetched after first opening the frontdoor URL with the session id, so the web client has a
 * browser session.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.renrotix.internal.connection.model.GetListViewsResponse;
import com.raldefen.renrotix.internal.connection.model.ListViewDescribeResponse;
import com.raldefen.renrotix.internal.connection.model.ListViews;
import com.raldefen.renrotix.internal.connection.model.OrgLimitEntry;
import com.raldefen.renrotix.internal.connection.model.OrgLimits;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.model.SingleRecordResponse;
import com.raldefen.renrotix.internal.connection.model.SobjectRecordCounts;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.connection.model.SoqlResponse;
import com.raldefen.renrotix.internal.connection.model.SoslResponse;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.Component;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypePicklist;
import com.raldefen.renrotix.internal.connection.model.sobject.RfValidationRule;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.queryparser.RestSoqlResponseParser;
import com.raldefen.renrotix.internal.connection.queryparser.SingleRecordResponseParser;
import com.raldefen.renrotix.internal.connection.queryparser.SoslResponseParser;
import com.raldefen.renrotix.internal.connection.sfdc.model.SfdcRecentRecord;
import com.raldefen.renrotix.internal.connection.wsc.SfdcMetadataApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcPartnerRestApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcToolingApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcToolingRestApi;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbService;
import com.raldefen.renrotix.internal.recentrecords.model.RecentRecord;
import com.raldefen.renrotix.internal.restclient.HttpException;
import com.raldefen.renrotix.internal.restclient.SfdcRestClient;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FilterItem;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RecordType;
import com.sforce.soap.metadata.RecordTypePicklistValue;
import com.sforce.soap.metadata.ValidationRule;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSettings;
import com.sforce.soap.tooling.DescribeGlobalResult;
import com.sforce.soap.tooling.DescribeGlobalSObjectResult;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.IProgressMonitor;

public class SfdcRestConnection {
	
	/**
	 * Maps metadata filter-operation names to SOQL operators when a readable roll-up formula is
	 * built. Operations missing from the map are printed under their own name.
	 */
	private static final Map<String, String> fieldFilterOperMap = Dtils
			.mapOf(
					"equals", "=", 
					"notEqual", "!=",
					"lessThan", "<",
					"greaterThan", ">",
					"lessOrEqual", "<=",
					"greaterOrEqual", ">=");
	
	private static final org.slf4j.Logger logger = 
			org.slf4j.LoggerFactory.getLogger(SfdcRestConnection.class);
	/**
	 * Formats cached timestamps in UTC for If-Modified-Since headers, so the server can answer 304
	 * when nothing has changed.
	 */
	private static final DateTimeFormatter IF_MODIFIED_SINCE_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z")
			.withZone(ZoneId.of("Z"));
	/**
	 * Static, so all connections share these three daemon threads for background metadata
	 * enrichment. The daemon threads do not keep the JVM alive, and close() shuts the pool down.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(3,
			new ThreadFactoryBuilder().setNameFormat("ObjectEnricher-%d").setDaemon(true).build());
	
	private SobjectDetailsBuilder sobjectDetailsBuilder = new SobjectDetailsBuilder();
	/**
	 * Keyed by the trimmed, lower-cased object name that getSobject uses.
	 */
	private Map<String, SobjectDetails> sobjectsDetailsCache = new StringMap(true);
	private SobjectsList sobjectsList;
	private Connection connection;
	private WorkspaceManager workspaceManager;
	private SobjectStatsDeriver statsDeriver = new SobjectStatsDeriver();
	private JsonMapper jsonMapper = JsonMapper.INSTANCE;
	private SfdcToolingApi toolingApi;
	private SfdcMetadataApi metaApi;
	private SfdcPartnerRestApi partnerRestApi;
	private SfdcToolingRestApi toolingRestApi;
	private SfdcRestClient restClientWeb;
	private SfdcRestClient restClientWithoutBase;
	private SfdcSession sfdcSession;
	/**
	 * Serializes reads and writes of object-detail files in the workspace. Enrichment threads save
	 * the same files that the caller thread may be reading.
	 */
	private Object objectJsonLock = new Object();
	private Map<String, ListViews> listViewsCache = new StringMap();
	/**
	 * Holds the names already refreshed in this session. It is only used when the cache period
	 * preference is per_session.
	 */
	private Map<String, Boolean> sessionCacheLevel = new StringMap();

	/**
	 * Takes the session from the connection before building the two HTTP clients, because both
	 * base URLs come from it.
	 */
	public SfdcRestConnection(Connection connection, SfdcToolingApi toolingApi, SfdcMetadataApi metaApi,
			SfdcPartnerRestApi partnerRestApi, SfdcToolingRestApi toolingRestApi) {
		this.workspaceManager = WorkspaceManager.INSTANCE;
		this.connection = connection;
		this.toolingApi = toolingApi;
		this.metaApi = metaApi;
		this.partnerRestApi = partnerRestApi;
		this.toolingRestApi = toolingRestApi;
		
		this.sfdcSession = connection.getSfdcSession();
		
		this.restClientWeb = new SfdcRestClient(connection, 
				new StringBuilder("https://").append(sfdcSession.getInstanceId()).append(".salesforce.com").toString(), true);
		this.restClientWithoutBase = new SfdcRestClient(connection, 
				StringUtils.substringBefore(sfdcSession.getRestUrl(), "/services"), false);
	}
	
	/**
	 * Both HTTP clients hold their own session state, so each must be told of a renewal.
	 */
	public void sessionRenewed() {
		restClientWeb.sessionRenewed();
		restClientWithoutBase.sessionRenewed();
	}

	/**
	 * The trailing semicolon is removed first. Unless the query is pass-through, script processing
	 * and parsing run next, so the object summary, the ALL ROWS flag and the field list come from
	 * the final text. Any failure, including one from parsing, is wrapped in
	 * SoqlExecutionException with the SOQL as processed up to that point.
	 */
	public SoqlQueryState executeSoql(SoqlQueryState inQueryState, IProgressMonitor monitor) {
		String processedSoql = inQueryState.getSoql();

		try {
			processedSoql = StringUtils.removeEnd(processedSoql, ";");
			boolean queryAll = inQueryState.isIncludeDeleted();
			
			SobjectSummary sum = null;
			SoqlStmt soqlStmt = null;

			if (!inQueryState.isQueryPassThrough()) {
				processedSoql = ScriptExecutor.instance.processSoql(connection, processedSoql, monitor);
				// Parsing and the summary lookup happen only for non-pass-through queries, so sum
				// and soqlStmt stay null on the pass-through path.
				soqlStmt = parseSoql(processedSoql);
				sum = getSobjectSummary(soqlStmt.getSobject());

				// ALL ROWS in the text is turned into the queryAll flag and stripped, so deleted
				// rows are asked for through the flag rather than in the SOQL itself.
				queryAll = inQueryState.isIncludeDeleted() || soqlStmt.isAllRows();
				processedSoql = removeAllRowsClause(processedSoql, soqlStmt);
			}

			logger.info(new StringBuilder("[").append(connection.getName()).append("] Executing soql [").append(processedSoql)
					.append("] with includeDeleted=").append(queryAll).toString());

			SoqlQueryState outQueryState = null;

			boolean toolingObject = false;

			// The tooling endpoint is used only with a paid licence. Without one, even a
			// tooling-only object is sent to the partner query endpoint.
			if (LicenseLimits.instance.isPaid()) {
				if (inQueryState.isToolingApi() || (sum != null && sum.isToolingApiOnlyObject())) {
					toolingObject = true;
				}
			}

			monitor.subTask("Executing query... ");
			StopWatch sw = new StopWatch();

			SoqlResponse queryResponse = toolingObject ? toolingRestApi.query(processedSoql, getBatchSizeHeaders(inQueryState.getBatchSize()))
					: partnerRestApi.query(processedSoql, queryAll, inQueryState.isRawOutput(), getBatchSizeHeaders(inQueryState.getBatchSize()));

			// The time is taken right after the HTTP call, so it excludes response parsing and
			// field extraction.
			int executionTime = (int) sw.getTime();

			logger.info(new StringBuilder("[").append(connection.getName()).append("] Executing soql [").append(processedSoql)
					.append("] took ").append(sw).append(" and returned ").append(queryResponse.getRecords().size()).append(" of ")
					.append(queryResponse.getTotalSize()).append(" records").toString());

			monitor.subTask("Execution Completed");

			// -1 is passed as the row limit for the first page, while next-batch calls pass the
			// caller's rowsToFetch.
			outQueryState = new RestSoqlResponseParser(this, inQueryState, queryResponse, -1).parse();
			// Count queries and pass-through queries keep whatever fields the parser set. Only
			// parsed, non-count queries get their select list and aliases from the processed SOQL.
			if (!inQueryState.isCountQuery() && !inQueryState.isQueryPassThrough()) {
				outQueryState.setFields(getSoqlFields(processedSoql));
			}

			if (soqlStmt != null) {
				// Loads the full describe through the connection, which may hit the server when it
				// is not cached.
				outQueryState.setSobject(connection.getSobject(soqlStmt.getSobject(), monitor));
			}

			outQueryState.setProcessedSoql(processedSoql);
			outQueryState.setExecutionTime(executionTime);
			
			return outQueryState;
		} catch (Exception e) {
			throw new SoqlExecutionException(processedSoql,
					new StringBuilder("Error executing soql: ").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * Parses again whenever the parser throws ConcurrentModificationException. The retry has no
	 * limit, so it only ends when a parse finishes or throws something else.
	 */
	private SoqlStmt parseSoql(String soql) {
		try {
			return SfSqlUtils.parseSoql(soql);
		} catch (ConcurrentModificationException ex) {
			// parse again on concurrent modification
			return parseSoql(soql);
		}
	}

	/**
	 * Runs only when the parser found ALL ROWS, removing the trailing words in two steps. Example:
	 * "select Id from Account all rows" loses "rows", then "all", leaving "select Id from
	 * Account".
	 */
	private String removeAllRowsClause(String soql, SoqlStmt soqlStmt) {
		if (soqlStmt.isAllRows()) {
			soql = StringUtils.removeEndIgnoreCase(soql.trim(), "rows").trim();
			soql = StringUtils.removeEndIgnoreCase(soql.trim(), "all").trim();
		}

		return soql;
	}

	/**
	 * Synchronized on the connection object, so calls that build field lists run one at a time.
	 */
	private synchronized List<SoqlField> getSoqlFields(String soql) {
		SoqlStmt stmt = parseSoql(soql);

		return stmt.getFields().stream().map(field -> new SoqlField(field.getName()).setAlias(field.getAlias()))
				.collect(Collectors.toList());
	}

	/**
	 * Writes the semicolon-free SOSL back into the state before searching, so the parser and the
	 * caller see the stripped text.
	 */
	public SoslQueryState executeSosl(SoslQueryState queryState, IProgressMonitor monitor) {
		try {
			queryState.setSosl(StringUtils.removeEnd(queryState.getSosl(), ";"));
			
			monitor.subTask(new StringBuilder("Executing query... ").append(queryState.getSosl()).toString());
			
			SoslResponse resp = partnerRestApi.search(queryState.getSosl());
			monitor.subTask("Execution Completed");
			
			return new SoslResponseParser(this, queryState, resp).parse(true);
		}
		catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	/**
	 * Both branches call the same single-threaded fetch, so the threads value does not change the
	 * result.
	 */
	public SoqlQueryState executeSoqlNextBatch(SoqlQueryState queryState, int rowsToFetch, int threads, IProgressMonitor monitor) {
		if(threads <= 1) {
			return executeSoqlNextBatchInternal(queryState, rowsToFetch, monitor);
		}
		
		return executeSoqlNextBatchInternal(queryState, rowsToFetch, monitor);
	}

	/**
	 * Continues a query from the state's next-page URL. The endpoint is chosen again from the
	 * object summary, and the licence check runs before any tooling request.
	 */
	private SoqlQueryState executeSoqlNextBatchInternal(SoqlQueryState queryState, int rowsToFetch, IProgressMonitor monitor) {
		try {
			// Needs the state's sobject to be set, which executeSoql does only for parsed,
			// non-pass-through queries.
			SobjectSummary sum = getSobjectSummary(queryState.getSobject().getName());

			boolean toolingObject = false;
			if (sum.isToolingApiOnlyObject()) {
				LicenseLimits.instance.ensureQueryToolingApiEnabled();
				toolingObject = true;
			}

			monitor.subTask("Fetching next batch of records... ");

			SoqlResponse queryResponse = toolingObject ? toolingRestApi.queryMore(queryState.getNextPageUrl(), getBatchSizeHeaders(queryState.getBatchSize()))
					: partnerRestApi.queryMore(queryState.getNextPageUrl(), getBatchSizeHeaders(queryState.getBatchSize()));
			
			SoqlQueryState parseNextBatch = new RestSoqlResponseParser(this, queryState, queryResponse, rowsToFetch).parseNextBatch();
			return parseNextBatch;
		}
		catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	public SoqlExplain explainSoql(String soql, IProgressMonitor monitor) {
		try {
			monitor.subTask("Explaining Soql query...");
			// ALL ROWS is stripped so the explain endpoint receives plain SOQL.
			soql = removeAllRowsClause(soql, parseSoql(soql));
			
			SoqlExplain soqlExplain = partnerRestApi.explain(soql);
			monitor.subTask("Execution Completed");
			return soqlExplain;
		}
		catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	/**
	 * Fetches one record by type and id, then sorts its fields before returning.
	 */
	public SfdcRecordSet getRecord(String type, String id) {
		try {
			SingleRecordResponse queryResponse = partnerRestApi.getRecord(type, id);
			SfdcRecordSet result = new SingleRecordResponseParser(this, type, queryResponse).parse();
			
			result.sortFields();
			
			return result;
		}
		catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
	
	public SobjectDetails getSobject(String sobject) {
		return getSobject(sobject, false, false);
	}

	/**
	 * Lookup goes through memory, then disk, then the server. forceRefresh skips both caches, and
	 * enrichMetadataSync makes enrichment finish before return instead of on the shared pool.
	 * Every path runs deriveValues before caching. Every path also publishes Sobject_Refreshed,
	 * the server path after saving to disk.
	 */
	public SobjectDetails getSobject(String sobject, boolean forceRefresh, boolean enrichMetadataSync) {
		sobject = sobject.trim().toLowerCase();
		
		if (!forceRefresh && sobjectsDetailsCache.containsKey(sobject)) {
			return sobjectsDetailsCache.get(sobject);
		}

		SobjectSummary sum = getSobjectSummary(sobject);
		
		Optional<SobjectDetails> sobjectFromDiskCache = readSobjectDetails(sobject);
		// A disk copy is used only if it exists and isRefreshNeeded says it is still fresh. In
		// per_session mode that check also marks the name as refreshed for this session.
		if (!forceRefresh && sobjectFromDiskCache.isPresent() && !isRefreshNeeded(sobject, sobjectFromDiskCache.get().getLastRefereshDatetime())) {
			SobjectDetails sobjectDetails = sobjectFromDiskCache.get();
			
			deriveValues(sum, sobjectDetails);
			sobjectsDetailsCache.put(sobject, sobjectDetails);
			EventService.instance.publishAsync(Events.Sobject_Refreshed, sobjectDetails);
			
			return sobjectFromDiskCache.get();
		}

		logger.info(new StringBuilder("Fetching [").append(sobject).append("] sobject details from server...").toString());
		
		SobjectDetails serverSobject = null;
		// Tooling describe is used only for tooling-only objects with a paid licence. All other
		// objects, and tooling-only objects without that licence, go through partner describe.
		if (sum != null && sum.isToolingApiOnlyObject() && LicenseService.INSTANCE.isPaid()) {
			serverSobject = fetchToolingSobject(sobject, forceRefresh);
		}
		else {
			serverSobject = fetchPartnerSobject(sobject, forceRefresh, sobjectFromDiskCache, enrichMetadataSync);
		}
		
		// On a 304, fetchPartnerSobject returns the disk copy, so that same object is cleared and
		// re-stamped here.
		serverSobject.clearCache();

		// Both timestamps are set to now, so the next conditional request and the freshness check
		// start from this fetch.
		serverSobject.setRetrievedDatetime(ZonedDateTime.now())
						.setLastRefereshDatetime(ZonedDateTime.now());

		deriveValues(sum, serverSobject);
		
		sobjectsDetailsCache.put(sobject, serverSobject);
		
		saveAndPublish(serverSobject);

		return serverSobject;
	}
	
	private Optional<SobjectDetails> readSobjectDetails(String sobjectLower) {
		synchronized (objectJsonLock) {
			return workspaceManager.getSobjectDetails(connection, sobjectLower);
		}
	}

	private void saveAndPublish(SobjectDetails serverSobject) {
		saveObjectDetails(serverSobject);
		EventService.instance.publishAsync(Events.Sobject_Refreshed, serverSobject);
	}

	/**
	 * Returns whatever WorkspaceManager.setSobjectDetails returns. The lock keeps the write from
	 * overlapping a read in readSobjectDetails.
	 */
	private WorkspaceManager saveObjectDetails(SobjectDetails sobj) {
		synchronized(objectJsonLock) {
			return workspaceManager.setSobjectDetails(connection, sobj);
		}
	}

	/**
	 * forceRefresh is not used here: tooling describes are always fetched in full, without a
	 * conditional header.
	 */
	private SobjectDetails fetchToolingSobject(String sobject, boolean forceRefresh) {
		if(!LicenseLimits.instance.isToolingApiEnabled()) {
			throw new BusinessException(new StringBuilder("Object [").append(sobject).append("] not found").toString());
		}
		
		DescribeSObjectResult resp = toolingApi.describeSObject(sobject);
		SobjectDetails sobj = sobjectDetailsBuilder.build(resp);
		sobj.setInitializedViaToolingApi(true);
		
		// Adds a Particles child relationship to EntityParticle on FieldDefinition when the
		// describe does not list one, so that relationship can still be looked up by name.
		if (sobject.equalsIgnoreCase("fielddefinition")) {
			ChildField childField = sobj.getChildField("Particles");
			if (childField == null) {
				childField = new ChildField();
				childField.setChildSObject("EntityParticle");
				childField.setRelationshipName("Particles");
				sobj.addChildField(childField);
			}
		}
		
		// The metadata DB cache is cleared after every fresh describe, so it does not keep data
		// built from older details.
		MetadataDbService.instance.clearCache();
		return sobj;
	}
	
	/**
	 * The If-Modified-Since header is sent only when a disk copy with a retrieved time exists and
	 * no refresh is forced. A 304 then returns that disk copy as-is, without normalizing or
	 * enriching it.
	 */
	private SobjectDetails fetchPartnerSobject(String sobject, boolean forceRefresh, Optional<SobjectDetails> sobjCache, boolean enrichMetadataSync) {
		Map<String, Object> headers = new HashMap<>();
		if (!forceRefresh && sobjCache.isPresent() && sobjCache.get().getRetrievedDatetime() != null) {
			headers.put("If-Modified-Since", IF_MODIFIED_SINCE_FORMATTER.format(sobjCache.get().getRetrievedDatetime()));
		}
		
		try {
			SobjectDetails sobj = partnerRestApi.describeSobject(sobject, headers);
			normalizeDetails(sobj);
			enrichSobject(sobj, enrichMetadataSync);
			MetadataDbService.instance.clearCache();
			return sobj;
		}
		catch(Exception e) {
			if (e instanceof HttpException && ((HttpException)e).isNotModified()) {
				return sobjCache.get();
			}
			
			// A missing-resource message becomes a readable BusinessException. Any other failure
			// is rethrown unchanged.
			if (e.getMessage() != null && e.getMessage().contains("The requested resource does not exist")) {
				throw new BusinessException(new StringBuilder("Object [").append(sobject)
						.append("] not found. Please check if Object name correct. If yes, then check if you have access to that Object.").toString());
			}
				
			throw e;
		}
	}
	
	/**
	 * Moves each record type's name into its label and clears the name. enrichRecordTypes matches
	 * record types by label and later fills the name from metadata.
	 */
	private void normalizeDetails(SobjectDetails sobj) {
		// record type details
		for (RecordTypeInfo rt : sobj.getRecordTypeInfos()) {
			rt.setLabel(rt.getName());
			rt.setName(null);
		}
		
		// field sobject name to be set as original (dont to lower)
		for (SobjectField fld : sobj.getFields()) {
			// Uses the object name as the server returned it, not the lower-cased cache key.
			fld.setSobject(sobj.getName());
		}
	}

	/**
	 * Skipped when the edition disallows enrichment or the object category is not enrichable.
	 * Otherwise the tooling step and the metadata step each run under runQuietly, so one failing
	 * does not stop the other, and the result is saved and published again. In async mode,
	 * getSobject has already cached and returned this same object, which is changed later on a
	 * pool thread.
	 */
	private void enrichSobject(SobjectDetails sobj, boolean enrichMetadataSync) {
		if(!LicenseLimits.instance.getEditionLimits().isObjectMetadataEnrichmentEnabled() 
				|| !sobj.getObjectCategory().isMetadataEnrichable()) {
			return;
		}
		
		Runnable runnable = () -> {
			Dtils.runQuietly(() -> enrichWithToolingApi(sobj));
			Dtils.runQuietly(() -> enrichWithMetadataApi(sobj));
			saveAndPublish(sobj);
		};
		
		if(enrichMetadataSync) {
			runnable.run();
		}
		else {
			executorService.submit(runnable);
		}
		
	}

	/**
	 * Copies audit details for the object first, then reads its CustomObject metadata.
	 * Description, fields, validation rules and record types are filled only when a first record
	 * comes back.
	 */
	private void enrichWithMetadataApi(SobjectDetails sobj) {
		if(!connection.getSfdcSession().isHasMetadataApiAccess()) {
			return;
		}
		
		injectMetadataCompDetailsIgnoreErrors(MetadataType.CustomObject, sobj.getName(), sobj);
		
		ReadResult metadata = metaApi.readMetadata(MetadataType.CustomObject.name(), Dtils.listOf(sobj.getName()));
		if(metadata.getRecords().length <= 0 || metadata.getRecords()[0] == null) {
			return;
		}
		
		CustomObject mobj = (CustomObject) metadata.getRecords()[0];
		
		sobj.setDescription(mobj.getDescription());
		
		enrichField(mobj, sobj);
		enrichValidationRules(mobj, sobj);
		enrichRecordTypes(mobj, sobj);
	}

	/**
	 * Only metadata fields whose full name matches a described field are enriched. Other metadata
	 * fields are skipped.
	 */
	private void enrichField(CustomObject mobj, SobjectDetails sobj) {
		for(CustomField fld : mobj.getFields()) {
			SobjectField field = sobj.getField(fld.getFullName());
			if(field == null) {
				continue;
			}
			
			injectMetadataCompDetailsIgnoreErrors(MetadataType.CustomField, sobj.getName() + "." + field.getName(), field);
			
			enrichSobjectField(fld, field);

		}
	}

	/**
	 * Record types are matched by label. Unknown ones are added as new infos, and only existing
	 * ones get audit details copied. Picklists from metadata are appended to each info's picklist
	 * list.
	 */
	private void enrichRecordTypes(CustomObject mobj, SobjectDetails sobj) {
		for(RecordType rt : mobj.getRecordTypes()) {
			RecordTypeInfo srt = sobj.getRecordTypeByLabel(rt.getLabel());
			if(srt == null) {
				srt = new RecordTypeInfo();
				sobj.addRecordTypeInfo(srt);
			}
			else {
				injectMetadataCompDetailsIgnoreErrors(MetadataType.RecordType, sobj.getName() + "." + rt.getFullName(), srt);
			}
			
			srt.setName(rt.getFullName());
			srt.setLabel(rt.getLabel());
			srt.setDescription(rt.getDescription());
			srt.setBusinessProcess(rt.getBusinessProcess());
			srt.setCompactLayoutAssignment(rt.getCompactLayoutAssignment());
			
			// The metadata active flag is stored as availability.
			srt.setAvailable(rt.getActive());
			
			// picklist
			if(rt.getPicklistValues() != null) {
				for(RecordTypePicklistValue pv : rt.getPicklistValues()) {
					RecordTypePicklist rpv = new RecordTypePicklist();
					rpv.setPicklist(pv.getPicklist());
					rpv.setPicklistValues(Arrays.asList(pv.getValues()).stream()
						.map(plv -> createRecordTypePicklistValue(plv))
						.collect(Collectors.toList()));
					srt.getPicklists().add(rpv);
				}
			}
		}
	}

	/**
	 * Replaces any existing rule list when metadata has rules, and leaves it unchanged when the
	 * metadata array is null.
	 */
	private void enrichValidationRules(CustomObject mobj, SobjectDetails sobj) {
		if(mobj.getValidationRules() == null) {
			return;
		}
		
		sobj.setValRules(new ArrayList<>());
		
		for(ValidationRule mvr : mobj.getValidationRules()) {
			RfValidationRule vr = new RfValidationRule();
			injectMetadataCompDetailsIgnoreErrors(MetadataType.ValidationRule, sobj.getName() + "." + mvr.getFullName(), vr);
			
			vr.name = mvr.getFullName();
			vr.active = mvr.getActive();
			vr.description = mvr.getDescription();
			vr.errorCondition = mvr.getErrorConditionFormula();
			vr.errorDisplayField = mvr.getErrorDisplayField();
			vr.errorMessage = mvr.getErrorMessage();
			sobj.getValRules().add(vr);
		}
	}

	private PicklistValue createRecordTypePicklistValue(com.sforce.soap.metadata.PicklistValue rpv) {
		PicklistValue pv = new PicklistValue();
		pv.setActive(rpv.getIsActive());
		pv.setDefaultValue(rpv.getDefault());
		pv.setValue(rpv.getFullName());
		
		return pv;
	}

	/**
	 * Copies roll-up summary settings and builds a readable formula. Example: operation "sum",
	 * summarized "Line__c.Amount__c", key "Line__c.Order__c", one filter Status__c equals Open
	 * gives "SUM(Line__c.Amount__c) FROM Line__c.Order__c WHERE (Status__c = Open)".
	 */
	private void enrichSobjectField(CustomField mfld, SobjectField fld) {
		fld.setDescription(mfld.getDescription());
		fld.setSummarizedField(mfld.getSummarizedField());
		fld.setSummaryForeignKey(mfld.getSummaryForeignKey());
		fld.setSummaryOperation(TypeUtils.toString(mfld.getSummaryOperation()));
		
		if(mfld.getSummaryFilterItems() != null) {
			fld.setSummaryFilterItems(Arrays.asList(mfld.getSummaryFilterItems()).stream()
				.map(item1 -> createFieldSummaryFilterItem(item1))
				.collect(Collectors.toList()));
		}
		
		// Create readable formula
		if(Dtils.isNotBlank(fld.getSummaryOperation())) {
			String rollupFormula = new StringBuilder()
					.append(fld.getSummaryOperation().toUpperCase())
					.append("(")
					.append(Dtils.emptyIfNull(fld.getSummarizedField()))
					.append(") FROM ")
					.append(fld.getSummaryForeignKey()).toString();
			
			if(fld.getSummaryFilterItems() != null && !fld.getSummaryFilterItems().isEmpty()) {
				List<String> filters = new ArrayList<>();
				
				for (SobjectFieldSummaryFilterItem item : fld.getSummaryFilterItems()) {
					// firstNotBlank falls back to the raw operation name when the map has no SOQL
					// symbol for it.
					filters.add(new StringBuilder().append(item.getField())
							.append(" ")
							.append(Dtils.firstNotBlank(fieldFilterOperMap.get(item.getOperation()), item.getOperation()))
							.append(" ").append(item.getValue()).toString());
				}
				
				rollupFormula = new StringBuilder().append(rollupFormula).append(" WHERE (").append(Dtils.join(filters, " AND ")).append(")").toString();
			}
			
			fld.setRollupFormula(rollupFormula);
		}
		
		// For picklist fields, each metadata value setting is matched to the described value of
		// the same name. Its controlling values are stored in sorted order, and settings with no
		// matching value are ignored.
		if(fld.isTypePicklistBased() && mfld.getValueSet() != null) {
			ValueSet vs = mfld.getValueSet();
			Map<String, PicklistValue> pvMap = Dtils.toStringMap(fld.getPicklistValues(), pv1 -> pv1.getValue());
			
			if(vs.getValueSettings() != null) {
				for(ValueSettings setting : vs.getValueSettings()) {
					PicklistValue pv = pvMap.get(setting.getValueName());
					if(pv != null) {
						pv.setControlledValues(Arrays.asList(setting.getControllingFieldValue())
								.stream().sorted().collect(Collectors.toList()));
					}
				}
			}
		}
	}

	private SobjectFieldSummaryFilterItem createFieldSummaryFilterItem(FilterItem mitem) {
		SobjectFieldSummaryFilterItem item = new SobjectFieldSummaryFilterItem();
		item.setField(mitem.getField());
		item.setOperation(TypeUtils.toString(mitem.getOperation()));
		item.setValue(mitem.getValue());
		item.setValueField(mitem.getValueField());
		return item;
	}

	/**
	 * Reads field flags for this object from FieldDefinition through the tooling API, in batches
	 * of 2000. Rows whose QualifiedApiName matches no described field are skipped. Errors whose
	 * message contains "not supported" are ignored and all others are rethrown, although
	 * enrichSobject wraps this call in runQuietly.
	 */
	private void enrichWithToolingApi(SobjectDetails sobj) {
		final String soql = new StringBuilder("select QualifiedApiName, developername, iscompactLayoutable, ")
				.append("isfieldHistoryTracked, isindexed, islistFilterable, islistSortable, ")
				.append("islistVisible, isworkflowFilterable from FieldDefinition where EntityDefinition.QualifiedApiName = '")
				.append(sobj.getName()).append("'").toString();
		
		try {
			SoqlResponse resp = toolingRestApi.queryAllRecords(soql, getBatchSizeHeaders(2000));
			resp.getRecords().forEach(rec -> {
				SobjectField fld = sobj.getField(TypeUtils.toString(rec.get("QualifiedApiName")));
				if(fld == null) {
					return;
				}
				
				fld.setCompactLayoutable(TypeUtils.toBoolean(rec.get("iscompactLayoutable")));
				fld.setFieldHistoryTracked(TypeUtils.toBoolean(rec.get("isfieldHistoryTracked")));
				fld.setIndexed(TypeUtils.toBoolean(rec.get("isindexed")));
				fld.setListFilterable(TypeUtils.toBoolean(rec.get("islistFilterable")));
				fld.setListSortable(TypeUtils.toBoolean(rec.get("islistSortable")));
				fld.setListVisible(TypeUtils.toBoolean(rec.get("islistVisible")));
				fld.setWorkflowFilterable(TypeUtils.toBoolean(rec.get("isworkflowFilterable")));
				
			});
		}
		catch(Exception e) {
			if(e.getMessage().contains("not supported")) {
				return;
			}
			
			throw e;
		}
	}
	
	/**
	 * Does nothing without metadata API access. Any failure while looking up the component is
	 * swallowed, so enrichment goes on without audit details.
	 */
	private void injectMetadataCompDetailsIgnoreErrors(MetadataType type, String fullName, Component sobj) {
		if(!connection.getSfdcSession().isHasMetadataApiAccess()) {
			return;
		}
		
		Dtils.runQuietly(() -> {
            MetadataResource comp = connection.getMetadataHandler().getMetadataResource(type, fullName);
            if(comp != null) {
            	copyProperties(comp, sobj);
            }
		});
	}
	
	/**
	 * Copies only the audit and identity properties: creator, last modifier, dates, id and
	 * namespace.
	 */
	private void copyProperties(MetadataResource compSrc, Component compDest) {
		compDest.setCreatedById(compSrc.getCreatedById());
		compDest.setCreatedByName(compSrc.getCreatedByName());
		compDest.setCreatedDate(compSrc.getCreatedDate());
		compDest.setId(compSrc.getId());
		compDest.setLastModifiedById(compSrc.getLastModifiedById());
		compDest.setLastModifiedByName(compSrc.getLastModifiedByName());
		compDest.setLastModifiedDate(compSrc.getLastModifiedDate());
		compDest.setNamespace(compSrc.getNamespace());
	}

	/**
	 * Prepares details for use after every load path. Field-level values are derived, picklist
	 * values get a 1-based order that restarts for each field, fields are sorted by label ignoring
	 * case, and summary flags are copied when a summary exists. Parent and child fields are then
	 * linked back to the object, and child relationships are sorted by UI label.
	 */
	private void deriveValues(SobjectSummary summary, SobjectDetails details) {
		details.setConnection(connection);
		// Stats are derived before the field sort, from the field list in its incoming order.
		details.setStats(statsDeriver.deriveStats(details));
		
		details.getFields().forEach(field -> {
			field.deriveValues();
			AtomicInteger counter = new AtomicInteger();
			if(field.getPicklistValues() != null) {
				field.getPicklistValues().forEach(value -> value.setOrder(counter.incrementAndGet()));
			}
		});
		
		details.getFields().sort((o1, o2) -> o1.getLabel().compareToIgnoreCase(o2.getLabel()));
		
		if (summary != null) {
			details.setWorkflowEnabled(summary.isWorkflowEnabled());
			details.setCustomizable(summary.isCustomizable());
			details.setProcessEnabled(summary.isProcessEnabled());
			details.setAutoActivityCaptureEnabled(summary.isAutoActivityCaptureEnabled());
			details.setEverCreatable(summary.isEverCreatable());
			details.setEverDeletable(summary.isEverDeletable());
			details.setEverUpdatable(summary.isEverUpdatable());
			details.setMasterLabel(summary.getMasterLabel());
			details.setInternalSharingModel(summary.getInternalSharingModel());
			details.setExternalSharingModel(summary.getExternalSharingModel());
		}
		
		details.getParentFields().forEach(fld -> {
			fld.setConnection(connection);
			fld.setObject(details);
		});
		
		details.getChildRelationships().forEach(fld -> {
			fld.setConnection(connection);
			fld.setObject(details);
		});
		
		details.setChildRelationships(details.getChildRelationships()
			.stream()
			.sorted(TypeUtils.compare(v -> v.getUILabel()))
			.collect(Collectors.toList()));
	}

	/**
	 * Returns the in-memory list unless it is null or a refresh is forced. Sobject_Refreshed...
	 * rather, SobjectList_Refreshed is published only when the internal load reports a new or
	 * reloaded list.
	 */
	public SobjectsList getSobjectsList(boolean forceRefresh) {
		if (sobjectsList == null || forceRefresh) {
			if (sobjectsList != null && !forceRefresh) {
				return sobjectsList;
			}
			
			Pair<SobjectsList, Boolean> pair = getSobjectsListInternal(sobjectsList, forceRefresh);
			
			sobjectsList = pair.getLeft();
			
			if(pair.getRight()) {
				EventService.instance.publish(Events.SobjectList_Refreshed, sobjectsList);
			}
		}

		return sobjectsList;
	}

	/**
	 * The pair's right side says whether the list was loaded from disk or the server and should be
	 * announced. A forced refresh ignores the disk copy, so no conditional header is sent.
	 * Otherwise, a stale disk copy supplies If-Modified-Since, and a 304 reuses that copy with a
	 * new refresh time.
	 */
	private Pair<SobjectsList, Boolean> getSobjectsListInternal(SobjectsList sobjectsList, boolean forceRefresh) {
		if (!forceRefresh && sobjectsList != null) {
			return new Pair(sobjectsList, false);
		}
		
		logger.info("Fetching sobjects list from local cache...");
		
		Optional<SobjectsList> sobjectsFromDiskCache = forceRefresh ? Optional.empty() : workspaceManager.getSobjectsList(connection);
		if (!forceRefresh && sobjectsFromDiskCache.isPresent() && !isRefreshNeeded("sobjects-list", sobjectsFromDiskCache.get().getLastRefereshDatetime())) {
			sobjectsList = sobjectsFromDiskCache.get();
			// Null entries are dropped from both disk and server lists, so later lookups can skip
			// null checks.
			sobjectsList.setSobjects(sobjectsList.getSobjects().stream().filter(Objects::nonNull).collect(Collectors.toList()));
			
			// A disk copy may hold tooling-only objects added under another licence, so they are
			// removed when the tooling API is not enabled now.
			filterToolingObjects(sobjectsList);
			sobjectsList.setConnection(connection);
			
			return new Pair(sobjectsList, true);
		}
		
		Map<String, Object> headers = new HashMap<>();
		if(sobjectsFromDiskCache.isPresent() && sobjectsFromDiskCache.get().getLastRefereshDatetime() != null) {
			headers.put("If-Modified-Since", IF_MODIFIED_SINCE_FORMATTER.format(sobjectsFromDiskCache.get().getLastRefereshDatetime()));
		}
		
		if(SettingsService.INSTANCE.isDev()) {
			new Exception("Fetching sobjects list from server...").printStackTrace();
		}
		
		logger.info("Fetching sobjects list from server...");
		
		try {
			sobjectsList = partnerRestApi.listSobjects(headers);
			sobjectsList.setConnection(connection);
			sobjectsList.setLastRefereshDatetime(ZonedDateTime.now());
			sobjectsList.setRetrievedDatetime(ZonedDateTime.now());
			sobjectsList.setSobjects(sobjectsList.getSobjects().stream().filter(Objects::nonNull).collect(Collectors.toList()));
			
			// Tooling objects are merged in before enrichment and saving, so the saved list
			// includes them.
			fetchToolingObjects(sobjectsList);
			
			if(LicenseLimits.instance.getEditionLimits().isObjectMetadataEnrichmentEnabled()) {
				sobjectsList.getSobjects().forEach(sobj -> {
					if(sfdcSession.isHasMetadataApiAccess()) {
						injectMetadataCompDetailsIgnoreErrors(MetadataType.CustomObject, sobj.getName(), sobj);
					}
				});
				
				injectInfoFromEntityDefinitions(sobjectsList);
			}
			
			saveAndPublish(sobjectsList);
			
			logger.info("Completed refreshing Sobjects List from Server with {} objects", sobjectsList.getSobjects().size());
			return new Pair(sobjectsList, true);
		}
		catch(HttpException e) {
			// Only the disk copy supplies the conditional header, so a 304 means that copy exists
			// and is reused with a new refresh time.
			if(e.isNotModified()) {
				sobjectsList = sobjectsFromDiskCache.get();
				sobjectsList.setLastRefereshDatetime(ZonedDateTime.now());
				saveAndPublish(sobjectsList);
				return new Pair(sobjectsList, true);
			}
			
			throw e;
		}
	}

	/**
	 * Writes the list to the workspace only. The refresh event comes from getSobjectsList.
	 */
	private void saveAndPublish(SobjectsList sobjectsList) {
		workspaceManager.saveSobjectsList(connection, sobjectsList);
	}

	/**
	 * Queries EntityDefinition in batches of 250 names, so 600 objects take three queries of 250,
	 * 250 and 100. Flags are copied only onto summaries found in the list. Any error is logged and
	 * swallowed, so the list is still saved without these flags.
	 */
	private void injectInfoFromEntityDefinitions(SobjectsList sobjectsList) {
		if(sobjectsList.getSobjects().isEmpty()) {
			logger.warn("Sobjects list is empty inside injectInfoFromEntityDefinitions, which is odd!");
			return;
		}
		
		try {
			Lists.partition(sobjectsList.getSobjects().stream().map(sobj -> sobj.getName()).collect(Collectors.toList()), 250)
				.forEach(batch -> {
				
				String soql = new StringBuilder()
						.append("select QualifiedApiName,")
						.append("IsAutoActivityCaptureEnabled, IsEverCreatable, IsEverDeletable, IsEverUpdatable, ")
						.append("masterLabel, IsSearchLayoutable, IsCompactLayoutable, ")
						.append("IsWorkflowEnabled, IsCustomizable, IsProcessEnabled, ")
						.append("ExternalSharingModel, InternalSharingModel ")
						.append("from EntityDefinition ")
						.append("where QualifiedApiName in ")
						.append(Utils.getInClauseString(batch)).toString();
				SoqlResponse resp = partnerRestApi.query(soql, false, false, getBatchSizeHeaders(1000));
				resp.getRecords().forEach(rec -> {
					SobjectSummary sum = sobjectsList.getSobjectSummary(resp.getString(rec, "QualifiedApiName"));
					if(sum != null) {
						sum.setAutoActivityCaptureEnabled(resp.getBoolean(rec, "IsAutoActivityCaptureEnabled"));
						sum.setEverCreatable(resp.getBoolean(rec, "IsEverCreatable"));
						sum.setEverDeletable(resp.getBoolean(rec, "IsEverDeletable"));
						sum.setEverUpdatable(resp.getBoolean(rec, "IsEverUpdatable"));
						sum.setSearchLayoutable(resp.getBoolean(rec, "IsSearchLayoutable"));
						sum.setCompactLayoutable(resp.getBoolean(rec, "IsCompactLayoutable"));
						sum.setWorkflowEnabled(resp.getBoolean(rec, "IsWorkflowEnabled"));
						sum.setCustomizable(resp.getBoolean(rec, "IsCustomizable"));
						sum.setProcessEnabled(resp.getBoolean(rec, "IsProcessEnabled"));
						sum.setExternalSharingModel(resp.getString(rec, "ExternalSharingModel"));
						sum.setInternalSharingModel(resp.getString(rec, "InternalSharingModel"));
						sum.setMasterLabel(resp.getString(rec, "masterLabel"));
					}
				});
				});
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception while retrieving the information from entity definition", e);
		}
	}

	/**
	 * Removes tooling-only objects unless the tooling API is enabled.
	 */
	private void filterToolingObjects(SobjectsList sobjectsList) {
		if(LicenseLimits.instance.isToolingApiEnabled()) {
			return;
		}

		sobjectsList.setSobjects(sobjectsList.getSobjects().stream()
				.filter(obj -> !obj.isToolingApiOnlyObject()).collect(Collectors.toList()));
	}

	/**
	 * Objects the partner list already has are only marked as tooling objects. All others are
	 * added as new summaries flagged tooling-only, built from the tooling describe-global result.
	 */
	private void fetchToolingObjects(SobjectsList sobjectsList) {
		if(!LicenseLimits.instance.isToolingApiEnabled()) {
			return;
		}
		
		DescribeGlobalResult resp = toolingApi.describeGlobal();
		
		List<DescribeGlobalSObjectResult> toolingObjects = new ArrayList();
		
		for(DescribeGlobalSObjectResult obj : resp.getSobjects()) {
			if(sobjectsList.getSobjectSummary(obj.getName()) != null) {
				sobjectsList.getSobjectSummary(obj.getName()).setToolingApiObject(true);
				continue;
			}
			
			toolingObjects.add(obj);
		}
		
		for(DescribeGlobalSObjectResult obj : toolingObjects) {
			SobjectSummary sum = new SobjectSummary();
			sum.setActivateable(obj.getActivateable());
			sum.setCreateable(obj.getCreateable());
			sum.setCustom(obj.getCustom());
			sum.setCustomSetting(obj.getCustomSetting());
			sum.setDeletable(obj.getDeletable());
			sum.setDeprecatedAndHidden(obj.getDeprecatedAndHidden());
			sum.setFeedEnabled(obj.getFeedEnabled());
			sum.setHasSubtypes(obj.getHasSubtypes());
			sum.setKeyPrefix(obj.getKeyPrefix());
			sum.setLabel(obj.getLabel());
			sum.setLabelPlural(obj.getLabelPlural());
			sum.setLayoutable(obj.getLayoutable());
			sum.setMergeable(obj.getMergeable());
			sum.setMruEnabled(obj.getMruEnabled());
			sum.setName(obj.getName());
			sum.setQueryable(obj.getQueryable());
			sum.setReplicateable(obj.getReplicateable());
			sum.setRetrieveable(obj.getRetrieveable());
			sum.setSearchable(obj.getSearchable());
			sum.setTriggerable(obj.getTriggerable());
			sum.setUndeletable(obj.getUndeletable());
			sum.setUpdateable(obj.getUpdateable());
			
			sum.setToolingApiObject(true);
			sum.setToolingApiOnlyObject(true);
			sobjectsList.add(sum);
		}
	}
	
	/**
	 * Clears the in-memory caches only. Workspace files stay, so the next load can still use them
	 * when fresh.
	 */
	public void clearCache() {
		clearSobjectsDetailsCache();
		clearSobjectsListCache();
		listViewsCache.clear();
	}
	
	public void clearSobjectsDetailsCache() {
		sobjectsDetailsCache.clear();
	}

	public void clearSobjectsListCache() {
		sobjectsList = null;
	}
	
	public Connection getConnection() {
		return connection;
	}

	/**
	 * No cached time always means a refresh. In per_session mode, the first check for a name
	 * returns true and records the name, and later checks return false. Otherwise a refresh is
	 * needed when the cached time is before the configured refresh time.
	 */
	private boolean isRefreshNeeded(String name, ZonedDateTime cachedTime) {
		// no retrieval time known, so refresh
		if(cachedTime == null) {
			return true;
		}
		
		//If per session get list one time per session	
		if("per_session".equalsIgnoreCase(Preferences.getObjectCachePeriod())) {
			if(sessionCacheLevel.containsKey(name)) {
				return false;
			}
			else {
				sessionCacheLevel.put(name, true);
				return true;
			}
		}
		else {
			return cachedTime.isBefore(Preferences.getObjectCacheRefreshTime());
		}
	}
	
	/**
	 * True only if details exist in memory or on disk and are still fresh. The freshness check can
	 * record the name as refreshed in per_session mode.
	 */
	public boolean isSobjectDetailsAvailable(String sobject) {
		boolean fileExists = sobjectsDetailsCache.containsKey(sobject) ||
				workspaceManager.isSobjectDetailsFileExists(connection, sobject);
		if(!fileExists) {
			return false;
		}
		
		return !isRefreshNeeded(sobject, workspaceManager.getSobjectDetailsRefreshTime(connection, sobject.toLowerCase()));
	}
	
	public boolean isValidSobject(String sobject) {
		if (getSobjectsList(false).getSobjectSummary(sobject) != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Goes through getSobjectsList(false), so the first lookup may load the list from disk or the
	 * server.
	 */
	public SobjectSummary getSobjectSummary(String sobject) {
		return getSobjectsList(false).getSobjectSummary(sobject);
	}
	
	public SobjectRecordCounts getSobjectRecordCounts() {
		return partnerRestApi.getRecordCounts();
	}

	/**
	 * Replaces the in-memory list and saves it to the workspace without publishing a refresh
	 * event.
	 */
	public void setSobjectsList(SobjectsList sobjects) {
		this.sobjectsList = sobjects;
		this.sobjectsList.clearCache();
		workspaceManager.saveSobjectsList(connection, sobjectsList);
	}

	public boolean isListViewsCached(String sobjName) {
		return listViewsCache.containsKey(sobjName);
	}
	
	/**
	 * Caches list views per object name until force is set or the cache is cleared, and publishes
	 * Listviews_Refreshed after each server fetch.
	 */
	public ListViews getListViews(String sobject, boolean force, IProgressMonitor monitor) {
		if (listViewsCache.containsKey(sobject) && !force) {
			return listViewsCache.get(sobject);
		}

		ListViews listViews = getListViewsFromSfdc(monitor, sobject);
		
		listViewsCache.put(sobject, listViews);
		EventService.instance.publish(Events.Listviews_Refreshed, listViews);
		
		return listViews;
	}

	private ListViews getListViewsFromSfdc(IProgressMonitor monitor, String sobject) {
		monitor.subTask("Fetching Listviews...");
		ListViews listviews = new ListViews();

		SobjectSummary sum = getSobjectSummary(sobject);
		
		// Tooling-only objects are not sent to the list-view endpoint, so they get an empty sorted
		// list.
		if(!sum.isToolingApiOnlyObject()) {
			GetListViewsResponse resp = partnerRestApi.listListviews(sobject);
			parseGetListViewsResponse(monitor, listviews, resp);
		}

		Collections.sort(listviews.getListViews());
		return listviews;
	}

	/**
	 * Works with fetchNextBatchOfListViews as mutual recursion: each page is appended and the
	 * next-records URL is followed until a page reports done. Cancellation is checked before each
	 * follow-up request.
	 */
	private void parseGetListViewsResponse(IProgressMonitor monitor, ListViews listviews, GetListViewsResponse resp) {
		listviews.getListViews().addAll(resp.getListviews());
		if (!resp.isDone()) {
			if (monitor.isCanceled()) {
				throw new UserCanceledException();
			}

			fetchNextBatchOfListViews(monitor, listviews, resp.getNextRecordsUrl());
		}
	}
	
	private void fetchNextBatchOfListViews(IProgressMonitor monitor, ListViews listviews, String nextRecordsUrl) {
		GetListViewsResponse resp = partnerRestApi.listListviewsNextBatch(nextRecordsUrl);
		parseGetListViewsResponse(monitor, listviews, resp);
	}

	public String getListViewSoql(String sobject, String listViewId) {
		ListViewDescribeResponse resp = partnerRestApi.describeListview(sobject, listViewId);
		return resp.getQuery();
	}

	/**
	 * Each limit entry holds Max and Remaining, and missing or unparsable values become 0. Used is
	 * max minus remaining. The percentage is set only when max is above 0: max 1000 with remaining
	 * 250 gives used 750 and 75.0 percent.
	 */
	public OrgLimits getOrgLimits(IProgressMonitor monitor) {
		Map<String, Object> resp = jsonMapper.toObject(partnerRestApi.getOrgLimits());

		final OrgLimits limits = new OrgLimits();
		limits.setConnection(connection);
		for (String limitName : resp.keySet()) {
			Map<String, Integer> entry = (Map<String, Integer>) resp.get(limitName);
			OrgLimitEntry limitEntry = new OrgLimitEntry()
											.setName(humanFriendly(limitName))
											.setMax(Dtils.parseInt(entry.get("Max"), 0))
											.setRemaining(Dtils.parseInt(entry.get("Remaining"), 0));
			limitEntry.setConnection(connection.getName());
			
			limitEntry.setUsed(limitEntry.getMax() - limitEntry.getRemaining());
			
			if(limitEntry.getMax() > 0) {
				limitEntry.setUsedPercentage(100d * (limitEntry.getMax() - (limitEntry.getMax() - limitEntry.getUsed()))
						/ (double)limitEntry.getMax());
			}
				
			limits.add(limitEntry);
		}

		// Entries are sorted by their readable name, since the JSON map keys come in no guaranteed
		// order.
		limits.getEntries().sort(TypeUtils.compare(it -> it.getName()));

		return limits;
	}
	
	/**
	 * Splits camel case into words: "DailyApiRequests" becomes "Daily Api Requests".
	 */
	private String humanFriendly(String value) {
		return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(value), ' ');
	}

	public SfdcRestClient getRestClientWithoutBase() {
		return restClientWithoutBase;
	}

	public String getWebContent(String path) {
		logger.info("Getting web content for path {}", path);
		return new String(getWebContentInternal(path), StandardCharsets.UTF_8);
	}
	
	public byte[] getWebContentBinary(String path) {
		return getWebContentInternal(path);
	}
	
	/**
	 * Opens the frontdoor URL first so the web client holds a browser session, then fetches the
	 * path. A body that contains a redirect to the server URL with ec=302 raises
	 * InvalidSessionException. The lack-of-access message becomes a BusinessException, and other
	 * non-business failures are wrapped in SystemException.
	 */
	private byte[] getWebContentInternal(String path) {
		 try {
			 HttpResponse resp = restClientWeb.httpGetResponse(getSalesforceUrlInternal(
					 Dtils.mapOf("retURL", "/")), null);
			resp = restClientWeb.httpGetResponse(path, null);
			byte[] bytes = restClientWeb.getResponseBodyBytes(resp);
			String content = new String(bytes, StandardCharsets.UTF_8);

			if (content
					.contains(new StringBuilder("window.location.href ='").append(sfdcSession.getServerUrl()).append("?ec=302").toString())
					|| content.contains(new StringBuilder("SfdcApp.projectOneNavigator.handleRedirect('").append(sfdcSession.getServerUrl()).append("?ec=302").toString())
					|| content.contains(new StringBuilder("window.location.replace('").append(sfdcSession.getServerUrl()).append("?ec=302").toString())) {
				throw new InvalidSessionException();
			}

			return bytes;
		}
		catch(HttpException e) {
			if(e.getBody().contains("You do not have the level of access necessary to perform the operation you requested")) {
				throw new BusinessException("Authorization Error: You do not have the level"
						+ " of access necessary to perform the operation you requested");
			}
			else {
				throw e;
			}
		}
		catch(BusinessException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new SystemException(new StringBuilder("Exception while getting web content at ").append(path).toString(), e);
		}
	}
	
	/**
	 * Appends each parameter as &key=value with no URL encoding. With retURL "/", the URL ends in
	 * frontdoor.jsp?sid=<session id>&retURL=/.
	 */
	public String getSalesforceUrlInternal(Map<String, String> parms) {
		StringBuilder sb = new StringBuilder();
		if(parms != null) {
			for(String key : parms.keySet()) {
				sb.append("&").append(key).append("=").append(parms.get(key));
			}
		}

		String url = new StringBuilder("https://").append(sfdcSession.getInstanceId())
				.append(".salesforce.com/secur/frontdoor.jsp?sid=")
				.append(sfdcSession.getSessionId())
				.append(sb.toString()).toString();
		
		return url;
	}

	/**
	 * Uses the same frontdoor step, then streams the response body into the file, creating parent
	 * folders first. Unlike the byte version, it does not check the body for a redirect.
	 */
	public File getWebContentBinary(String path, File file) {
		 try {
			 HttpResponse resp = restClientWeb.httpGetResponse(getSalesforceUrlInternal(
					 Dtils.mapOf("retURL", "/")), null);
			 
			resp = restClientWeb.httpGetResponse(path, null);
			file.getParentFile().mkdirs();
			
			FileOutputStream fo = new FileOutputStream(file);
			IOUtils.copy(resp.getEntity().getContent(), fo);
			Dtils.runQuietly(fo::close);
			return file;
		}
		catch(HttpException e) {
			if(e.getBody().contains("You do not have the level of access necessary to perform the operation you requested")) {
				throw new BusinessException("Authorization Error: You do not have the level"
						+ " of access necessary to perform the operation you requested");
			}
			else {
				throw e;
			}
		}
		catch(BusinessException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new SystemException(new StringBuilder("Exception while getting web content at ").append(path).toString(), e);
		}
	}
	
	/**
	 * A batch size of 2000 gives the header value "batchSize=2000".
	 */
	private Map<String, Object> getBatchSizeHeaders(int batchSize) {
		Map<String, Object> headers = new HashMap<>();
		headers.put("Sforce-Query-Options", new StringBuilder("batchSize=").append(batchSize).toString());
		
		return headers;
	}

	/**
	 * Shuts down the shared enrichment pool for all connections and waits up to 30 seconds for
	 * running tasks.
	 */
	public static void close() {
		if(executorService != null) {
			executorService.shutdown();
			Dtils.runQuietly(() -> executorService.awaitTermination(30, TimeUnit.SECONDS));
		}
	}

	public AsyncSoql executeAsyncSoql(AsyncSoql soql, IProgressMonitor monitor) {
		return partnerRestApi.executeAsyncSoql(soql);
	}

	public List<AsyncSoql> getAsyncSoqls(IProgressMonitor monitor) {
		return partnerRestApi.getAsyncSoqls().asyncQueries;
	}

	public String cancelAsyncSoql(String jobId, IProgressMonitor monitor) {
		return partnerRestApi.cancelAsyncSoql(jobId);
	}

	public SfdcPartnerRestApi getPartnerRestApi() {
		return partnerRestApi;
	}

	/**
	 * Keeps the server's order as a 0-based order field. The object type comes from each record's
	 * attributes map.
	 */
	public List<RecentRecord> getRecentRecords() {
		List<SfdcRecentRecord> recentRecords = partnerRestApi.getRecentRecords();
		AtomicInteger index = new AtomicInteger();
		return recentRecords.stream()
			.map(it -> {
				RecentRecord rec = new RecentRecord();
				rec.sobject = String.valueOf(it.attributes.get("type"));
				rec.name = it.Name;
				rec.id = it.Id;
				rec.order = index.getAndIncrement();
				return rec;
			})
			.collect(Collectors.toList());
	}
}
