/*
 * Pairs an OAuth status with an SfdcSession. getLoginResponse and setLoginResponse2 both work on
 * the loginResponse2 field, and the setters return this so calls can be chained.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.license.common.oauth.OAuthStatusResponse;

public class OAuthInitResponse implements JsonSerializable {
	private OAuthStatusResponse oauthStatus;
	/**
	 * Null until setLoginResponse2 is called.
	 */
	private SfdcSession loginResponse2;

	public OAuthStatusResponse getOauthStatus() {
		return oauthStatus;
	}

	public OAuthInitResponse setOauthStatus(OAuthStatusResponse oauthStatus) {
		this.oauthStatus = oauthStatus;
		return this;
	}

	public SfdcSession getLoginResponse() {
		return loginResponse2;
	}

	public OAuthInitResponse setLoginResponse2(SfdcSession loginResponse2) {
		this.loginResponse2 = loginResponse2;
		return this;
	}

}
