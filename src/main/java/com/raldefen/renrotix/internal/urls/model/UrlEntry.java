package com.raldefen.renrotix.internal.urls.model;

/**
 * A named custom URL. Record URLs belong to one object and may use the record id as a variable;
 * connection URLs are opened for a connection. A URL not starting with http is a path on the
 * org's instance.
 */
public class UrlEntry {
	private String name;
	private UrlType type = UrlType.record;
	private String sobject;
	private String url;

	public String getName() {
		return name;
	}

	public UrlEntry setName(String name) {
		this.name = name;
		return this;
	}

	public UrlType getType() {
		return type;
	}

	public UrlEntry setType(UrlType type) {
		this.type = type;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public UrlEntry setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public UrlEntry setUrl(String url) {
		this.url = url;
		return this;
	}

	public boolean isConnUrl() {
		return type == UrlType.connection;
	}
}
