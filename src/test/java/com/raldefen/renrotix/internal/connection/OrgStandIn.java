package com.raldefen.renrotix.internal.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.masterpassword.MasterPasswordService;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * What the org integration tests share: the org stand-in (stubs/sfserver) answering as
 * login.salesforce.com on port 443, started once per JVM (the pom runs setup.sh before the integration
 * tests and gives the JVM its hosts file and trust store), and a program started behind the licence
 * check with one password connection to it, made and logged in through ConnectionService.
 */
public final class OrgStandIn {

	public static final String ADMIN = "admin@stub-org.example";
	public static final String ADMIN_PASSWORD = "Passw0rd!";

	private OrgStandIn() {
	}

	public static synchronized void start() throws Exception {
		if (!answers("127.0.0.1")) {
			startStandIn("stubs/sfserver/run.sh", "127.0.0.1");
		}
	}

	/**
	 * Starts a stand-in's run.sh on port 443 with the certificates the pom made beside the JVM's trust
	 * store, stopped when the JVM ends, and waits until it answers on its address.
	 */
	public static void startStandIn(String script, String address) throws Exception {
		String trustStore = System.getProperty("javax.net.ssl.trustStore", "target/sfserver/truststore.p12");
		String dir = new File(trustStore).getAbsoluteFile().getParent();
		ProcessBuilder pb = new ProcessBuilder("bash", script, "443", dir).inheritIO();
		pb.environment().put("CP", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		Process server = pb.start();
		// waited for, so that the next test JVM finds port 443 free and starts its own
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.destroy();
			try {
				server.waitFor();
			} catch (InterruptedException e) {
			}
		}));
		for (int i = 0; !answers(address); i++) {
			assertTrue(i < 240 && server.isAlive(), script + " did not start");
			Thread.sleep(500);
		}
	}

	private static boolean answers(String address) {
		try (Socket s = new Socket(address, 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The stand-in running, a workspace of its own (not a test's @TempDir: the program's background
	 * writers may still write into it when a class ends), the enterprise edition in memory and a
	 * master password set as its dialog sets it.
	 */
	public static void begin() throws Exception {
		start();
		System.setProperty("renrotix.workspace", Files.createTempDirectory("renrotix-org-").toString());
		LicenseService.INSTANCE.setEdition(ProductEdition.enterprise);
		MasterPasswordService.INSTANCE.setNewMasterPassword("test master password");
	}

	/**
	 * begin(), then a saved connection with the admin's password, logged in.
	 */
	public static Connection connect(String name) throws Exception {
		begin();
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(name);
		if (conn == null) {
			conn = ConnectionService.INSTANCE.addConnection(
					new ConnectionConfig().setName(name).setUsername(ADMIN).setOrgType(OrgType.production));
		}
		ConnectionService.INSTANCE.setPassword(conn, ADMIN_PASSWORD);
		login(conn);
		return conn;
	}

	/**
	 * The login's last step opens the connection's project in the Eclipse workspace, which only the
	 * workbench starts; outside it that step fails after the connection is made.
	 */
	public static void login(Connection conn) {
		try {
			conn.login(new NullProgressMonitor());
		} catch (ExceptionInInitializerError | NoClassDefFoundError e) {
			assertTrue(String.valueOf(e.getCause() != null ? e.getCause() : e).contains("Workspace") || e instanceof NoClassDefFoundError, e.toString());
		}
		assertTrue(conn.isConnected(), "not connected");
	}

	/** Runs an org call off the UI thread, where the program refuses them, as its jobs do. */
	public static <T> T offUi(Supplier<T> call) {
		CompletableFuture<T> future = CompletableFuture.supplyAsync(call);
		HeadlessParts.waitFor(future::isDone);
		return future.join();
	}

	public static void offUi(Runnable call) {
		offUi(() -> {
			call.run();
			return null;
		});
	}
}
