package com.raldefen.dataloader.common.restclient;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.SkipObfuscation;

import java.util.HashMap;
import java.util.Map;

@SkipObfuscation
public class RestClientOptions {
    
    /**
     * Connection timeout in seconds. This is how long the client will wait to get connected to the server
     */
    private int connectionTimeoutSecs;
    
    /**
     * Read timeout in seconds. This is how long the client will wait for the server to send the response
     * after connection
     */
    private int readTimeoutSecs;
    
    /** The base path to use to append all urls */
    private String basePath;
    
    /** The default headers to include for all API calls */
    private Map<String, String> defaultHeaders = new HashMap<>();
    
    /**
     * The network settings to use to connect and send requests and receive responses. (proxy issues,
     * self-signed cert)
     */
    private NetworkConfig networkConfig;
    
    // ======================================== Getters and Setters =======================
    
    public int getConnectionTimeoutSecs() {
        return connectionTimeoutSecs;
    }
    
    public RestClientOptions setConnectionTimeoutSecs(int connectionTimeoutSecs) {
        this.connectionTimeoutSecs = connectionTimeoutSecs;
        return this;
    }
    
    public int getReadTimeoutSecs() {
        return readTimeoutSecs;
    }
    
    public RestClientOptions setReadTimeoutSecs(int readTimeoutSecs) {
        this.readTimeoutSecs = readTimeoutSecs;
        return this;
    }
    
    public String getBasePath() {
        return basePath;
    }
    
    public RestClientOptions setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }
    
    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }
    
    public RestClientOptions setDefaultHeaders(Map<String, String> defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
        return this;
    }
    
    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }
    
    public RestClientOptions setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
        return this;
    }
    
}
