/*
 * Wraps a PartnerConnection built from the session's partner URL and session id, and runs each
 * operation through the inherited execute under a display name. Record create, update and delete
 * send the whole list in one call, with no batching. They return the per-record results as a
 * fixed-size list. Query and queryMore page with the SOAP query locator. resetPassword changes a
 * header on the shared connection only for the length of its own call.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Partner SOAP API of a connection (record DML, describe global, query over SOAP, sessions).
 */
public class SfdcPartnerApi extends SfdcBaseApi {

	private PartnerConnection api;

	public SfdcPartnerApi(Connection connection, SfdcSession sfdcSession) {
		super(connection, sfdcSession);
		initApi();
	}

	@Override
	protected void initApi() {
		try {
			ConnectorConfig config = ConnectorUtils.newConnectorConfig();
			config.setServiceEndpoint(sfdcSession.getPartnerUrl());
			config.setSessionId(sfdcSession.getSessionId());
			api = new PartnerConnection(config);
			// The null second argument leaves the default namespace unset.
			api.setCallOptions(ReleaseInfo.SFDC_CLIENT_NAME, null);
			api.setSessionHeader(sfdcSession.getSessionId());
		} catch (Exception e) {
			throw new SystemException("Exception while initing partner api", e);
		}
	}

	public List<SaveResult> create(List<SObject> records) {
		return Arrays.asList(execute("Create Records", () -> api.create(records.toArray(new SObject[0]))));
	}

	public List<SaveResult> update(List<SObject> records) {
		return Arrays.asList(execute("Update Records", () -> api.update(records.toArray(new SObject[0]))));
	}

	public List<DeleteResult> delete(List<String> ids) {
		return Arrays.asList(execute("Delete Records", () -> api.delete(ids.toArray(new String[0]))));
	}

	public DescribeGlobalResult describeGlobal() {
		return execute("Describe Global", () -> api.describeGlobal());
	}

	public QueryResult query(String soql) {
		return execute("Execute Soql", () -> api.query(soql));
	}

	/**
	 * queryLocator comes from the previous QueryResult while that result reports more rows to
	 * fetch.
	 */
	public QueryResult queryMore(String queryLocator) {
		return execute("Execute Soql Next Batch", () -> api.queryMore(queryLocator));
	}

	/**
	 * With sendEmail, Salesforce mails the new password to the user.
	 */
	public ResetPasswordResult resetPassword(String userId, boolean sendEmail) {
		return execute("Reset Password", () -> {
			// The third flag triggers the user email. The header sits on the shared connection, so
			// finally clears it even when the reset fails, and later calls do not carry it.
			api.setEmailHeader(false, false, sendEmail);
			try {
				return api.resetPassword(userId);
			} finally {
				api.clearEmailHeader();
			}
		});
	}

	public void invalidateSessions(List<String> sessionIds) {
		// The per-session results are dropped, and the method returns nothing.
		execute("Invalidate Sessions", () -> api.invalidateSessions(sessionIds.toArray(new String[0])));
	}

	public void logout() {
		execute("Logout", () -> api.logout());
	}
}
