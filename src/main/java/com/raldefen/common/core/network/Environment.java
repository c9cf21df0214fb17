package com.raldefen.common.core.network;

/**
 * Server environment the application talks to.
 */
public enum Environment {
	local, dev, stg, prd
}
