package com.raldefen.renrotix.ui.preferences;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to provide the proxy configuration information from the Preference.
 * It also auto detects the proxy if the preferences "detect proxy" option is chosen
 * 
 *
 */
public class ProxyProvider
{
	private static final RenrotixLogger logger = new RenrotixLogger(ProxyProvider.class.getName());
	/**
	 * Built when the class loads, so proxy detection runs on first use. reinit replaces the
	 * instance.
	 */
	public static ProxyProvider INSTANCE = new ProxyProvider();
	private static final int DEFAULT_PROXY_PORT = 8888; 
	private NetworkConfig proxyInfo = null;

	/**
	 * Constructor to create the Proxy Provider singleton
	 */
	private ProxyProvider()
	{
		StopWatch sw = new StopWatch();
		this.proxyInfo = new NetworkConfig();
		
		if(Preferences.isProxyAutoDetect())
		{
			ProxyVoleDetector proxyVoleDetector = new ProxyVoleDetector();
			String host = proxyVoleDetector.getHost();
			if(StringUtils.isNotBlank(host))
			{
				this.proxyInfo.setProxyHost(host);
				// Falls back to 8888 when the port is missing or not a number.
				this.proxyInfo.setProxyPort(Dtils.parseInt(proxyVoleDetector.getPort(), DEFAULT_PROXY_PORT));
			}
		}
		else
		{
			this.proxyInfo.setProxyHost(Preferences.getProxyHost());
			this.proxyInfo.setProxyPort(Dtils.parseInt(Preferences.getProxyPort(), DEFAULT_PROXY_PORT));
		}
		
		// Empty credentials become null.
		this.proxyInfo.setProxyUsername(Dtils.nullIfEmpty(Preferences.getProxyUsername()));
		this.proxyInfo.setProxyPassword(Dtils.nullIfEmpty(Preferences.getProxyPassword()));
		
		// Without a host the whole config, credentials included, becomes null, which callers
		// receive as "no proxy".
		this.proxyInfo = StringUtils.isBlank(this.proxyInfo.getProxyHost()) ? null : this.proxyInfo;
		
		logger.info("Identified proxy configuration is " + this.proxyInfo + " in " + sw);
	}
	
	/**
	 * Returns the Connection specific proxy information from Preferences. 
	 * If the global settings is to detect the Proxy, then this will do the proxy detection also.
	 * 
	 * @return
	 */
	public NetworkConfig getProxyInfo()
	{
		return this.proxyInfo;
	}
	
	/**
	 * Reinitializes this singleton provider
	 */
	public static void reinit()
	{
		// Preferences are read only in the constructor, so a new instance is needed for changes to
		// take effect.
		INSTANCE = new ProxyProvider();
	}
}
