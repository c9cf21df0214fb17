package com.raldefen.dataloader.common.restclient;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.SkipObfuscation;

import org.apache.http.HttpStatus;

@SkipObfuscation
public class HttpException extends BusinessException {
    
    private String url;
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
    
    /**
     * If the calling http service had send a Http Request with {@code If-Modified} headers and the service responded with
     * 304 NotModified, this method will return true.
     */
    public boolean isNotModified() {
        if (status == HttpStatus.SC_NOT_MODIFIED) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true if the called API returned 403 status code
     */
    public boolean isForbidden() {
        if (status == HttpStatus.SC_FORBIDDEN) {
            return true;
        } else {
            return false;
        }
    }
    
}
