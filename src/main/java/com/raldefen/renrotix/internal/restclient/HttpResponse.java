/*
 * Mutable holder filled through chained setters that each return the same instance.
 * SfdcRestClient.execute copies status, headers and body into it, so callers can read them after
 * the underlying response has been consumed.
 */
package com.raldefen.renrotix.internal.restclient;

import java.util.HashMap;
import java.util.Map;

/**
 * A response read in full: status, headers and the raw body bytes.
 */
public class HttpResponse {
    private String statusLine;
    private String statusReason;
    private int statusCode;
    /**
     * Starts as an empty map, but setHeaders may replace it with null, which getContentType
     * tolerates. execute keeps the server's casing, and a repeated header keeps only its last
     * value.
     */
    private Map<String, String> headers = new HashMap<>();
    private byte[] body;

    public String getStatusLine() {
        return statusLine;
    }

    public HttpResponse setStatusLine(String statusLine) {
        this.statusLine = statusLine;
        return this;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public HttpResponse setStatusReason(String statusReason) {
        this.statusReason = statusReason;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public byte[] getBody() {
        return body;
    }

    public HttpResponse setBody(byte[] body) {
        // The array is stored as given, not copied, so later changes made by the caller show
        // through.
        this.body = body;
        return this;
    }

    /**
     * The Content-Type header, matched ignoring case; null when the response has none.
     */
    public String getContentType() {
        // Scans every entry because the map itself is case-sensitive. If several keys differ only
        // in case, the first one in HashMap iteration order wins, and that order is unspecified.
        return headers == null ? null : headers.entrySet().stream().filter(e -> "Content-Type".equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
