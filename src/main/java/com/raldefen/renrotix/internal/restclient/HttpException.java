/*
 * Business exception that carries the URL, HTTP status and response body of a failed request. The
 * setters return this, so they can be chained after the constructor. isNotModified and isForbidden
 * test the stored status.
 */
package com.raldefen.renrotix.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;

public class HttpException extends BusinessException {
    private String url;
    /**
     * This stays 0 unless setStatus is called, so both status checks then return false.
     */
    private int status;
    private String body;

    public HttpException(String message) {
        super(message);
    }

    public int getStatus() {
        return status;
    }

    public HttpException setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getBody() {
        return body;
    }

    public HttpException setBody(String body) {
        this.body = body;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpException setUrl(String url) {
        this.url = url;
        return this;
    }

    public boolean isNotModified() {
        if (status == 304) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isForbidden() {
        if (status == 403) {
            return true;
        } else {
            return false;
        }
    }
}
