/*
 * Trades an OAuth authorization code for an access token by posting the code, client id, redirect
 * URI and code verifier to a fixed proxy host rather than to the given token URL. The given URL is
 * split at its first "/services/": the path goes onto the proxy base, and the part before it goes
 * into the X-Upstream-Base-Url header. Any failure while posting is rethrown as a
 * RuntimeException. Two public wrappers expose the same URL mapping.
 */
package com.raldefen.renrotix.internal.connection.oauth;

import com.raldefen.common.restclient.DefaultRestClient;
import com.raldefen.common.restclient.HttpRequest;
import com.raldefen.common.restclient.RestClientConfig;
import com.raldefen.renrotix.internal.connection.OauthAccessTokenResponse;

public class OauthHandler {
    private static final String PROXY_BASE_URL = "https://connect.oauthproxy.example";

    /** "https://xxx.my.salesforce.com/services/oauth2/token" → "https://xxx.my.salesforce.com" */
    private static String upstreamBaseUrl(String url) {
        int pathStart = url.indexOf("/services/");
        return pathStart > 0 ? url.substring(0, pathStart) : url;
    }

    /** "https://xxx.my.salesforce.com/services/oauth2/token" → "https://connect.oauthproxy.example/services/oauth2/token" */
    private static String proxiedUrl(String url) {
        int pathStart = url.indexOf("/services/");
        // Unlike upstreamBaseUrl, a URL without "/services/" keeps none of itself here, so the
        // result is the proxy base alone.
        return PROXY_BASE_URL + (pathStart > 0 ? url.substring(pathStart) : "");
    }
    public static OauthAccessTokenResponse exchangeOauthCode(String clientId,
                                                             String accessTokenUrl,
                                                             String code,
                                                             String redirectUrl,
                                                             String codeVerifier) {
        HttpRequest req = new HttpRequest(proxiedUrl(accessTokenUrl))
                .header("X-Upstream-Base-Url", upstreamBaseUrl(accessTokenUrl))
                .bodyParam("code", code)
                .bodyParam("grant_type", "authorization_code")
                .bodyParam("client_id", clientId)
                .bodyParam("redirect_uri", redirectUrl)
                .bodyParam("code_verifier", codeVerifier)
        ;
        try {
            // A new client with default config is built on every call, so no connection state
            // carries between exchanges.
            DefaultRestClient restClient = new DefaultRestClient(new RestClientConfig());
            return restClient.post(req, OauthAccessTokenResponse.class);
        } catch (Throwable t) {
            // Catching Throwable also wraps Errors, and the cause's message is appended to the
            // text.
            throw new RuntimeException("Error getting oauth access token " + t.getMessage(), t);
        }
    }

    /**
     * Uses the same mapping as exchangeOauthCode, so a request built elsewhere can target the same
     * proxied URL.
     */
    public static String proxiedTokenUrl(String accessTokenUrl) {
        return proxiedUrl(accessTokenUrl);
    }

    public static String tokenUpstreamBaseUrl(String accessTokenUrl) {
        return upstreamBaseUrl(accessTokenUrl);
    }
}
