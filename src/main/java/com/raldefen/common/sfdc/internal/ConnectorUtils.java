/*
 * Builds WSC partner, metadata and Bulk API connections that reuse an existing session id rather
 * than logging in. All three share newConfig, which sets the session id, the endpoint,
 * compression, fixed timeouts and an optional proxy taken from the options' network config.
 * Checked connector exceptions are passed to SysEx.handle, and what it returns is thrown.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens WSC connections on an existing session, through the configured proxy.
 */
public class ConnectorUtils {
	private static final int CONNECT_TIMEOUT_MS = 60_000;
	/**
	 * 10 × 60,000 ms = 600,000 ms, ten minutes per read.
	 */
	private static final int READ_TIMEOUT_MS = 10 * 60_000;

	public static PartnerConnection newPartnerConnection(SfdcApiOptions options, SfdcSession session) {
		try {
			return Connector.newConnection(newConfig(options, session, session.getPartnerUrl()));
		} catch (ConnectionException e) {
			throw SysEx.handle(e);
		}
	}

	public static MetadataConnection newMetadataConnection(SfdcApiOptions options, SfdcSession session) {
		try {
			return new MetadataConnection(newConfig(options, session, session.getMetadataUrl()));
		} catch (ConnectionException e) {
			throw SysEx.handle(e);
		}
	}

	/**
	 * The Bulk API endpoint is derived from the partner url, e.g.
	 * "https://x.my.salesforce.com/services/async/58.0".
	 */
	public static BulkConnection newBulkConnection(SfdcApiOptions options, SfdcSession session) {
		// No service endpoint is passed; the Bulk API uses only the REST endpoint set next.
		ConnectorConfig config = newConfig(options, session, null);
		config.setRestEndpoint(StringUtils.substringBefore(session.getPartnerUrl(), "/services/") + "/services/async/"
				+ session.getVersion());
		try {
			return new BulkConnection(config);
		} catch (AsyncApiException e) {
			throw SysEx.handle(e);
		}
	}

	private static ConnectorConfig newConfig(SfdcApiOptions options, SfdcSession session, String endpoint) {
		ConnectorConfig config = new ConnectorConfig();
		config.setSessionId(session.getSessionId());
		// Only set when given, which lets the bulk connection leave it unset.
		if (endpoint != null)
			config.setServiceEndpoint(endpoint);
		config.setCompression(true);
		config.setConnectionTimeout(CONNECT_TIMEOUT_MS);
		config.setReadTimeout(READ_TIMEOUT_MS);
		// Null options or a null network config mean a direct connection without a proxy.
		NetworkConfig net = options == null ? null : options.getNetworkConfig();
		if (net != null && StringUtils.isNotBlank(net.getProxyHost())) {
			config.setProxy(net.getProxyHost(), net.getProxyPort());
			// Credentials are set only with a non-blank username; the password is copied as it
			// stands, even if blank.
			if (StringUtils.isNotBlank(net.getProxyUsername())) {
				config.setProxyUsername(net.getProxyUsername());
				config.setProxyPassword(net.getProxyPassword());
			}
		}
		return config;
	}
}
