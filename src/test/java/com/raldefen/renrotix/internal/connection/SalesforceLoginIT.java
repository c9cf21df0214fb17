package com.raldefen.renrotix.internal.connection;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.OrgType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 7: a credentials login through the program's LoginHandler reaches the org stand-in
 * (stubs/sfserver, answering as login.salesforce.com on port 443) and a wrong password is refused
 * with the program's invalid-credentials error.
 */
class SalesforceLoginIT {

	private static final String USER = OrgStandIn.ADMIN;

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
	void wrongPasswordIsInvalidCredentials() {
		assertThrows(InvalidCredentialsException.class, () -> new LoginHandler()
				.loginCredentials("stub org", USER, "wrong", OrgType.production, null));
	}
}
