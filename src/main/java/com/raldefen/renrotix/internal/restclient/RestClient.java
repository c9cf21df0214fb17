/*
 * Wraps an Apache HttpClient that uses a pooled connection manager, and sends GET, PUT, POST and
 * arbitrary-method requests. configureDefault resolves relative URLs against basePath and adds
 * default headers, timeouts and the proxy. Every request passes through execute(HttpRequestBase,
 * boolean), which by default turns any status other than 200 into an HttpException. The helpers
 * read the body as UTF-8 text or bytes, optionally map JSON to objects, and release the connection
 * in closeHttpResponse. Encrypted variants serialize to JSON, encrypt, post the ciphertext
 * verbatim and decrypt the reply. A shared client lives in the static INSTANCE.
 */
package com.raldefen.renrotix.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.SkipObfuscation;
import com.raldefen.dataloader.common.restclient.RestClientOptions;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

@SkipObfuscation
public class RestClient {
    
    /**
     * Shared client built with empty options. reinit replaces it, and code that copied the old
     * reference keeps using the old client.
     */
    public static RestClient INSTANCE = new RestClient();
    private HttpClient httpClient;
    private String basePath;
    private Map<String, String> defaultHeaders;
    /**
     * When true (the default), configureDefault converts option seconds to milliseconds on each
     * request. When false, the request config sets no timeouts.
     */
    private boolean usePerRequestTimetouts = true;
    private JsonMapper jsonMapper = JsonMapper.INSTANCE;
    private final RenrotixEncryption encr = RenrotixEncryption.INSTANCE;
    private RestClientOptions options = new RestClientOptions();
    /**
     * Filled by injectProxy only when a proxy username is configured. The constructor reads it
     * right after calling injectProxy, so that call has to come first.
     */
    private CredentialsProvider proxyCredsProvider;
    
    public RestClient() {
        this(new RestClientOptions());
    }
    
    public RestClient(String basePath, Map<String, String> headers) {
        this(basePath, headers, 0, 0);
    }
    
    /**
     * The timeouts go to {@link RestClientOptions}: the client-wide config reads them as ms, the
     * per-request config as seconds.
     */
    public RestClient(String basePath, Map<String, String> headers, int connectionTimeout, int readTimeout) {
        // Chains to the options constructor first, which creates defaultHeaders holding the JSON
        // content type; basePath and the extra headers are applied afterwards. Map keys are case
        // sensitive: a 'Content-type' entry replaces the default, while 'Content-Type' is kept
        // beside it and both are sent.
        this(new RestClientOptions().setConnectionTimeoutSecs(connectionTimeout).setReadTimeoutSecs(readTimeout));
        this.basePath = basePath;
        if (headers != null) {
            defaultHeaders.putAll(headers);
        }
    }
    
    /**
     * Every other constructor ends up here. It fills in missing options, creates the header map,
     * and builds the pooled HttpClient kept in httpClient.
     */
    public RestClient(RestClientOptions options) {
        /** Make sure that there are default options if nulls are passed */
        options = Dtils.firstNotNull(options, new RestClientOptions());
        // Ensures a NetworkConfig exists, because injectProxy and initConnectionManager read it
        // through options.
        options.setNetworkConfig(Dtils.firstNotNull(options.getNetworkConfig(), new NetworkConfig()));
        
        // Stored before injectProxy and initConnectionManager run, because both read this.options.
        this.options = options;
        // defaultHeaders has no initializer and every constructor path reaches this one first, so
        // the map is always created here.
        if (defaultHeaders == null) {
            defaultHeaders = new HashMap<>();
        }
        if (!defaultHeaders.containsKey("Content-type")) {
            defaultHeaders.put("Content-type", "application/json;charset=UTF-8");
        }
        
        HttpClientBuilder builder = HttpClients.custom();
        // These client-wide values are passed without conversion. For example, a read timeout of
        // 30 becomes 30 ms here, while configureDefault turns it into 30000 ms for each request.
        // HttpClient treats 0 as no timeout.
        RequestConfig.Builder reqConfigBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout(options.getConnectionTimeoutSecs())
                .setConnectTimeout(options.getConnectionTimeoutSecs()).setSocketTimeout(options.getReadTimeoutSecs());
        // Sets the proxy on the default config and may create proxyCredsProvider, which the next
        // line checks.
        injectProxy(reqConfigBuilder);
        if (proxyCredsProvider != null) {
            builder.setDefaultCredentialsProvider(proxyCredsProvider);
        }
        builder = builder.setDefaultRequestConfig(reqConfigBuilder.build())
                .setConnectionManager(initConnectionManager())
                .setKeepAliveStrategy(new ApacheHttpClientKeepAliveStrategy());
        
        // Built once per RestClient, so every request from this instance shares the same pool.
        httpClient = builder.build();
    }
    
    private void injectProxy(RequestConfig.Builder config) {
        NetworkConfig networkConfig = options.getNetworkConfig();
        // A blank proxy host means a direct connection; the port and credentials are then not
        // used.
        if (networkConfig != null && StringUtils.isNotBlank(networkConfig.getProxyHost())) {
            // The proxy itself is always reached over the default scheme, whatever the scheme of
            // the target URL.
            HttpHost proxy = new HttpHost(networkConfig.getProxyHost(), networkConfig.getProxyPort(),
                    HttpHost.DEFAULT_SCHEME_NAME);
            config.setProxy(proxy);
            
            if (StringUtils.isNotBlank(networkConfig.getProxyUsername())) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(networkConfig.getProxyHost(), networkConfig.getProxyPort()),
                        new UsernamePasswordCredentials(networkConfig.getProxyUsername(),
                                networkConfig.getProxyPassword()));
                // Each call creates a new provider. Later calls from configureDefault do not
                // affect the built client, which keeps the provider it was given at build time.
                proxyCredsProvider = credsProvider;
            }
        }
    }
    
    private PoolingHttpClientConnectionManager initConnectionManager() {
        PoolingHttpClientConnectionManager connectionManager;
        // With ignoreCertErrors set, https sockets accept every certificate chain and skip the
        // hostname check. http is registered explicitly because the custom registry replaces the
        // default one.
        if (options.getNetworkConfig().isIgnoreCertErrors()) {
            SSLContext context = null;
            try {
                context = new SSLContextBuilder().loadTrustMaterial(null, (certificate, authType) -> true)
                        .build();
            } catch (Exception e) {
                // Not expected
            }
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE))
                    .build();
            connectionManager = new PoolingHttpClientConnectionManager(registry);
        } else {
            // Without the flag, the pool uses the default socket factories and normal certificate
            // checks.
            connectionManager = new PoolingHttpClientConnectionManager();
        }
        // All 100 pooled connections may go to a single host. A response not released through
        // closeHttpResponse keeps its connection leased, and once all are leased, new requests
        // wait for the connection request timeout.
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(100);
        
        connectionManager.setDefaultSocketConfig(createSocketConfig());
        connectionManager.setDefaultConnectionConfig(createConnectionConfig());
        return connectionManager;
    }
    
    private SocketConfig createSocketConfig() {
        // Disables Nagle's algorithm so small requests are sent at once, and enables TCP
        // keep-alive probes on idle sockets.
        SocketConfig sc = SocketConfig.custom().setTcpNoDelay(true).setSoKeepAlive(true)
                .build();
        
        return sc;
    }
    
    private ConnectionConfig createConnectionConfig() {
        return ConnectionConfig.custom().setCharset(Charset.forName("UTF-8")).build();
    }
    
    /**
     * Executes a GET request for the given url with default headers and returns the
     * {@link org.apache.http.HttpResponse}
     */
    public org.apache.http.HttpResponse httpGetResponse(String url, Map<String, Object> headers) {
        final long start = System.currentTimeMillis();
        
        HttpGet get = createHttpGet(url);
        if (headers != null) {
            for (String header : headers.keySet()) {
                // String values are sent as is. Any other value is cast to JsonSerializable and
                // sent as its JSON text, so a value of another type throws ClassCastException
                // here, outside the try below, before anything is sent.
                if (headers.get(header) instanceof String) {
                    // addHeader appends after the default headers, so a name that is also a
                    // default header is sent twice.
                    get.addHeader(header, (String) headers.get(header));
                } else {
                    get.addHeader(header, jsonMapper.toJson((JsonSerializable) headers.get(header)));
                }
            }
        }
        org.apache.http.HttpResponse response = null;
        try {
            // Returned with its entity unread, so the caller has to pass it to closeHttpResponse
            // or the pooled connection stays leased.
            response = execute(get);
            return response;
        } catch (BusinessException e) {
            // BusinessException, including HttpException for a non-200 status, passes through
            // unchanged; anything else is wrapped in SystemException.
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
        
    }
    
    /**
     * Returns the contents of the http response as string.
     */
    private String getResponseBody(org.apache.http.HttpResponse response) {
        // A response without an entity yields null rather than an empty string.
        if (response.getEntity() == null) {
            return null;
        }
        try {
            // return the entire content as string. (InputStream.toString() will return only the class name).
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            throw new SystemException("Exception while reading the contents of the http response", e);
        }
    }
    
    /**
     * Returns the contents of the http response as bytes.
     */
    private byte[] getResponseBodyBytes(org.apache.http.HttpResponse response) {
        if (response.getEntity() == null) {
            return null;
        }
        try {
            // Reads the whole body into memory, unlike downloadAndSave, which copies the stream
            // straight to a file.
            return IOUtils.toByteArray(response.getEntity().getContent());
        } catch (Exception e) {
            throw new SystemException("Exception while reading the contents of the http response", e);
        }
    }
    
    /**
     * Executes a GET request for the given url with default headers and converts the JSON response to Object
     */
    public <T> T httpGet(String url, Class<T> clz) {
        return httpGet(url, null, clz);
    }
    
    /**
     * Executes a GET request for the given url with default headers and converts the JSON response to Object
     */
    public <T> T httpGet(String url, Map<String, Object> headers, Class<T> clz) {
        String json = httpGet(url, headers);
        // The body is handed to toObject as received, including null when the response had no
        // entity.
        return jsonMapper.toObject(json, clz);
    }
    
    /**
     * Executes a GET request for the given url with default headers
     */
    public String httpGet(String url) {
        
        // The cast picks the header-map overload; a bare null would match both httpGet(String,
        // Map) and httpGet(String, Class).
        return httpGet(url, (Map<String, Object>) null);
    }
    
    // ========================== HTTP PUT =====================================
    
    public String httpPut(String url, byte[] bytes) {
        return httpPut(url, null, bytes);
    }
    
    public String httpPut(String url, Map<String, Object> headers, byte[] bytes) {
        
        // createHttpPut adds the default JSON Content-type, so the raw bytes go out with that
        // header unless the caller's map adds another.
        HttpPut put = createHttpPut(url);
        if (headers != null) {
            for (String header : headers.keySet()) {
                if (headers.get(header) instanceof String) {
                    put.addHeader(header, (String) headers.get(header));
                } else {
                    put.addHeader(header, jsonMapper.toJson((JsonSerializable) headers.get(header)));
                }
            }
        }
        put.setEntity(new ByteArrayEntity(bytes));
        
        org.apache.http.HttpResponse response = null;
        try {
            response = execute(put);
            return getResponseBody(response);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
        finally {
            // Runs on success and on failure so the pooled connection is released; a null
            // response, left when execute threw, is ignored.
            closeHttpResponse(response);
        }
    }
    
    /**
     * Executes a GET request for the given url with default headers and the given headers
     */
    public String httpGet(String url, Map<String, Object> headers) {
        
        org.apache.http.HttpResponse response = null;
        try {
            // httpGetResponse already converts failures, so this method only needs the finally to
            // release the connection.
            response = httpGetResponse(url, headers);
            return getResponseBody(response);
        }
        finally {
            closeHttpResponse(response);
        }
    }
    
    public void closeHttpResponse(org.apache.http.HttpResponse response) {
        if (response != null) {
            try {
                // Consuming reads any remaining content and closes the stream, which returns the
                // connection to the pool. A read failure here is swallowed so cleanup does not
                // replace the request's own outcome.
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                // ignored
            }
        }
    }
    
    /**
     * Serializes the specified body to JSON and sends POST request to the server URL with specified {@code url}.
     * <p>
     * The response string is converted to Java Object as specified by the {@code responseType} parameter.
     */
    public <T> T httpPost(String url, JsonSerializable body, Class<T> responseType) {
        String response = httpPost(url, body);
        // A non-200 reply never reaches the mapping, because execute throws HttpException first.
        return jsonMapper.toObject(response, responseType);
    }
    
    /**
     * Serializes the specified body to JSON and sends POST request to the server URL with specified
     * {@code url}. Returns the response body as string.
     */
    public String httpPost(String url, JsonSerializable body) {
        return httpPostUnchecked(url, body);
    }
    
    /**
     * Serializes the specified body to JSON, encrypts it and sends POST request to the server URL with specified
     * {@code url}. The response is decrypted and converted to the {@code responseType}.
     */
    public <T> T encryptedHttpPost(String url, JsonSerializable body, Class<T> responseType) {
        // encryptServerRequest returns a String, so httpPostUnchecked posts the ciphertext
        // verbatim instead of serializing it again.
        String response = httpPostUnchecked(url, encryptServerRequest(body));
        return decryptServerResponse(response, responseType);
    }
    
    /**
     * Sends POST request to the server URL with specified {@code url}. A string body is sent as is, any other
     * body is serialized to JSON.
     */
    public String httpPostUnchecked(String url, Object body) {
        HttpPost post = createHttpPost(url);
        // A null body sends a POST with no entity.
        if (body != null) {
            // String bodies, including encrypted payloads, are posted verbatim; every other body
            // is serialized to JSON first.
            if (body instanceof String) {
                post.setEntity(new StringEntity((String) body, StandardCharsets.UTF_8.toString()));
            } else {
                post.setEntity(new StringEntity(jsonMapper.toJsonUnchecked(body), StandardCharsets.UTF_8.toString()));
            }
        }
        org.apache.http.HttpResponse response = null;
        
        try {
            response = execute(post);
            return getResponseBody(response);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
        finally {
            closeHttpResponse(response);
        }
    }
    
    /**
     * Sends the body as is with the given headers, which replace default headers of the same name.
     */
    public String httpPostUnchecked(String url, Map<String, String> headers, String body) {
        HttpPost post = createHttpPost(url);
        if (headers != null) {
            // setHeader replaces the same-named default header added by createHttpPost, unlike the
            // addHeader used by the GET and PUT helpers.
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(Dtils.emptyIfNull(body), StandardCharsets.UTF_8));
        org.apache.http.HttpResponse response = null;
        // There is no catch here, so exceptions from execute and getResponseBody reach the caller
        // unwrapped, while the finally still frees the connection.
        try {
            response = execute(post);
            return getResponseBody(response);
        } finally {
            closeHttpResponse(response);
        }
    }
    
    /**
     * Like {@link #encryptedHttpPost(String, JsonSerializable, Class)} for any body that serializes to JSON.
     */
    public <T> T encryptedHttpPostUnchecked(String url, Object body, Class<T> responseType) {
        // Same flow as encryptedHttpPost, but any body type is accepted at compile time.
        String response = httpPostUnchecked(url, encryptServerRequest(body));
        return decryptServerResponse(response, responseType);
    }
    
    /**
     * This shortcut always requires status 200.
     */
    private org.apache.http.HttpResponse execute(HttpRequestBase method) {
        return execute(method, true);
    }
    
    protected org.apache.http.HttpResponse execute(HttpRequestBase method, boolean checkForSuccess) {
        long t1 = System.currentTimeMillis();
        try {
            org.apache.http.HttpResponse response = httpClient.execute(method);
            // Only 200 counts as success: 201, 204 and 304 also become HttpException, whose status
            // lets callers test isNotModified or isForbidden. The body is read first so it can
            // travel inside the exception.
            if (checkForSuccess && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String responseBody = getResponseBody(response);
                // The message joins the status line and the body; for example, a 404 reply with
                // body X gives 'HTTP/1.1 404 Not Found X'.
                HttpException ex = new HttpException(response.getStatusLine().toString() + " " + responseBody)
                        .setBody(responseBody).setStatus(response.getStatusLine().getStatusCode())
                        .setUrl(method.getURI().toString());
                throw ex;
            }
            return response;
            
        } catch (UnknownHostException e) {
            // An unresolvable host name becomes a BusinessException with a connection message and
            // the original cause.
            throw new BusinessException(
                    "Could not connect to Server. Please check your internet connection and try again ["
                            + e.getMessage() + "]",
                    e);
        } catch (HttpException e) {
            // Rethrown before the Throwable catch below, which would otherwise route the
            // HttpException thrown above through SysEx.handle.
            throw e;
        } catch (Throwable e) {
            // Every other failure, including timeouts and Errors, is handed to SysEx.handle and
            // its result is thrown.
            throw SysEx.handle(e);
        }
    }
    
    /**
     * Download the file using {@code GET} from given url and save it using given file path.
     */
    public void downloadAndSave(String url, String filePath) {
        HttpGet get = createHttpGet(url);
        org.apache.http.HttpResponse response = null;
        try {
            response = execute(get);
            File file = new File(filePath);
            File parent = file.getParentFile();
            // Parent folders are created only when the target is missing; an existing file is
            // overwritten by FileOutputStream.
            if (!file.exists() && parent != null) {
                parent.mkdirs();
            }
            // The entity is streamed straight to disk, so the whole body is never held in memory
            // at once.
            InputStream fileContent = response.getEntity().getContent();
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                IOUtils.copy(fileContent, out);
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
        finally {
            closeHttpResponse(response);
        }
    }
    
    /**
     * Absolute URLs pass through unchanged. Anything not starting with http gets basePath
     * prepended with no separator, so basePath /api and url /users give /api/users. A null url
     * throws NullPointerException at trim, and a relative path that happens to begin with http is
     * left unprefixed.
     */
    private String getUrl(String url) {
        url = url.trim();
        if (!url.startsWith("http")) {
            url = Dtils.isBlank(basePath) ? url : basePath + url;
        }
        return url;
    }
    
    // ============================ Utility methods ================================
    
    /**
     * Get a new HttpGet with default configuration
     */
    private HttpGet createHttpGet(String url) {
        // configureDefault returns the object it was given, so the cast back to HttpGet always
        // holds.
        return (HttpGet) configureDefault(new HttpGet(getUrl(url)));
    }
    
    /**
     * Get a new HttpPost with default configuration
     */
    private HttpPost createHttpPost(String url) {
        return (HttpPost) configureDefault(new HttpPost(getUrl(url)));
    }
    
    /**
     * Get a new HttpPut with default configuration
     */
    private HttpPut createHttpPut(String url) {
        return (HttpPut) configureDefault(new HttpPut(getUrl(url)));
    }
    
    /**
     * Configure the given request with default headers and real timeouts.
     */
    private HttpRequestBase configureDefault(HttpRequestBase method) {
        // Add default headers
        if (defaultHeaders != null) {
            // Defaults are added first, so any headers the caller adds afterwards follow them.
            for (String header : defaultHeaders.keySet()) {
                method.addHeader(header, defaultHeaders.get(header));
            }
        }
        
        // Add the timeouts
        RequestConfig.Builder reqConfig = RequestConfig.custom();
        // Seconds become milliseconds; for example, a connection timeout of 10 gives 10000 ms.
        // When the flag is off, the request config carries no timeouts of its own.
        if (usePerRequestTimetouts) {
            reqConfig
                    .setConnectTimeout(options.getConnectionTimeoutSecs() * 1000)
                    .setConnectionRequestTimeout(options.getConnectionTimeoutSecs() * 1000)
                    .setSocketTimeout(options.getReadTimeoutSecs() * 1000).build();
        }
        // A request-level config replaces the client default instead of merging with it, so the
        // proxy has to be set again here.
        injectProxy(reqConfig);
        method.setConfig(reqConfig.build());
        return method;
    }
    
    // ============================ Http methods for encrypted communication ==========
    
    public <T> T decryptServerResponse(String response, Class<T> clz) {
        // Decryption runs before the null check, so a null clz still decrypts the response and
        // then returns null.
        String json = encr.decrypt(response);
        if (clz == null) {
            return null;
        }
        return jsonMapper.toObject(json, clz);
    }
    
    private String encryptServerRequest(Object req) {
        // Serializes first, then encrypts the JSON text; decryptServerResponse reverses this
        // order.
        return encr.encrypt(jsonMapper.toJsonUnchecked(req));
    }
    
    public boolean isUsePerRequestTimetouts() {
        return usePerRequestTimetouts;
    }
    
    public RestClient setUsePerRequestTimetouts(boolean usePerRequestTimetouts) {
        this.usePerRequestTimetouts = usePerRequestTimetouts;
        return this;
    }
    
    public static void reinit() {
        // Swaps in a fresh client with default options, so basePath and extra headers from any
        // earlier setup are gone; holders of the previous INSTANCE keep using it.
        INSTANCE = new RestClient();
    }
    
    /**
     * Executes the given HTTP method with the specified URL. The response object would also have all HTTP headers and response
     * code.
     */
    public HttpResponse execute(HttpMethod method, String url, String body) {
        HttpRequestBase request = null;
        
        url = getUrl(url);
        
        // A null method throws NullPointerException at the switch, and UNKNOWN is rejected
        // explicitly.
        switch (method) {
            case GET:
                request = new HttpGet(url);
                break;
            case POST:
                request = new HttpPost(url);
                break;
            case PATCH:
                request = new HttpPatch(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            case HEAD:
                request = new HttpHead(url);
                break;
            case OPTIONS:
                request = new HttpOptions(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            case UNKNOWN:
                throw new UnsupportedOperationException("Unsupported http method " + method);
        }
        
        // Only POST, PATCH and PUT can carry a body. A body given for GET, HEAD, OPTIONS or DELETE
        // is dropped, as is a blank one.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            if (StringUtils.isNotBlank(body)) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(getStringEntity(body));
            }
        }
        
        // checkForSuccess is false, so replies such as 404 or 500 come back as an HttpResponse
        // carrying their status instead of an HttpException.
        org.apache.http.HttpResponse apacheResp = execute(configureDefault(request), false);
        
        HttpResponse httpResp = new HttpResponse();
        httpResp.setStatusLine(apacheResp.getStatusLine().toString());
        httpResp.setStatusReason(apacheResp.getStatusLine().getReasonPhrase());
        httpResp.setStatusCode(apacheResp.getStatusLine().getStatusCode());
        httpResp.setHeaders(getHeaders(apacheResp));
        // The full body is read as bytes so binary content survives, or null when there is no
        // entity.
        httpResp.setBody(getResponseBodyBytes(apacheResp));
        return httpResp;
    }
    
    private Map<String, String> getHeaders(org.apache.http.HttpResponse apacheResp) {
        Map<String, String> respReaders = new HashMap<>();
        Header[] headers = apacheResp.getAllHeaders();
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                // Repeated header names keep only the last value; for example, two Set-Cookie
                // headers leave just the second.
                respReaders.put(header.getName(), header.getValue());
            }
        }
        
        return respReaders;
        
    }
    
    private HttpEntity getStringEntity(String body) {
        return new StringEntity(body, StandardCharsets.UTF_8);
    }
    
}
