package com.raldefen.renrotix.internal.dataaccounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataAccountType;
import com.raldefen.renrotix.internal.connection.OrgStandIn;

import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the Google tests share: the Google stand-in (stubs/google) answering as Google's hosts on
 * 127.0.0.2:443, started once per JVM like the org stand-in (the pom's setup.sh run puts those hosts
 * into the hosts file and certificate the JVM is given), the user's browser for the sign-in, and one
 * Google account authorized and saved in Data Accounts.
 */
public final class GoogleStandIn {

	public static final String EMAIL = "sheets.owner@example.com";
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/** The authorization urls the Google library prints for the user to open. */
	private static final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
	private static boolean started;
	private static DataAccount account;

	private GoogleStandIn() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// The library prints the url, then opens it with AWT's Desktop when there is one: here the
		// test is the browser, so AWT is headless and the printed line is taken instead.
		System.setProperty("java.awt.headless", "true");
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("  https://accounts.google.com/")) {
					opened.add(line.trim());
				} else {
					super.println(line);
				}
			}
		});
		OrgStandIn.startStandIn("stubs/google/run.sh", "127.0.0.2");
		started = true;
	}

	/**
	 * The account "Google Sheets" in Data Accounts, authorized once per JVM for EMAIL as the dialog's
	 * Authorize does it (the program's Google authorization with a local callback server), after
	 * OrgStandIn.begin() has set the workspace.
	 */
	public static synchronized DataAccount account() throws Exception {
		if (account == null) {
			start();
			DataAccount a = new DataAccount().setName("Google Sheets").setType(DataAccountType.google).setUsername(EMAIL);
			CompletableFuture<String> browser = signIn(EMAIL, "Sheets Owner");
			RenrotixGauthService.instance.oauthInit(a.getId(), new LocalServerReceiver());
			browser.join();
			DataAccountsService.instance.add(a);
			account = a;
		}
		return account;
	}

	/**
	 * The user's browser: opens the next authorization url the program gives, signs in there as
	 * email, then follows the redirect to the program's local callback; completes with its page.
	 */
	public static CompletableFuture<String> signIn(String email, String name) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				String url = opened.poll(60, TimeUnit.SECONDS);
				assertTrue(url != null, "no authorization url was opened");
				assertEquals(200, send(HttpRequest.newBuilder(URI.create(url))).statusCode());
				HttpResponse<String> signedIn = send(HttpRequest.newBuilder(URI.create(url))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString("email=" + enc(email) + "&name=" + enc(name))));
				assertEquals(302, signedIn.statusCode(), signedIn.body());
				return send(HttpRequest.newBuilder(URI.create(signedIn.headers().firstValue("Location").orElseThrow()))).body();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) {
		try {
			return HTTP.send(request.build(), BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A sheet's (tab's) values as the Sheets API reads them with the account's credential. */
	public static List<List<Object>> values(String url, String sheetName) throws Exception {
		return GsheetUtils.getSheetsApi(RenrotixGauthService.instance.getCredentials(account())).spreadsheets().values()
				.get(GsheetUtils.getSpreadsheetIdFromUrl(url), "'" + sheetName + "'").execute().getValues();
	}
}
