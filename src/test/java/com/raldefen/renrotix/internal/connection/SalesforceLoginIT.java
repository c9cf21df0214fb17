package com.raldefen.renrotix.internal.connection;

import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.renrotix.internal.connection.model.OAuthInitResponse;
import com.raldefen.renrotix.ui.model.AuthType;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * A credentials login through the program's LoginHandler reaches the org stand-in
 * (stubs/sfserver, answering as login.salesforce.com on port 443) and a wrong password is refused
 * with the program's invalid-credentials error.
 */
class SalesforceLoginIT {

	private static final String USER = OrgStandIn.ADMIN;
	private static final String OPENING = "Opening OAuth authorize URL: ";

	@BeforeAll
	static void startOrg() throws Exception {
		OrgStandIn.start();
	}

	@Test
	void credentialsLoginGivesASessionOnTheOrgsServer() {
		var session = new LoginHandler().loginCredentials("stub org", USER, "Passw0rd!", OrgType.production, null);
		assertTrue(session.getSessionId() != null && session.getServerUrl().startsWith("https://stub-org.my.salesforce.com"),
				session.getServerUrl());
	}

	@Test
	void credentialsLoginUsesTheConnectionsApiVersion() {
		var session = new LoginHandler().loginCredentials("stub org", USER, "Passw0rd!", OrgType.production, "58.0");
		assertEquals(58.0, session.getVersion());
		assertTrue(session.getRestUrl().endsWith("/services/data/v58.0"), session.getRestUrl());
	}

	@Test
	void wrongPasswordIsInvalidCredentials() {
		assertThrows(InvalidCredentialsException.class, () -> new LoginHandler()
				.loginCredentials("stub org", USER, "wrong", OrgType.production, null));
	}

	/** Connecting a password connection with no password stored asks for it in the credentials dialog, then logs in. */
	@Test
	void connectingWithoutAStoredPasswordAsksForIt() throws Exception {
		OrgStandIn.begin();
		Connection conn = ConnectionService.INSTANCE.addConnection(new ConnectionConfig().setName("Asking Org").setUsername(USER)
				.setOrgType(OrgType.production));
		CompletableFuture<String> asked = ConnectionToolsIT.answer("Enter Salesforce Credentials for 'Asking Org'", s -> find(s, Text.class)
				.stream().filter(t -> (t.getStyle() & SWT.PASSWORD) != 0).findFirst().orElseThrow().setText(OrgStandIn.ADMIN_PASSWORD), "OK");
		OrgStandIn.offUi(() -> {
			try {
				new ConnectionLoginJob(conn).runInternal(new NullProgressMonitor(), true);
			} catch (ExceptionInInitializerError | NoClassDefFoundError e) {
				// the login's last step, opening the workspace project, needs the workbench (see OrgStandIn.login)
			}
		});
		assertTrue(asked.isDone() && conn.isConnected());
	}

	/** The quick Credentials connection asks for the login of the connection by the name it has till it is named, "New Connection". */
	@Test
	void quickCredentialsConnectionAsksForTheLoginOfANewConnection() throws Exception {
		OrgStandIn.begin();
		CompletableFuture<String> asked = ConnectionToolsIT.answer("Enter the connection credentials and click 'Ok'", s -> { }, "Cancel");
		ConnectionService.INSTANCE.addConnectionQuick(OrgType.production, AuthType.credentials);
		assertTrue(asked.join().contains("\nEnter Salesforce Credentials for 'New Connection'\n"), asked.join());
	}

	/**
	 * The connection dialog's Test/Authorize (PKCE, callback server, code exchange), then what
	 * its OK stores; the login uses the stored access token, and once the org revoked it, Reconnect the refresh token.
	 */
	@Test
	void oauthConnectionIsAuthorizedInTheBrowserThenLogsInWithItsTokens() throws Exception {
		OrgStandIn.begin();
		Display display = Display.getDefault();
		AtomicReference<Object> resp = new AtomicReference<>();
		CompletableFuture<String> browser = authorize(SalesforceLoginIT::logInInTheBrowser, resp);
		assertInstanceOf(OAuthInitResponse.class, resp.get(), () -> resp.get() + ", browser " + browser);
		assertTrue(browser.join().contains("Login successful"));
		OAuthStatusResponse status = ((OAuthInitResponse) resp.get()).getOauthStatus();
		assertEquals(USER, ((OAuthInitResponse) resp.get()).getLoginResponse().getUsername());

		ConnectionService service = ConnectionService.INSTANCE;
		ConnectionConfig config = new ConnectionConfig().setName("OAuth Org").setUsername(USER).setAuthType(AuthType.oauth);
		service.setAccessToken(config, status.getAccessToken());
		service.setRefreshToken(config, status.getRefreshToken());
		Connection conn = service.addConnection(config.setIdUrl(status.getIdUrl()).setOrgType(OrgType.production));
		// a login that falls back to the browser asks first: that question fails the test instead of waiting
		display.timerExec(20_000, () -> Stream.of(display.getShells()).filter(s -> s.getText().contains("Re-authorization")).forEach(Shell::close));
		OrgStandIn.login(conn);
		assertEquals(status.getAccessToken(), conn.getSfdcSession().getSessionId());

		http(URI.create("https://localhost/services/oauth2/revoke"), "token=" + status.getAccessToken());
		conn.relogin();
		String renewed = conn.getSfdcSession().getSessionId();
		assertTrue(!renewed.equals(status.getAccessToken()) && renewed.equals(service.getAccessToken(config)), renewed);
		assertEquals(status.getRefreshToken(), service.getRefreshToken(config));
		var sobjects = CompletableFuture.supplyAsync(() -> conn.getSobjects(true).getSobjects()); // API calls refuse the UI thread
		while (!sobjects.isDone()) {
			display.readAndDispatch();
		}
		assertFalse(sobjects.join().isEmpty());
	}

	/** The browser approves the authorize page of an earlier sign-in: its redirect, with that sign-in's state, logs nothing in. */
	@Test
	void oauthRedirectOfAnEarlierSignInIsRefused() throws Exception {
		OrgStandIn.begin();
		AtomicReference<Object> resp = new AtomicReference<>();
		authorize(url -> logInInTheBrowser(url.replaceFirst("state=[^&]*", "state=PRD1")), resp).join();
		assertInstanceOf(BusinessException.class, resp.get(), () -> String.valueOf(resp.get()));
	}

	/**
	 * The connection dialog's Test/Authorize, its result or failure given to resp. Headless, Utils.openUrl reaches
	 * no browser: the test's browser takes the URL the program logs as it opens it.
	 */
	private static CompletableFuture<String> authorize(Function<String, String> inTheBrowser, AtomicReference<Object> resp) {
		CompletableFuture<String> url = new CompletableFuture<String>().orTimeout(60, TimeUnit.SECONDS);
		Logger log = (Logger) LoggerFactory.getLogger(LoginHandler.class);
		AppenderBase<ILoggingEvent> opened = new AppenderBase<>() {
			@Override
			protected void append(ILoggingEvent e) {
				if (e.getFormattedMessage().startsWith(OPENING)) {
					url.complete(e.getFormattedMessage().substring(OPENING.length()));
				}
			}
		};
		opened.start();
		log.addAppender(opened);
		log.setLevel(Level.INFO);
		CompletableFuture<String> browser = url.thenApplyAsync(inTheBrowser);
		new ConnectionTestingJob(AuthType.oauth, false, null, null, OrgType.production, null, resp::set, resp::set).run(new NullProgressMonitor() {
			@Override
			public boolean isCanceled() {
				return browser.isCompletedExceptionally();
			}
		});
		log.detachAppender(opened);
		log.setLevel(null);
		return browser;
	}

	/** The user's browser: the org's login page for the program's authorize URL, then its redirect to the program. */
	private static String logInInTheBrowser(String authorizeUrl) {
		String form = "username=" + enc(USER) + "&password=" + enc(OrgStandIn.ADMIN_PASSWORD);
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(http(URI.create(authorizeUrl), null).body());
		while (hidden.find()) {
			form += "&" + hidden.group(1) + "=" + enc(hidden.group(2).replace("&amp;", "&"));
		}
		var approved = http(URI.create(authorizeUrl).resolve("/services/oauth2/authorize"), form);
		return http(URI.create(approved.headers().firstValue("Location").orElseThrow()), null).body();
	}

	private static HttpResponse<String> http(URI uri, String form) {
		var req = HttpRequest.newBuilder(uri);
		if (form != null) {
			req.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form));
		}
		try {
			return HttpClient.newHttpClient().send(req.build(), BodyHandlers.ofString());
		} catch (Exception e) {
			throw new CompletionException(e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
