package com.raldefen.renrotix.internal.restclient.model;

/**
 * HTTP methods the rest client can send. UNKNOWN is rejected by RestClient.execute.
 */
public enum HttpMethod {
    DELETE, GET, HEAD, OPTIONS, PATCH, POST, PUT, UNKNOWN
}
