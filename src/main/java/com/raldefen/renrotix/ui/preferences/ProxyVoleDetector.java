package com.raldefen.renrotix.ui.preferences;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;

/**
 * A proxy detector that uses the Proxy Vole library to detect the proxy
 * 
 *
 */
public class ProxyVoleDetector extends ProxyDetector
{
	public ProxyVoleDetector() 
	{
		super();
	}

	/**
	 * Called from the inherited constructor, so detection always uses Proxy Vole's default search
	 * instead of the JDK default selector.
	 */
	@Override
	protected ProxySelector getProxySelector() 
	{
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
		return proxySearch.getProxySelector();
	}
}
