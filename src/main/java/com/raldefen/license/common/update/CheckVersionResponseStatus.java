/*
 * Single constant; CheckVersionResponse.isAvailable compares status against it.
 */
package com.raldefen.license.common.update;

public enum CheckVersionResponseStatus {
	available
}
