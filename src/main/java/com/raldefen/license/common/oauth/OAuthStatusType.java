/*
 * Single constant, so a status of this type is available or null.
 */
package com.raldefen.license.common.oauth;

public enum OAuthStatusType {
	available
}
