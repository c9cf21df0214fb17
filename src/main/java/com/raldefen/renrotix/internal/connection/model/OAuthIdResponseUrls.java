package com.raldefen.renrotix.internal.connection.model;

/**
 * The "urls" block of the OAuth identity response. Each url may hold a "{version}" placeholder.
 */
public class OAuthIdResponseUrls {
	private String metadata;
	private String partner;
	private String rest;

	public String getMetadata() {
		return metadata;
	}

	public String getPartner() {
		return partner;
	}

	public String getRest() {
		return rest;
	}
}
