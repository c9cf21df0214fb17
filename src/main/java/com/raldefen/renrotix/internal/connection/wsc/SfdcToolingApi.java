/*
 * Wraps a Salesforce Tooling SOAP connection for one session. The constructor builds the
 * connection right away, and every public call after that reuses it. Each call is handed to the
 * inherited execute together with a label. save sorts the records into those to create and those
 * to update, sends each group in one call, and merges the two result lists back into the caller's
 * order.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.sforce.soap.tooling.Connector;
import com.sforce.soap.tooling.DeleteResult;
import com.sforce.soap.tooling.DescribeGlobalResult;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.sforce.soap.tooling.SaveResult;
import com.sforce.soap.tooling.ToolingConnection;
import com.sforce.soap.tooling.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tooling SOAP API (/services/Soap/T/&lt;version&gt;) of a connection.
 */
public class SfdcToolingApi extends SfdcBaseApi {

	private ToolingConnection api;

	public SfdcToolingApi(Connection connection, SfdcSession sfdcSession) {
		super(connection, sfdcSession);
		initApi();
	}

	@Override
	protected void initApi() {
		try {
			ConnectorConfig config = ConnectorUtils.newConnectorConfig();
			// A Tooling SOAP URL from the session wins. Otherwise the URL is built from the server
			// URL and the version; for example, a version of 58.0 gives serverUrl +
			// "/services/Soap/T/58.0".
			config.setServiceEndpoint(Dtils.isNotBlank(sfdcSession.getToolingSoapUrl()) ? sfdcSession.getToolingSoapUrl()
					: sfdcSession.getServerUrl() + "/services/Soap/T/" + sfdcSession.getVersion());
			config.setSessionId(sfdcSession.getSessionId());
			api = Connector.newConnection(config);
		} catch (Exception e) {
			// Any failure in building the connection surfaces as a SystemException, and api stays
			// null.
			throw new SystemException("Exception while initing tooling api", e);
		}
	}

	public DescribeGlobalResult describeGlobal() {
		return execute("Tooling Describe Global", () -> api.describeGlobal());
	}

	public DescribeSObjectResult describeSObject(String sobject) {
		return execute("Tooling Describe Sobject", () -> api.describeSObject(sobject));
	}

	public List<SaveResult> insert(List<? extends SObject> records) {
		return Arrays.asList(execute("Tooling Insert", () -> api.create(records.toArray(new SObject[0]))));
	}

	public List<SaveResult> update(List<? extends SObject> records) {
		return Arrays.asList(execute("Tooling Update", () -> api.update(records.toArray(new SObject[0]))));
	}

	/**
	 * Records without id are inserted, the others updated. Results keep the order of records.
	 */
	public List<SaveResult> save(List<? extends SObject> records) {
		List<SObject> inserts = new ArrayList<>();
		List<SObject> updates = new ArrayList<>();
		records.forEach(rec -> (Dtils.isBlank(rec.getId()) ? inserts : updates).add(rec));
		// An empty group makes no API call, so a list with only new records never calls update.
		List<SaveResult> inserted = inserts.isEmpty() ? new ArrayList<>() : insert(inserts);
		List<SaveResult> updated = updates.isEmpty() ? new ArrayList<>() : update(updates);
		List<SaveResult> results = new ArrayList<>();
		int i = 0, u = 0;
		for (SObject rec : records) {
			// Results from each group are consumed in order. Example: records [A no id, B id, C no
			// id] give inserted [r0, r1] and updated [s0], so results are [r0, s0, r1].
			results.add(Dtils.isBlank(rec.getId()) ? inserted.get(i++) : updated.get(u++));
		}
		return results;
	}

	public List<DeleteResult> delete(List<String> ids) {
		return Arrays.asList(execute("Tooling Delete", () -> api.delete(ids.toArray(new String[0]))));
	}
}
