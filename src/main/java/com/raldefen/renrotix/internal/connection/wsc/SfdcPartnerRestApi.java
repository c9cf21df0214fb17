/*
 * Reads and writes through a SfdcRestClient bound to the session's REST URL, and wraps every
 * public method except checkSession in execute under a display name. Short paths such as /query or
 * /sobjects are passed relative to that URL. Paging calls instead join the server URL with the
 * nextRecordsUrl the server returned. JSON answers pass through get and getObject into model
 * classes via the shared JsonMapper, while POST and DELETE call restClient directly. SOQL results
 * get case-insensitive field names before they are returned.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.renrotix.internal.asyncsoql.model.SfdcGetAsyncSoqlsResponse;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.GetListViewsResponse;
import com.raldefen.renrotix.internal.connection.model.ListViewDescribeResponse;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.model.SingleRecordResponse;
import com.raldefen.renrotix.internal.connection.model.SobjectRecordCounts;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.connection.model.SoqlResponse;
import com.raldefen.renrotix.internal.connection.model.SoslResponse;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.sfdc.model.SfdcRecentRecord;
import com.raldefen.renrotix.internal.restclient.SfdcRestClient;
import com.raldefen.renrotix.internal.soqlexplain.model.SoqlExplain;

import java.util.List;
import java.util.Map;

/**
 * Partner REST API (/services/data/vXX.X) of a connection. Each call is tracked and retried after
 * a new login when the session has expired.
 */
public class SfdcPartnerRestApi extends SfdcBaseApi {

	private final JsonMapper jsonMapper = JsonMapper.INSTANCE;
	private SfdcRestClient restClient;

	public SfdcPartnerRestApi(Connection connection, SfdcSession sfdcSession) {
		super(connection, sfdcSession);
		initApi();
	}

	@Override
	protected void initApi() {
		// The client is bound to the REST URL here, so the paths used below start after it.
		restClient = new SfdcRestClient(connection, sfdcSession.getRestUrl(), false);
	}

	/**
	 * With rawOutput the response JSON is kept on the result as well.
	 */
	public SoqlResponse query(String soql, boolean queryAll, boolean rawOutput, Map<String, Object> headers) {
		return execute("Execute Soql", () -> {
			// queryAll also returns deleted and archived rows. The SOQL is URL-encoded into the q
			// parameter, and headers pass through unchanged.
			String json = get((queryAll ? "/queryAll?q=" : "/query?q=") + Dtils.urlEncode(soql), headers);
			SoqlResponse resp = jsonMapper.toObject(json, SoqlResponse.class);
			if (rawOutput) {
				// The raw JSON is attached before the field conversion, so it keeps the server's
				// original casing.
				resp.setRawResponse(json);
			}
			return resp.convertToCaseInSensitiveFields();
		});
	}

	/**
	 * nextRecordsUrl is the server relative path given by the previous page.
	 */
	public SoqlResponse queryMore(String nextRecordsUrl, Map<String, Object> headers) {
		// The path is joined to the server URL, not the REST URL, because nextRecordsUrl already
		// starts at the server root.
		return execute("Execute Soql Next Batch",
				() -> getObject(sfdcSession.getServerUrl() + nextRecordsUrl, headers, SoqlResponse.class).convertToCaseInSensitiveFields());
	}

	public SoslResponse search(String sosl) {
		return execute("Execute Sosl", () -> getObject("/search?q=" + Dtils.urlEncode(sosl), null, SoslResponse.class));
	}

	public SoqlExplain explain(String soql) {
		// The explain parameter takes the SOQL text and returns the query plan instead of rows.
		return execute("Explain Soql", () -> getObject("/query?explain=" + Dtils.urlEncode(soql), null, SoqlExplain.class));
	}

	public SingleRecordResponse getRecord(String sobject, String id) {
		// sobject and id go into the path as given, without URL encoding.
		return execute("Get Record", () -> getObject("/sobjects/" + sobject + "/" + id, null, SingleRecordResponse.class));
	}

	/**
	 * An If-Modified-Since header can make the server answer 304, which comes back as HttpException.
	 */
	public SobjectDetails describeSobject(String sobject, Map<String, Object> headers) {
		return execute("Describe Sobject", () -> getObject("/sobjects/" + sobject + "/describe", headers, SobjectDetails.class));
	}

	public SobjectsList listSobjects(Map<String, Object> headers) {
		return execute("Describe Global", () -> getObject("/sobjects", headers, SobjectsList.class));
	}

	public SobjectRecordCounts getRecordCounts() {
		// Row counts per sobject, taken from the limits resource.
		return execute("Get Record Counts", () -> getObject("/limits/recordCount", null, SobjectRecordCounts.class));
	}

	public GetListViewsResponse listListviews(String sobject) {
		return execute("List Listviews", () -> getObject("/sobjects/" + sobject + "/listviews", null, GetListViewsResponse.class));
	}

	public GetListViewsResponse listListviewsNextBatch(String nextRecordsUrl) {
		// Uses the same paging scheme as queryMore: the next page path is joined to the server
		// URL.
		return execute("List Listviews",
				() -> getObject(sfdcSession.getServerUrl() + nextRecordsUrl, null, GetListViewsResponse.class));
	}

	public ListViewDescribeResponse describeListview(String sobject, String listViewId) {
		return execute("Describe Listview", () -> getObject("/sobjects/" + sobject + "/listviews/" + listViewId + "/describe",
				null, ListViewDescribeResponse.class));
	}

	/**
	 * The raw JSON of the org limits.
	 */
	public String getOrgLimits() {
		return execute("Get Org Limits", () -> get("/limits", null));
	}

	public List<SfdcRecentRecord> getRecentRecords() {
		// The /recent answer is a JSON array, so it is read with toList rather than getObject.
		return execute("Get Recent Records", () -> jsonMapper.toList(get("/recent", null), SfdcRecentRecord.class));
	}

	public AsyncSoql executeAsyncSoql(AsyncSoql soql) {
		// The AsyncSoql is sent as the JSON body, and the job the server returns is parsed into a
		// new AsyncSoql.
		return execute("Execute Async Soql",
				() -> jsonMapper.toObject(restClient.call("POST", "/async-queries", null, jsonMapper.toJson(soql)), AsyncSoql.class));
	}

	public SfdcGetAsyncSoqlsResponse getAsyncSoqls() {
		return execute("Get Async Soqls", () -> getObject("/async-queries", null, SfdcGetAsyncSoqlsResponse.class));
	}

	public String cancelAsyncSoql(String jobId) {
		// Returns the raw DELETE response body, and jobId is appended without encoding.
		return execute("Cancel Async Soql", () -> restClient.call("DELETE", "/async-queries/" + jobId, null, null));
	}

	/**
	 * A cheap call (the list of REST resources) that fails with InvalidSessionException when the
	 * session is no longer valid. Called directly, not through execute: a dataload or DML run
	 * checks the session on the UI thread before it starts.
	 */
	public String checkSession() {
		// An empty path requests the REST URL itself.
		return get("", null);
	}

	private String get(String url, Map<String, Object> headers) {
		// Each GET sends no body, and headers may be null as many callers pass.
		return restClient.call("GET", url, headers, null);
	}

	private <T> T getObject(String url, Map<String, Object> headers, Class<T> cls) {
		// Shared by every typed GET: it fetches the text, then parses it into cls.
		return jsonMapper.toObject(get(url, headers), cls);
	}
}
