/*
 * Carries one user's identity details for the connection layer: user and organization ids, names,
 * email, a nested URL holder, an active flag, user type, language, locale and UTC offset. Every
 * setter stores its argument and returns the same instance, so a whole response can be filled in
 * one chained expression. Field names stay in snake_case, apart from utcOffset, and the getters
 * and setters copy those names, so renaming a field renames its accessors too.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;

public class OAuthIdResponse implements JsonSerializable {
	private String id;
	private String user_id;
	private String organization_id;
	private String username;
	private String display_name;
	private String email;
	private String first_name;
	private String last_name;
	/**
	 * Nested holder for the user's URLs; it stays null until setUrls is called.
	 */
	private OAuthIdResponseUrls urls;
	/**
	 * Boxed, so an unset flag stays null rather than defaulting to false; a caller that unboxes
	 * getActive must handle null.
	 */
	private Boolean active;
	private String user_type;
	private String language;
	private String locale;
	/**
	 * Boxed like active: null means no offset was set, which is different from an offset of zero.
	 */
	private Integer utcOffset;

	public String getId() {
		return id;
	}

	public OAuthIdResponse setId(String id) {
		this.id = id;
		return this;
	}

	public String getUser_id() {
		return user_id;
	}

	public OAuthIdResponse setUser_id(String user_id) {
		this.user_id = user_id;
		return this;
	}

	public String getOrganization_id() {
		return organization_id;
	}

	public OAuthIdResponse setOrganization_id(String organization_id) {
		this.organization_id = organization_id;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public OAuthIdResponse setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public OAuthIdResponse setDisplay_name(String display_name) {
		this.display_name = display_name;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public OAuthIdResponse setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getFirst_name() {
		return first_name;
	}

	public OAuthIdResponse setFirst_name(String first_name) {
		this.first_name = first_name;
		return this;
	}

	public String getLast_name() {
		return last_name;
	}

	public OAuthIdResponse setLast_name(String last_name) {
		this.last_name = last_name;
		return this;
	}

	public OAuthIdResponseUrls getUrls() {
		return urls;
	}

	public OAuthIdResponse setUrls(OAuthIdResponseUrls urls) {
		this.urls = urls;
		return this;
	}

	public Boolean getActive() {
		return active;
	}

	public OAuthIdResponse setActive(Boolean active) {
		this.active = active;
		return this;
	}

	public String getUser_type() {
		return user_type;
	}

	public OAuthIdResponse setUser_type(String user_type) {
		this.user_type = user_type;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public OAuthIdResponse setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getLocale() {
		return locale;
	}

	public OAuthIdResponse setLocale(String locale) {
		this.locale = locale;
		return this;
	}

	public Integer getUtcOffset() {
		return utcOffset;
	}

	public OAuthIdResponse setUtcOffset(Integer utcOffset) {
		this.utcOffset = utcOffset;
		return this;
	}
}
