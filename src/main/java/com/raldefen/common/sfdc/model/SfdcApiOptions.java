package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.network.NetworkConfig;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Settings of the SOAP connections opened to Salesforce.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SfdcApiOptions {
	private NetworkConfig networkConfig;
}
