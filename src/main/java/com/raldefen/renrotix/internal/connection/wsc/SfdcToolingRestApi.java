/*
 * Runs queries against a tooling REST endpoint, using the session ID as a bearer token. The
 * constructor calls initApi once to build a RestClient with the authorization and call-options
 * headers. query sends a URL-encoded query to /query and wraps any failure in a BusinessException.
 * queryMore fetches a next-records path appended to the session's server URL, and queryAllRecords
 * chains the two until a response reports done.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.model.SoqlResponse;
import com.raldefen.renrotix.internal.restclient.RestClient;

import java.util.Map;

public class SfdcToolingRestApi extends SfdcBaseApi {

	private RestClient restClient;

	public SfdcToolingRestApi(Connection connection, SfdcSession sfdcSession) {
		super(connection, sfdcSession);
		// initApi reads sfdcSession, so it is called only after the super constructor has run.
		initApi();
	}

	@Override
	protected void initApi() {
		Map<String, String> headers = Dtils
				.mapOf("Authorization", "Bearer " + sfdcSession.getSessionId(), "Sforce-Call-Options",
						"client=" + ReleaseInfo.SFDC_CLIENT_NAME);

		restClient = new RestClient(sfdcSession.getToolingRestUrl(), headers);
	}

	public SoqlResponse queryAllRecords(String soql, Map<String, Object> headers) {
		SoqlResponse respToReturn = query(soql, headers);

		SoqlResponse query = respToReturn;

		// Each later page's records are appended to the first response's records list, so the
		// returned object is the first page grown to hold all pages. For example, pages of 2000,
		// 2000 and 500 records return one response holding 4500 records. addAll needs getRecords
		// to return a modifiable list.
		while (!query.isDone()) {
			query = queryMore(query.getNextRecordsUrl(), headers);
			respToReturn.getRecords().addAll(query.getRecords());
		}

		return respToReturn;
	}

	public SoqlResponse query(String soql, Map<String, Object> headers) {
		try {
			return execute("Execute Soql", () -> {
				return restClient.httpGet("/query?q=" + Dtils.urlEncode(soql), headers, SoqlResponse.class);
			}).convertToCaseInSensitiveFields();
		} catch (Exception e) {
			// Every failure inside execute, including HTTP errors, is rethrown as a
			// BusinessException that keeps the original message and cause.
			throw new BusinessException(
					"Error executing soql using tooling api. Please check if Object is supported in Tooling Api. If you didn't intentd to use Tooling Api, uncheck the option 'Force use Tooling Api' in Toolbar Options. ["
							+ e.getMessage() + "]",
					e);
		}
	}

	public SoqlResponse queryMore(String nextPageUrl, Map<String, Object> headers) {
		return restClient.httpGet(connection.getSfdcSession().getServerUrl() + nextPageUrl, headers,
				SoqlResponse.class).convertToCaseInSensitiveFields();
	}
}
