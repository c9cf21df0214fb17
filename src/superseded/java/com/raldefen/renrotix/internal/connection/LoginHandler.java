/*
 * Signs in to a Salesforce org and builds an SfdcSession describing it, either by a SOAP
 * username/password login or by a browser-based OAuth authorization-code flow. loginCredentials
 * picks the production or sandbox SOAP endpoint from the org type, logs in through
 * PartnerConnection and derives the REST, Apex, tooling and metadata URLs from the returned server
 * URL. loginOAuthInit opens the authorize page in the browser, polls a local callback server,
 * checks the returned state, exchanges the code for tokens and then calls loginOAuth, which reads
 * the identity URL to fill the session. refreshAccessToken posts a refresh_token grant and returns
 * the new access token, or null on any failure.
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
import com.raldefen.renrotix.internal.restclient.RenrotixEncryption;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHandler {
	private static final Logger logger = LoggerFactory.getLogger(LoginHandler.class);
    /**
     * The SOAP prefixes get the effective API version appended as a double, so version 58 becomes
     * ".../Soap/u/58.0".
     */
    public static final String SANDBOX_ENDPOINT_PREFIX = "https://test.salesforce.com/services/Soap/u/";
    public static final String PROD_ENDPOINT_PREFIX = "https://login.salesforce.com/services/Soap/u/";

	public static final String PROD_OAUTH_URL = "https://login.salesforce.com/services/oauth2/authorize";
	public static final String SANDBOX_OAUTH_URL = "https://test.salesforce.com/services/oauth2/authorize";

	public static final String PROD_OAUTH_REFRESH_URL = "https://login.salesforce.com/services/oauth2/token";
	public static final String SANDBOX_OAUTH_REFRESH_URL = "https://test.salesforce.com/services/oauth2/token";

	public static final String OAUTH_CLIENT_ID_OLD = "YOUR_OLD_OAUTH_CLIENT_ID";

	public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
	public static final String OAUTH_CLIENT_KEY = "000000485D35D5717FCB26C6FDC850630E30DB28F6F157931FF340CCAE1708990F0A6400585AD487546DCDE58950CC389FF48DDF9098025DB26A6E5F4FC9B063FDB0FDA31A0F2126E0B120D56A14A22E554311A86F46E481D329FE13EF26BD2DA9084E026A9D3A939B954D5605B7504487CE53AE6BC7C6550978FBCDD3972AA14BDD459AC5D79C70C82CE7FD41D3F824D297E03EF63F29D9CC8D1477636B8341D4D830FD72534B85F4FAB14BFA4B9253BE412FC42435507293A7E18E15B733E7149B8B4A9ADDB1304527633DCAAFBA14FECABD9D60B79E4E0A2232043622FC766190E214EF5DD12EFA15CF12E678CD750EE3867EB767E0C55FB5F12E5BE6F6C1D9154BC12FBB84BFB852440BCD5FE83CA0F8BFB781195726BAC27765753EE748F60D729299270339202A6CCA766697520D6E6D84BC3737943BD92EB9D37C5D116D03CE9C28153E7D7FD7AF2D9A649F766314FE5CAFF8AD51D02BBED6";

	/**
	 * Feeds the OAuth state value, which the callback must echo back unchanged.
	 */
	private SecureRandom random = new SecureRandom();

	public SfdcSession loginCredentials(String connName, String userName, String password, OrgType orgType, String versionString) {
		LoggerService.INSTANCE.trackPage("SfdcSoapConnection.credentialsLogin");
		double version = Utils.getEffectiveVersion(versionString);

		ConnectorConfig config = ConnectorUtils.newConnectorConfig();
		if (!StringUtils.isEmpty(Preferences.getProxyHost())) {
			// The port is parsed outside the try block, so a non-numeric port preference surfaces
			// as NumberFormatException rather than passing through handleSoapException.
			config.setProxy(Preferences.getProxyHost(), Integer.parseInt(Preferences.getProxyPort()));
		}

		// Production-like org types log in at login.salesforce.com; every other type goes to
		// test.salesforce.com.
		if (orgType.isProductionLike()) {
			config.setAuthEndpoint(PROD_ENDPOINT_PREFIX + version);
			config.setServiceEndpoint(PROD_ENDPOINT_PREFIX + version);
		} else {
			config.setAuthEndpoint(SANDBOX_ENDPOINT_PREFIX + version);
			config.setServiceEndpoint(SANDBOX_ENDPOINT_PREFIX + version);
		}
		// With manual login set, constructing PartnerConnection does not log in by itself; the
		// explicit login call below does.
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
			sfdcSession.setInstanceId(
					StringUtils.substringBetween(sfdcSession.getServerUrl(), "https://", ".salesforce.com"));
			sfdcSession.setApexUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/s/"));
			sfdcSession.setToolingSoapUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/T/"));

			sfdcSession.setRestUrl(sfdcSession.getServerUrl() + "/services/data/v" + version);
			sfdcSession.setToolingRestUrl(sfdcSession.getRestUrl() + "/tooling");

			// The session is fully populated before this check, so PasswordExpiredException
			// carries URLs and a session id the caller can use.
			if (loginResult.isPasswordExpired()) {
				throw new PasswordExpiredException(connName, sfdcSession);
			}

			// When the login result has no user info, org, user and timezone fields stay unset.
			GetUserInfoResult userInfo = loginResult.getUserInfo();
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
		} catch (Exception e) {
			// Every exception from the try block, including PasswordExpiredException, goes through
			// handleSoapException, and whatever it returns is what gets thrown.
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	public OAuthInitResponse loginOAuthInit(IProgressMonitor monitor, boolean oauthPrompt, String connName, String userName, OrgType orgType, String versionString) {
		LoggerService.INSTANCE.trackPage("SfdcSoapConnection.oauthInit");

		monitor.subTask("Sending the request to Salesforce to login...");
		// Declining the prompt throws before the local callback server is created, so there is
		// nothing to stop.
		if(oauthPrompt) {
			// confirm to open
			if (!Utils.openQuestion("Connection [" + connName + "]" + " needs OAuth Re-authorization",
					"OAuth access has been expired for connection [" + connName + "] with username [" + userName + "].\n\n" +
					"Please confirm to open Salesforce login page, which will be prompted in your systems's default browser. Once prompted, please login to Salesforce as user [" + userName + "].\n\n" +
							"Continue?")) {
				throw new UserCanceledException("Could not complete OAuth authentication [User cancelled the operation]");
			}
		}
		// Created outside the try so the finally block can stop it on every exit: success, error,
		// cancel or timeout.
		final OauthLocalServer server = new OauthLocalServer();

		try {
			// The state is the PRD or TST prefix followed by three random longs; a callback whose
			// state differs is rejected below.
			String prefix = orgType.isProductionLike() ? "PRD" : "TST";
			String state = prefix + Math.abs(random.nextLong()) + "" + Math.abs(random.nextLong()) + ""
					+ Math.abs(random.nextLong());
			String callbackUri = server.getRedirectUri();
			String requestUrl = createOauthRequestUrl(userName, orgType, state, callbackUri);
			Utils.openUrl(requestUrl);
			int maxTries = 180; // max 180 * 2 = 360 secs wait
			do {
				// Cancellation is checked before each sleep, so a cancel from the progress dialog
				// is noticed within about one two-second poll.
				if (monitor.isCanceled()) {
					throw new UserCanceledException(
							"Could not complete OAuth authentication [User cancelled the operation]");
				}

				monitor.subTask("Waiting for user to login and approve the oauth request...");
				maxTries--;
				Dtils.sleepSecs(2);

				if (server.isCallbackReceived()) {
					System.out.println("OAuth completed. Going to focus the window");
					Utils.syncExec(() -> Utils.bringMainShellIntoFocus());
					// A provider error is reported before the state check, and the code is
					// exchanged only after both checks pass.
					if (server.error != null) {
						throw new BusinessException(
								"Unsuccessful oauth response [" + server.error + "]");
					}
					if (!state.equals(server.state)) {
						throw new BusinessException("Unsuccessful oauth response [state does not match the request]");
					}
					// The exchange must use the same callback URI as the authorize request and the
					// token URL matching the org type; the stored client key is decrypted just for
					// this call.
					OauthAccessTokenResponse resp = OauthHandler.exchangeOauthCode(OAUTH_CLIENT_ID,
							RenrotixEncryption.INSTANCE.decrypt(OAUTH_CLIENT_KEY), orgType.isProductionLike() ? PROD_OAUTH_REFRESH_URL : SANDBOX_OAUTH_REFRESH_URL,
							server.code, callbackUri);

					OAuthStatusResponse statusResp = new OAuthStatusResponse()
							.setAccessToken(resp.getAccess_token())
							.setIdUrl(resp.getId())
							.setInstanceUrl(resp.getInstance_url())
							.setRefreshToken(resp.getRefresh_token())
							.setStatus(OAuthStatusType.available);
					OAuthInitResponse initResp = new OAuthInitResponse().setOauthStatus(statusResp);

					// The new access token is used immediately to read the identity URL, and the
					// resulting session is attached to the response returned to the caller.
					SfdcSession oauthLoginResp = loginOAuth(orgType, initResp.getOauthStatus().getIdUrl(),
							initResp.getOauthStatus().getAccessToken(), versionString);
					initResp.setLoginResponse2(oauthLoginResp);
					return initResp;
				}
			} while (maxTries > 0);
			// Reached only after every poll ran without a callback.
			throw new BusinessException("Could not complete OAuth authentication [No response received from OAuth provider]");
		} finally {
			try {
				// A failure to stop the server is only logged, so it never replaces the method's
				// result or its exception.
				server.stop();
			} catch (IOException e) {
				logger.warn("Error stopping the local oauth callback server. " + e.getMessage(), e);
			}
		}
	}


	/**
	 * Posts a form-encoded refresh_token grant to the production or sandbox token URL and returns
	 * only the access_token field; any failure, including a bad response, is logged and gives
	 * null, so callers must handle null.
	 */
	public String refreshAccessToken(
			ConnectionConfig config,
			String refreshToken
	) {
		try {
			LoggerService.INSTANCE.trackPage("SfdcSoapConnection.refreshAccessToken");
			RestClient restClient = RestClient.INSTANCE;
			String body = "grant_type=refresh_token" + "&client_id="
					+ Dtils.urlEncode(LoginHandler.OAUTH_CLIENT_ID) +
					"&client_secret="
					+ RenrotixEncryption.INSTANCE.decrypt(LoginHandler.OAUTH_CLIENT_KEY) +
					"&refresh_token=" + refreshToken;

			String resp = restClient.httpPostUnchecked(config.getOrgType().isProductionLike() ? PROD_OAUTH_REFRESH_URL : SANDBOX_OAUTH_REFRESH_URL,
					Dtils.mapOf("Content-Type", "application/x-www-form-urlencoded"), body);
			RefreshTokenResponse respObj = JsonMapper.INSTANCE.toObject(resp, RefreshTokenResponse.class);
			return respObj.access_token;
		} catch (Exception e) { // eat error, just log
			logger.warn("Exception while refreshing the access token", e);
			return null;
		}
	}


	/**
	 * Builds the session from the identity URL fetched with the bearer token; the access token
	 * itself becomes the session id.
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

		// TimeZone.getAvailableIDs takes a raw offset in milliseconds and the first matching ID is
		// taken, so the chosen zone shares the offset but may not be the user's actual zone.
		List<String> tzIds = Arrays.asList(TimeZone.getAvailableIDs(idResp.getUtcOffset().intValue()));
		if (!tzIds.isEmpty()) {
			sfdcSession.setTimezoneId(tzIds.get(0));
		}

		sfdcSession.setSessionId(accessToken);

		OAuthIdResponseUrls urls = idResp.getUrls();
		// The identity URLs are templates containing "{version}", replaced with the effective
		// version, e.g. "58.0"; without a urls block all URL fields stay unset.
		if (urls != null) {
				sfdcSession.setMetadataUrl(StringUtils.replace(urls.getMetadata(), "{version}", version + ""));
				sfdcSession.setRestUrl(StringUtils.replace(urls.getRest(), "{version}", version + ""));
				sfdcSession.setPartnerUrl(StringUtils.replace(urls.getPartner(), "{version}", version + ""));
				sfdcSession.setServerUrl(StringUtils.substringBefore(sfdcSession.getRestUrl(), "/services"));
				sfdcSession.setInstanceId(
						StringUtils.substringBetween(sfdcSession.getServerUrl(), "https://", ".salesforce.com"));
				// Sandbox is inferred from an instance id starting with "cs"; a missing instance
				// id counts as not a sandbox.
				sfdcSession.setSandbox(sfdcSession.getInstanceId() != null && sfdcSession.getInstanceId().startsWith("cs"));
				sfdcSession.setApexUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/s/"));
				sfdcSession.setToolingSoapUrl(StringUtils.replace(sfdcSession.getPartnerUrl(), "/u/", "/T/"));
			sfdcSession.setToolingRestUrl(sfdcSession.getRestUrl() + "/tooling");
			}
		return sfdcSession;
	}

	/**
	 * Builds the authorize URL for the org type; redirect URI and state are appended as given, and
	 * login_hint is URL-encoded and added only for a non-blank username.
	 */
	private String createOauthRequestUrl(String username, OrgType orgType, String state, String redirectUrl) {
		String url = orgType.isProductionLike() ? PROD_OAUTH_URL : SANDBOX_OAUTH_URL;
		url += "?response_type=code&client_id=" + OAUTH_CLIENT_ID + "&redirect_uri=" + redirectUrl + "&state="
				+ state;
		if (StringUtils.isNotBlank(username)) {
			url += "&login_hint=" + Dtils.urlEncode(username);
		}
		return url;
	}

}
