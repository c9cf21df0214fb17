/*
 * Finds a proxy when it is constructed and keeps its host and port as strings. The constructor
 * gets a ProxySelector from the overridable getProxySelector and asks it which proxies apply to
 * one fixed https URI. It records the address of each non-direct result, and toString summarizes
 * the outcome.
 */
package com.raldefen.renrotix.ui.preferences;

import com.raldefen.common.core.exception.SysEx;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Proxy Detector class that detects the proxy from the environment
 * 
 *
 */
public class ProxyDetector 
{
	/**
	 * Stays null when no selector is available, no proxies are returned, or every returned proxy
	 * has a null address.
	 */
	private String host = null;
	private String port = null;
	
	/**
	 * Constructor that detects the proxy from the environment
	 */
	public ProxyDetector()
	{
		// Sets a JVM-wide system property, which affects every later use of the default
		// ProxySelector in the process and not just this instance.
		System.setProperty("java.net.useSystemProxies", "true");
		
		try 
		{
			ProxySelector proxySelector = getProxySelector();
			if(proxySelector == null)
				return;
			
			// Only this one URI is asked about, so a proxy that the environment applies to other
			// hosts or schemes may not be reported.
			List<Proxy> proxies = proxySelector.select(new URI("https://www.google.com/"));

		    if (proxies == null) 
		    		return;

		    Iterator<Proxy> iter = proxies.iterator();

		    while (iter.hasNext()) 
		    {
			    Proxy proxy = iter.next();
			
			    InetSocketAddress addr = (InetSocketAddress) proxy.address();
			
			    if (addr != null) 
			    {
			    			// Every proxy with an address overwrites the previous host and port,
			    			// so the last one in the list wins. Direct connections have a null
			    			// address and are skipped.
			    			host = addr.getHostName();
			    			port = String.valueOf(addr.getPort());
			    }
		    }
		} 
		catch (URISyntaxException e) 
		{
			throw SysEx.handle(e);
		}
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialized and must not depend on them.
	 */
	protected ProxySelector getProxySelector() {
		return ProxySelector.getDefault();
	}
	
	public String getHost() 
	{
		return host;
	}

	public String getPort() 
	{
		return port;
	}
	
	@Override
	public String toString()
	{
		// A blank host gives "No Proxy Detected". Otherwise the result is host and port joined by
		// a colon, e.g. host h on port 8080 gives "h:8080".
		return StringUtils.isBlank(host) ? "No Proxy Detected" : (host + ":" + port);
	}

}
