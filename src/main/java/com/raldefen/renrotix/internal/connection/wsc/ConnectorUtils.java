/*
 * Builds the WSC connector configuration used by the SOAP API wrappers. It starts from a
 * RenrotixConnectorConfig, adds proxy settings when a proxy is known, and sets the custom JDK
 * transport, compression and timeouts from preferences.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.renrotix.internal.connection.CustomJdkHttpTransport;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.ProxyProvider;
import com.sforce.ws.ConnectorConfig;

public class ConnectorUtils {

	public static ConnectorConfig newConnectorConfig() {

		ConnectorConfig config = new RenrotixConnectorConfig();
		
		NetworkConfig proxyInfo = ProxyProvider.INSTANCE.getProxyInfo();
		if(proxyInfo != null) {
			config.setProxy(proxyInfo.getProxyHost(), proxyInfo.getProxyPort());
			config.setProxyUsername(proxyInfo.getProxyUsername());
			config.setProxyPassword(proxyInfo.getProxyPassword());
		}
		
		// The certificate flag is set through a static call on the transport class before that
		// class is registered, so it reaches every connection using this transport, not just this
		// config.
		CustomJdkHttpTransport.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());
		config.setTransport(CustomJdkHttpTransport.class);
		config.setCompression(true);
		// Preferences hold seconds and the config takes milliseconds, so a 30 second preference
		// becomes 30000.
		config.setConnectionTimeout(Preferences.getConnectionTimeoutSecs()*1000);
		config.setReadTimeout(Preferences.getReadTimeoutSecs()*1000);
		return config;
	}  

}
