package com.raldefen.dataloader.dao.sfdc.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcApi;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.dao.sfdc.SfdcConnection;
import com.raldefen.dataloader.dao.sfdc.SfdcConnectionImpl;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Salesforce org used by a dataload. The app stores the session of its connection in the
 * properties session_id, server_url (the partner SOAP url) and org_type; init opens the
 * connections on that session.
 */
public class SfdcDataSource extends DataSource {
	// e.g. https://host/services/Soap/u/58.0/00D000000000001
	private static final Pattern PARTNER_URL = Pattern.compile("(.*/services/Soap/)u(/(\\d+(\\.\\d+)?).*)");

	private transient RunMonitor monitor;
	private transient SfdcConnection connection;
	private transient SfdcApi api;

	public SfdcDataSource() {
		setType(DataSourceType.sfdc);
	}

	/**
	 * The monitor counts the API calls of the connection; set it before init.
	 */
	public SfdcDataSource setRunProgressMonitor(RunMonitor monitor) {
		this.monitor = monitor;
		return this;
	}

	@Override
	public boolean isInitialized() {
		return connection != null;
	}

	@Override
	public DataSource init(NetworkConfig networkConfig) {
		SfdcSession session = createSession();
		connection = new SfdcConnectionImpl(getName(), monitor, networkConfig, () -> session);
		api = new SfdcApi(() -> session, new SfdcApiOptions().setNetworkConfig(networkConfig));
		return this;
	}

	/**
	 * The metadata url and API version are derived from the partner url.
	 */
	private SfdcSession createSession() {
		String sessionId = getString("session_id");
		String serverUrl = getString("server_url");
		if (Dtils.isBlank(sessionId) || Dtils.isBlank(serverUrl)) {
			throw new BusinessException("Session id or server url is missing for Salesforce data source [" + getName() + "]");
		}
		Matcher matcher = PARTNER_URL.matcher(serverUrl.trim());
		if (!matcher.matches()) {
			throw new BusinessException("Server url [" + serverUrl + "] of Salesforce data source [" + getName() + "] is not a partner url");
		}
		SfdcSession session = new SfdcSession().setSessionId(sessionId).setPartnerUrl(serverUrl)
				.setMetadataUrl(matcher.group(1) + "m" + matcher.group(2)).setVersion(Double.parseDouble(matcher.group(3)));
		String orgType = getString("org_type");
		return Dtils.isBlank(orgType) ? session : session.setOrgType(OrgType.valueOf(orgType));
	}

	public SfdcConnection getConnection() {
		return connection;
	}

	public SfdcApi getApi() {
		return api;
	}
}
