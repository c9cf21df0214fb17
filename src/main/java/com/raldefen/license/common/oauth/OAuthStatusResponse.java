/*
 * Carries the result of an OAuth login as a JSON body with chained setters that assign one field
 * each and return this. Every field starts null, so an unset response has no status and no tokens.
 */
package com.raldefen.license.common.oauth;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Outcome of an OAuth login: the tokens and identity URL once the status is available.
 */
public class OAuthStatusResponse implements JsonSerializable {
	/**
	 * Null until set; available is the only value OAuthStatusType defines, so no other status can
	 * be stored.
	 */
	private OAuthStatusType status;
	private String accessToken;
	private String refreshToken;
	private String instanceUrl;
	private String idUrl;

	public OAuthStatusType getStatus() { return status; }
	public OAuthStatusResponse setStatus(OAuthStatusType status) { this.status = status; return this; }

	public String getAccessToken() { return accessToken; }
	public OAuthStatusResponse setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }

	public String getRefreshToken() { return refreshToken; }
	public OAuthStatusResponse setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; return this; }

	public String getInstanceUrl() { return instanceUrl; }
	public OAuthStatusResponse setInstanceUrl(String instanceUrl) { this.instanceUrl = instanceUrl; return this; }

	public String getIdUrl() { return idUrl; }
	public OAuthStatusResponse setIdUrl(String idUrl) { this.idUrl = idUrl; return this; }
}
