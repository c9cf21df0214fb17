package com.raldefen.renrotix.internal.connection;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.OrgType;

import java.io.File;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 7: a credentials login through the program's LoginHandler reaches the org stand-in
 * (stubs/sfserver, answering as login.salesforce.com on port 443) and a wrong password is refused
 * with the program's invalid-credentials error. The pom runs setup.sh before the integration tests and
 * gives the JVM the stand-in's hosts file and trust store by argLine.
 */
class SalesforceLoginIT {

	private static final String USER = "admin@stub-org.example";
	private static Process server;

	@BeforeAll
	static void startOrg() throws Exception {
		String trustStore = System.getProperty("javax.net.ssl.trustStore", "target/sfserver/truststore.p12");
		String dir = new File(trustStore).getAbsoluteFile().getParent();
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/sfserver/run.sh", "443", dir).inheritIO();
		pb.environment().put("CP", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		server = pb.start();
		for (int i = 0; !answers(); i++) {
			assertTrue(i < 240 && server.isAlive(), "org stand-in did not start");
			Thread.sleep(500);
		}
	}

	private static boolean answers() {
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterAll
	static void stopOrg() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	void credentialsLoginGivesASessionOnTheOrgsServer() {
		var session = new LoginHandler().loginCredentials("stub org", USER, "Passw0rd!", OrgType.production, null);
		assertTrue(session.getSessionId() != null && session.getServerUrl().startsWith("https://stub-org.my.salesforce.com"),
				session.getServerUrl());
	}

	@Test
	void wrongPasswordIsInvalidCredentials() {
		assertThrows(InvalidCredentialsException.class, () -> new LoginHandler()
				.loginCredentials("stub org", USER, "wrong", OrgType.production, null));
	}
}
