/*
 * Holds a token refresh reply in public snake_case fields with no accessors; every field starts
 * null.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;

public class RefreshTokenResponse implements JsonSerializable {

	public String access_token;
	public String instance_url;
	public String id;
	public String issued_at;
	public String signature;
}
