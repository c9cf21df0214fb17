/*
 * Creates Salesforce sessions in two ways and refreshes tokens in a third. The first is a SOAP
 * username/password login. The second is an OAuth authorization-code flow with PKCE: it opens the
 * system browser and polls a local callback server for the redirect. The third is a refresh-token
 * request to the token endpoint. Production-like org types always use the login host and all
 * others the test host. Both login paths end in an SfdcSession whose Apex, tooling and REST URLs
 * are derived from the partner or REST URL that Salesforce reports. The OAuth flow reaches that
 * session by passing its new identity URL and access token to loginOAuth. One SecureRandom serves
 * both the OAuth state and the PKCE verifier.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.license.common.oauth.OAuthStatusType;
import com.raldefen.renrotix.internal.connection.model.OAuthIdResponse;
import com.raldefen.renrotix.internal.connection.model.OAuthIdResponseUrls;
import com.raldefen.renrotix.internal.connection.model.OAuthInitResponse;
import com.raldefen.renrotix.internal.connection.model.RefreshTokenResponse;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.oauth.OauthHandler;
import com.raldefen.renrotix.internal.connection.oauth.OauthLocalServer;
import com.raldefen.renrotix.internal.connection.wsc.ConnectorUtils;
import com.raldefen.renrotix.internal.connection.wsc.SfdcBaseApi;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHandler {
    private static final Logger logger = LoggerFactory.getLogger(LoginHandler.class.getName());

    public static final String SANDBOX_ENDPOINT_PREFIX = "https://test.salesforce.com/services/Soap/u/";
    public static final String PROD_ENDPOINT_PREFIX = "https://login.salesforce.com/services/Soap/u/";

    public static final String PROD_OAUTH_URL = "https://login.salesforce.com/services/oauth2/authorize";
    public static final String SANDBOX_OAUTH_URL = "https://test.salesforce.com/services/oauth2/authorize";

    public static final String PROD_OAUTH_REFRESH_URL = "https://login.salesforce.com/services/oauth2/token";
    public static final String SANDBOX_OAUTH_REFRESH_URL = "https://test.salesforce.com/services/oauth2/token";

    /**
     * Sent as client_id in the authorize URL, the code exchange and the refresh request alike.
     */
    public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";

    /**
     * Shared by the OAuth state in loginOAuthInit and by generateCodeVerifier.
     */
    private SecureRandom random = new SecureRandom();

    public LoginHandler() {
    }

    /**
     * Logs in through the SOAP partner API. The endpoint is picked by org type and version, and
     * the login result is copied into a new SfdcSession. Every failure comes out of
     * handleSoapException.
     */
    public SfdcSession loginCredentials(String connName, String userName, String password, OrgType orgType, String versionString) {
        LoggerService.INSTANCE.trackPage("SfdcSoapConnection.credentialsLogin");

        double version = Utils.getEffectiveVersion(versionString);
        ConnectorConfig config = ConnectorUtils.newConnectorConfig();
        // The proxy is set only when a host is configured. A port that is not a number throws
        // NumberFormatException here, outside the try, so that error does not pass through
        // handleSoapException.
        if (!StringUtils.isEmpty(Preferences.getProxyHost())) {
            config.setProxy(Preferences.getProxyHost(), Integer.parseInt(Preferences.getProxyPort()));
        }

        if (orgType.isProductionLike()) {
            config.setAuthEndpoint(PROD_ENDPOINT_PREFIX + version);
            config.setServiceEndpoint(PROD_ENDPOINT_PREFIX + version);
        } else {
            config.setAuthEndpoint(SANDBOX_ENDPOINT_PREFIX + version);
            config.setServiceEndpoint(SANDBOX_ENDPOINT_PREFIX + version);
        }

        // Manual login stops the connector from logging in on its own, so the explicit login call
        // below is the one whose result is read.
        config.setManualLogin(true);

        LoginResult loginResult = null;
        try {
            PartnerConnection partnerConnection = new PartnerConnection(config);
            loginResult = partnerConnection.login(userName, password);
            SfdcSession sfdcSession = new SfdcSession();
            sfdcSession.setCreatedAt(ZonedDateTime.now());
            sfdcSession.setOrgType(orgType);
            sfdcSession.setVersion(version);
            sfdcSession.setSandbox(loginResult.getSandbox());
            sfdcSession.setSessionId(loginResult.getSessionId());
            sfdcSession.setMetadataUrl(loginResult.getMetadataServerUrl());
            sfdcSession.setUserId(loginResult.getUserId());
            sfdcSession.setPartnerUrl(loginResult.getServerUrl());
            sfdcSession.setServerUrl(StringUtils.substringBefore(loginResult.getServerUrl(), "/services"));
            sfdcSession.setInstanceId(StringUtils.substringBetween(sfdcSession.getServerUrl(), "https://", ".salesforce.com"));

            // Every "/u/" in the partner URL is swapped, so .../Soap/u/58.0/xyz becomes
            // .../Soap/s/58.0/xyz for Apex and .../Soap/T/58.0/xyz for tooling.
            sfdcSession.setApexUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/s/"));
            sfdcSession.setToolingSoapUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/T/"));
            sfdcSession.setRestUrl(sfdcSession.getServerUrl() + "/services/data/v" + version);
            sfdcSession.setToolingRestUrl(sfdcSession.getRestUrl() + "/tooling");

            // The exception carries the session built so far, without user info. It is thrown
            // inside the try, so the catch below hands it to handleSoapException like any other
            // failure.
            if (loginResult.isPasswordExpired()) {
                throw new PasswordExpiredException(connName, sfdcSession);
            }
            GetUserInfoResult userInfo = loginResult.getUserInfo();
            // Without user info, the org and user fields of the session stay unset.
            if (userInfo != null) {
                sfdcSession.setOrgId(userInfo.getOrganizationId());
                sfdcSession.setOrgName(userInfo.getOrganizationName());
                sfdcSession.setEmail(userInfo.getUserEmail());
                sfdcSession.setDisplayName(userInfo.getUserFullName());
                sfdcSession.setLanguage(userInfo.getUserLanguage());
                sfdcSession.setLocale(userInfo.getUserLocale());
                sfdcSession.setUsername(userInfo.getUserName());
                sfdcSession.setUserType(userInfo.getUserType());
                sfdcSession.setTimezoneId(userInfo.getUserTimeZone());
            }
            return sfdcSession;

        }
        catch (Exception e) {
            throw SfdcBaseApi.handleSoapException(e);
        }
    }

    /**
     * Blocks the calling thread while the user logs in through the browser. It polls every two
     * seconds for at most 180 tries. The exchanged token is then turned into a session by
     * loginOAuth, and both the token status and the session are returned.
     */
    public OAuthInitResponse loginOAuthInit(IProgressMonitor monitor, boolean oauthPrompt, String connName, String userName, OrgType orgType, String versionString) {
        LoggerService.INSTANCE.trackPage("SfdcSoapConnection.oauthInit");
        monitor.subTask("Sending the request to Salesforce to login...");

        // The prompt text tells the user that earlier access has expired. Answering no throws
        // UserCanceledException before the local server is created.
        if (oauthPrompt) {
            String title = "Connection [" + connName + "]" + " needs OAuth Re-authorization";
            String question = "OAuth access has been expired for connection [" + connName + "] with username [" + userName + "].\n\n" +
                    "Please confirm to open Salesforce login page, which will be prompted in your systems's default browser. " +
                    "Once prompted, please login to Salesforce as user [" + userName + "].\n\n" +
                    "Continue?";
            if (!Utils.openQuestion(title, question)) {
                throw new UserCanceledException("Could not complete OAuth authentication [User cancelled the operation]");
            }

        }

        // The local server receives the browser redirect. The finally block stops it on every exit
        // from the try: success, timeout, cancel or error.
        OauthLocalServer server = new OauthLocalServer();
        try {
            // The state is PRD or TST, chosen by org type, followed by three random longs. The
            // callback must echo it exactly, which the check further down compares.
            String state = (orgType.isProductionLike() ? "PRD" : "TST") + Math.abs(random.nextLong()) + Math.abs(random.nextLong()) + Math.abs(random.nextLong());
            String callbackUri = server.getRedirectUri();

            // The verifier stays in this method and is sent only in the code exchange. The
            // authorize URL carries just its SHA-256 challenge.
            String codeVerifier = generateCodeVerifier();
            String codeChallenge = generateCodeChallenge(codeVerifier);

            // Request the authorization URL
            String requestUrl = createOauthRequestUrl(userName, orgType, state, callbackUri, codeChallenge);
            logger.info("Opening OAuth authorize URL: " + requestUrl);
            System.out.println("Opening OAuth authorize URL: " + requestUrl);
            Utils.openUrl(requestUrl);

            // 180 tries with a two-second sleep each make the six minutes. Cancel is checked
            // before each sleep, so it takes effect within about two seconds.
            int maxTries = 180; // 6 minutes;
            do {
                if (monitor.isCanceled()) {
                    throw new UserCanceledException("Could not complete OAuth authentication [User cancelled the operation]");
                }

                monitor.subTask("Waiting for user to login and approve the oauth request...");
                maxTries--;
                Dtils.sleepSecs(2);

                // When the callback arrives, the main window is brought back to the front first.
                // Then the provider error and the state are checked before the code is used.
                if (server.isCallbackReceived()) {
                    System.out.println("OAuth completed. Going to focus the window");
                    Utils.syncExec(() -> {
                        Utils.bringMainShellIntoFocus();
                    });
                    if (server.error != null) {
                        throw new BusinessException("Unsuccessful oauth response [" + server.error + "]");
                    }
                    if (!state.equals(server.state)) {
                        throw new BusinessException("Unsuccessful oauth response [state does not match the request]");
                    }

                    // Do oauth code exchange
                    OauthAccessTokenResponse resp = OauthHandler.exchangeOauthCode(
                            OAUTH_CLIENT_ID,
                            (orgType.isProductionLike() ? PROD_OAUTH_REFRESH_URL : SANDBOX_OAUTH_REFRESH_URL),
                            server.code, callbackUri, codeVerifier);

                    // The token response is reshaped into the status object that callers read,
                    // marked as available.
                    OAuthStatusResponse statusResp = new OAuthStatusResponse()
                            .setAccessToken(resp.getAccess_token())
                            .setIdUrl(resp.getId())
                            .setInstanceUrl(resp.getInstance_url())
                            .setRefreshToken(resp.getRefresh_token())
                            .setStatus(OAuthStatusType.available);

                    OAuthInitResponse initResp = new OAuthInitResponse().setOauthStatus(statusResp);

                    // The identity URL (the id field of the token response) and the access token
                    // go to loginOAuth, so an OAuth login yields the same SfdcSession type as a
                    // password login.
                    SfdcSession oauthLoginResp = loginOAuth(orgType, initResp.getOauthStatus().getIdUrl(),
                            initResp.getOauthStatus().getAccessToken(), versionString);
                    initResp.setLoginResponse2(oauthLoginResp);
                    return initResp;
                }
            }
            while (maxTries > 0);

            // Reached only when every try passes without a callback.
            throw new BusinessException("Could not complete OAuth authentication [No response received from OAuth provider]");
        }
        finally {
            try {
                server.stop();
            }
            catch (IOException e) {
                // A failure to stop the server is only logged. It neither replaces the returned
                // value nor hides an exception already thrown from the try.
                logger.warn("Error stopping the local oauth callback server. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null when any exception occurs, after logging a warning. Callers must treat null as
     * a failed refresh.
     */
    public RefreshTokenResponse refreshAccessToken(ConnectionConfig config, String refreshToken) {
        try {
            LoggerService.INSTANCE.trackPage("SfdcSoapConnection.refreshAccessToken");

            RestClient restClient = RestClient.INSTANCE;
            String tokenUrl = config.getOrgType().isProductionLike() ? PROD_OAUTH_REFRESH_URL : SANDBOX_OAUTH_REFRESH_URL;
            String body = "grant_type=refresh_token" +
                    "&client_id=" + Dtils.urlEncode(OAUTH_CLIENT_ID) +
                    "&refresh_token=" + refreshToken;
            // The POST goes to OauthHandler's proxied form of the token URL. The real token
            // endpoint's base is passed in the X-Upstream-Base-Url header.
            String resp = restClient.httpPostUnchecked(OauthHandler.proxiedTokenUrl(tokenUrl),
                    Dtils.mapOf("Content-Type", "application/x-www-form-urlencoded",
                            "X-Upstream-Base-Url", OauthHandler.tokenUpstreamBaseUrl(tokenUrl)),
                    body);

            return JsonMapper.INSTANCE.toObject(resp, RefreshTokenResponse.class);
        }
        catch (Exception e) {
            logger.warn("Exception while refreshing the access token", e);
            return null;
        }
    }

    /**
     * Makes one GET to the identity URL, with the access token as bearer. The JSON answer fills
     * the user and org fields, and its URL templates get the version filled in.
     */
    public SfdcSession loginOAuth(OrgType orgType, String idUrl, String accessToken, String versionString) {
        LoggerService.INSTANCE.trackPage("SfdcSoapConnection.oauthLogin");

        RestClient restClient = RestClient.INSTANCE;
        double version = Utils.getEffectiveVersion(versionString);
        String json = restClient.httpGet(idUrl, Dtils.mapOf("Authorization", "Bearer " + accessToken));

        OAuthIdResponse idResp = JsonMapper.INSTANCE.toObject(json, OAuthIdResponse.class);
        SfdcSession sfdcSession = new SfdcSession()
                .setCreatedAt(ZonedDateTime.now())
                .setOrgType(orgType)
                .setActive(Dtils.isTrue(idResp.getActive()))
                .setDisplayName(idResp.getDisplay_name())
                .setEmail(idResp.getEmail())
                .setFirstName(idResp.getFirst_name())
                .setLanguage(idResp.getLanguage())
                .setLastName(idResp.getLast_name())
                .setLocale(idResp.getLocale())
                .setOrgId(idResp.getOrganization_id())
                .setUserId(idResp.getUser_id())
                .setUsername(idResp.getUsername())
                .setUserType(idResp.getUser_type())
                .setVersion(version);

        // The identity response gives only a UTC offset, in milliseconds as TimeZone expects. The
        // first zone id with that raw offset is taken. For example, 3600000 picks whichever +01:00
        // zone TimeZone lists first, not necessarily the user's own zone.
        List<String> tzIds = Arrays.asList(TimeZone.getAvailableIDs(idResp.getUtcOffset().intValue()));
        if(!tzIds.isEmpty()) {
            sfdcSession.setTimezoneId(tzIds.get(0));
        }

        // The OAuth access token doubles as the session id for later calls.
        sfdcSession.setSessionId(accessToken);

        OAuthIdResponseUrls urls = idResp.getUrls();
        // Without a urls block, no endpoints and no sandbox flag are set.
        if (urls != null) {
            // Example: with version 58.0, a REST template ending in /services/data/v{version}/
            // becomes /services/data/v58.0/.
            sfdcSession.setMetadataUrl(StringUtils.replace(urls.getMetadata(),"{version}", version+""));
            sfdcSession.setRestUrl(StringUtils.replace(urls.getRest(),"{version}", version+""));
            sfdcSession.setPartnerUrl(StringUtils.replace(urls.getPartner(),"{version}", version+""));
            sfdcSession.setServerUrl(StringUtils.substringBefore(sfdcSession.getRestUrl(),"/services"));
            sfdcSession.setInstanceId(StringUtils.substringBetween(sfdcSession.getServerUrl(), "https://", ".salesforce.com"));
            // Unlike the SOAP path, which reads the flag from the login result, this path infers
            // sandbox from the instance id. An id such as cs42 gives true, na1 gives false, and a
            // null id gives false.
            sfdcSession.setSandbox(sfdcSession.getInstanceId() != null && sfdcSession.getInstanceId().startsWith("cs"));

            sfdcSession.setApexUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/s/"));
            sfdcSession.setToolingSoapUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/T/"));
            sfdcSession.setToolingRestUrl(sfdcSession.getRestUrl() + "/tooling");
        }

        return sfdcSession;
    }

    /**
     * code_challenge_method=S256 declares the challenge to be the Base64url SHA-256 of the
     * verifier, as built by generateCodeChallenge.
     */
    private String createOauthRequestUrl(String username, OrgType orgType, String state, String redirectUrl, String codeChallenge) {
        String url = orgType.isProductionLike() ? PROD_OAUTH_URL : SANDBOX_OAUTH_URL;
        url += "?response_type=code"
                + "&client_id=" + OAUTH_CLIENT_ID
                + "&redirect_uri=" + redirectUrl
                + "&state=" + state
                + "&code_challenge=" + codeChallenge
                + "&code_challenge_method=S256";

        // login_hint prefills the username on the login page; a blank username leaves the hint
        // out.
        if (StringUtils.isNotBlank(username)) {
            url += "&login_hint=" + Dtils.urlEncode(username);
        }
        return url;
    }

    private String generateCodeVerifier() {
        // Generate a code verifier string (e.g., a random string)
        byte[] bytes = new byte[32];
        // 32 random bytes give a 43-character Base64url string without padding. That length lies
        // inside the 43 to 128 characters PKCE allows.
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String generateCodeChallenge(String codeVerifier) {
        // Generate code challenge value by hashing sha-256 (using code verifier)
        // and base64 encode it
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The verifier consists only of Base64url characters, so US_ASCII encodes it byte for
            // byte. The 32-byte digest again becomes 43 characters.
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this branch is not expected to run.
            throw new RuntimeException("Error generating PKCE code challenge. " + e.getMessage(), e);
        }
    }
}
