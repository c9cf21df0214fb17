package com.raldefen.common.gapi;

import com.google.api.client.util.Key;

/**
 * The Google user an account is authorized for, as returned by the userinfo endpoint.
 */
public class OauthUser {
	@Key
	private String email;
	@Key
	private String name;

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}
}
