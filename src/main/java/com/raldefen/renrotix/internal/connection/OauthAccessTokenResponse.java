/*
 * Holds the fields of an OAuth access token response as plain strings, and each setter returns the
 * same instance so calls can be chained. The field names keep the snake_case spelling of the
 * payload keys, and the class implements JsonSerializable.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.json.JsonSerializable;

//Response Payload - id, issued_at, scope, instance_url, token_type, refresh_token, access_token

public class OauthAccessTokenResponse implements JsonSerializable {
    private String id;
    /**
     * The issue time is kept as the text received, with no conversion to a date.
     */
    private String issued_at;
    private String scope;
    private String instance_url;
    private String token_type;
    /**
     * Kept as a string with no parsing; a response without a refresh token leaves it null.
     */
    private String refresh_token;
    private String access_token;

    public String getId() {
        return this.id;
    }

    /**
     * Setters return this so a response can be built in one chained expression, e.g. new
     * OauthAccessTokenResponse().setId(a).setScope(b).
     */
    public OauthAccessTokenResponse setId(String id) {
        this.id = id;
        return this;
    }

    public String getIssued_at() {
        return this.issued_at;
    }

    public OauthAccessTokenResponse setIssued_at(String issued_at) {
        this.issued_at = issued_at;
        return this;
    }

    public String getScope() {
        return this.scope;
    }

    public OauthAccessTokenResponse setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public String getInstance_url() {
        return this.instance_url;
    }

    public OauthAccessTokenResponse setInstance_url(String instance_url) {
        this.instance_url = instance_url;
        return this;
    }

    public String getToken_type() {
        return this.token_type;
    }

    public OauthAccessTokenResponse setToken_type(String token_type) {
        this.token_type = token_type;
        return this;
    }

    public String getRefresh_token() {
        return this.refresh_token;
    }

    public OauthAccessTokenResponse setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
        return this;
    }

    public String getAccess_token() {
        return this.access_token;
    }

    public OauthAccessTokenResponse setAccess_token(String access_token) {
        this.access_token = access_token;
        return this;
    }
}
