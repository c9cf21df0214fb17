package com.raldefen.common.restclient;

import com.raldefen.common.core.network.NetworkConfig;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Timeouts and proxy of a {@link DefaultRestClient}.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RestClientConfig {
	private int connectTimeoutMs = 30_000;
	private int socketTimeoutMs = 120_000;
	private NetworkConfig networkConfig;
}
