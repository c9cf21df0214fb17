/*
 * Tests the licence service and the edition limits against a temporary workspace and a temporary
 * user home. Both directories are set once for the class, and tearDown puts them back, because
 * LicenseService.INSTANCE, LicenseLimits.instance and SettingsService.INSTANCE are singletons that
 * keep their state across tests and test classes in the same JVM. The tests cover four things: the
 * edition that applies when no licence is stored, a check by reflection that no limit gets tighter
 * in a higher edition, how RenrotixLicense answers from the fields of the UserLicense it wraps,
 * and a licence server process on a loopback port that refuses the check.
 */
package com.raldefen.renrotix.internal.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.license.common.license.LicenseType;
import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.renrotix.internal.license.limits.EditionLimits;
import com.raldefen.renrotix.internal.license.limits.EnterpriseEditionLimits;
import com.raldefen.renrotix.internal.license.limits.EssentialEditionLimits;
import com.raldefen.renrotix.internal.license.limits.FreeEditionLimits;
import com.raldefen.renrotix.internal.license.limits.LicenseLimitationException;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.license.limits.ProfessionalEditionLimits;
import com.raldefen.renrotix.internal.restclient.HttpException;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check with no licence stored: edition rules, the licence values the reminders read,
 * and a licence server that refuses.
 */
class LicenseServiceTest {

	@TempDir
	static Path workspace;
	@TempDir
	static Path home;
	/**
	 * The real user.home, kept so tearDown can restore it for the test classes that run later in
	 * this JVM.
	 */
	private static String userHome;
	/**
	 * The shared singleton, so a cached licence or edition carries over from one test to the next
	 * unless clearCache is called.
	 */
	private final LicenseService service = LicenseService.INSTANCE;

	@BeforeAll
	static void setUp() {
		// Set in @BeforeAll, so it is already in place before any test body touches the service.
		System.setProperty("renrotix.workspace", workspace.toString());
		// the installation id is kept in the user's home
		userHome = System.getProperty("user.home");
		// With user.home replaced, whatever the service writes to the home directory goes into the
		// temporary directory.
		System.setProperty("user.home", home.toString());
	}

	@AfterAll
	static void tearDown() {
		System.setProperty("user.home", userHome);
		// Removes the "enterprise" dev setting that the first test stores, so later classes do not
		// inherit it.
		SettingsService.INSTANCE.setProductEdition(null);
		// Drops anything the service cached under this test's settings, so the next user works it
		// out again.
		LicenseService.INSTANCE.clearCache();
	}

	@Test
	void withoutALicenceOnlyTheFreeEditionApplies() {
		// A fresh workspace has no licence file, so there is no licence to return.
		assertNull(service.getLicense());
		// a higher edition saved in the dev settings is not emulated without a licence for it
		SettingsService.INSTANCE.setProductEdition("enterprise");
		// Cleared after the setting changes, so getEdition is worked out again and does not return
		// a value cached earlier.
		service.clearCache();
		assertEquals(ProductEdition.free, service.getEdition());
		// With no licence, the only edition that can be emulated is free, keyed and named "free".
		assertEquals(Map.of("free", "free"), service.getEmulatableEditions());
		assertTrue(LicenseLimits.instance.getEditionLimits() instanceof FreeEditionLimits);
		assertFalse(LicenseLimits.instance.isPaid());

		// The free batch limit is 1: a batch count of 1 passes and 2 throws the message below.
		LicenseLimits.instance.ensureCanFetchNextBatches(1);
		LicenseLimitationException e = assertThrows(LicenseLimitationException.class,
				() -> LicenseLimits.instance.ensureCanFetchNextBatches(2));
		assertEquals("Renrotix Free edition allows maximum 1 batches to be fetched at a time. "
				+ "Please choose another batch size and try again.", e.getMessage());
		// The row limit falls between these two values: adding 24,999 rows is allowed and adding
		// 25,000 is refused.
		LicenseLimits.instance.ensureCanAddMoreRowsToSoqlDataGrid(24_999);
		assertThrows(LicenseLimitationException.class, () -> LicenseLimits.instance.ensureCanAddMoreRowsToSoqlDataGrid(25_000));
		// DML statements and the metadata DB are both off in the free edition.
		assertThrows(LicenseLimitationException.class, () -> LicenseLimits.instance.ensureDmlStatementsEnabled());
		assertThrows(LicenseLimitationException.class, () -> LicenseLimits.instance.ensureSupportsMetadataDb());
	}

	@Test
	void everyEditionAllowsAtLeastWhatTheOneBelowAllows() throws Exception {
		// Listed from lowest to highest, since the loop compares each edition with the one before
		// it.
		List<EditionLimits> editions = List.of(new FreeEditionLimits(), new EssentialEditionLimits(),
				new ProfessionalEditionLimits(), new EnterpriseEditionLimits());
		// Every public method of EditionLimits is called with no arguments. Each one must
		// therefore take no parameters and return an Integer or a Boolean, or the call or the cast
		// below fails.
		for (Method limit : EditionLimits.class.getMethods()) {
			for (int i = 1; i < editions.size(); i++) {
				Object lower = limit.invoke(editions.get(i - 1)), higher = limit.invoke(editions.get(i));
				// An Integer limit must not fall, so 5 then 3 fails. A Boolean limit may only turn
				// on: for lower=true and higher=false, !true || false is false, so the check
				// fails.
				boolean raised = lower instanceof Integer ? (Integer) lower <= (Integer) higher : !(Boolean) lower || (Boolean) higher;
				// On failure, the message names the limit and the higher edition that broke the
				// rule.
				assertTrue(raised, limit.getName() + " of " + editions.get(i).getClass().getSimpleName());
			}
		}
	}

	@Test
	void licenceValuesTheRemindersAndVerificationRead() {
		// The test changes this UserLicense after wrapping it and expects the answers from trial
		// to follow each change.
		UserLicense userLicense = new UserLicense();
		userLicense.licenseType = LicenseType.trial;
		userLicense.endAt = ZonedDateTime.now().plusDays(7);
		RenrotixLicense trial = new RenrotixLicense(userLicense);
		assertTrue(trial.isTrial());
		assertFalse(trial.isFree());
		// An end date seven days from now counts as 7 days to expiry.
		assertEquals(7, trial.getExpiryDays());
		assertFalse(trial.isExpired());
		// no verify date means verification is due now
		assertTrue(trial.isNeedsVerification());
		assertTrue(trial.isNeedsVerificationWithGrace());

		// One day ahead gives 1, the smallest positive count.
		userLicense.endAt = ZonedDateTime.now().plusDays(1);
		assertEquals(1, trial.getExpiryDays());
		// End date passed but grace end still ahead: expired, yet not expired after grace. Verify
		// date passed but verify grace ahead: verification is needed, but not yet with grace.
		userLicense.endAt = ZonedDateTime.now().minusDays(1);
		userLicense.endAtWithGrace = ZonedDateTime.now().plusDays(3);
		userLicense.verifyAt = ZonedDateTime.now().minusDays(1);
		userLicense.verifyAtWithGrace = ZonedDateTime.now().plusDays(3);
		assertTrue(trial.isExpired());
		assertFalse(trial.isExpredAfterGrace());
		assertTrue(trial.isNeedsVerification());
		assertFalse(trial.isNeedsVerificationWithGrace());

		// A subscription with no end date whose one product is stored as Product.realforce at the
		// professional edition.
		UserLicense legacy = new UserLicense();
		legacy.licenseType = LicenseType.subscription;
		LicensedProduct product = new LicensedProduct();
		product.product = Product.realforce;
		product.edition = ProductEdition.professional;
		legacy.products.add(product);
		RenrotixLicense subscription = new RenrotixLicense(legacy);
		// Without an end date, the days to expiry are Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, subscription.getExpiryDays());
		// The product stored as realforce is reported as renrotix.
		assertEquals(Product.renrotix, subscription.getProducts().get(0).product);
		// A UserLicense with no fields set counts as free.
		assertTrue(new RenrotixLicense(new UserLicense()).isFree());
	}

	@Test
	void refusedLicenceFetchLeavesNoLicence() throws Exception {
		// Binding port 0 on loopback lets the OS pick a free port. The socket is closed at once so
		// the child process can bind the same number.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// Runs the LicenseServer.java source file with the JDK's own java launcher, passing the
		// port. The relative path resolves against the test's working directory. Stderr is merged
		// into stdout, so a single reader drains all of the child's output.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/licenseserver/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// Reads until a line starts with "Refusing", which the server prints once it is
			// listening. A null line means the process ended first.
			while ((line = out.readLine()) != null && !line.startsWith("Refusing")) {
				// compiler output, if any
			}
			assertTrue(line != null, "the licence server stand-in did not start");
			// The base URL is set only after the server is ready, and it is cleared in the finally
			// block.
			System.setProperty("renrotix.licenseServerBaseUrl", "http://localhost:" + port);

			// A 403 from the check endpoint surfaces as an HttpException that carries the status,
			// the URL and the message.
			HttpException e = assertThrows(HttpException.class, () -> service.initLicenseFromServer());
			assertEquals(403, e.getStatus());
			assertTrue(e.isForbidden());
			// The request goes to the v2.0 licence check path on that port, with a query string.
			assertTrue(e.getUrl().startsWith("http://localhost:" + port + "/api/v2.0/license/check?"), e.getUrl());
			assertTrue(e.getMessage().contains("grants no licence"), e.getMessage());
			// The refusal leaves no licence in memory and no licence file on disk, so the service
			// stays in the free edition.
			assertNull(service.getLicense());
			assertFalse(new File(WorkspaceManager.INSTANCE.getLicenseFile()).exists());
			assertTrue(service.isFree());
		} finally {
			// The property is cleared, and the process is stopped and waited for, even when an
			// assertion fails.
			System.clearProperty("renrotix.licenseServerBaseUrl");
			server.destroy();
			server.waitFor();
		}
	}
}
