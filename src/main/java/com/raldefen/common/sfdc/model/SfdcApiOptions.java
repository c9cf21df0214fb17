package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.network.NetworkConfig;

/**
 * Settings of the SOAP connections opened to Salesforce.
 */
public class SfdcApiOptions {
	private NetworkConfig networkConfig;

	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	public SfdcApiOptions setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
		return this;
	}
}
