/*
 * A ConnectorConfig whose tooling and partner endpoint verification hooks have empty bodies, so
 * neither check ever rejects the configured endpoint.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

public class RenrotixConnectorConfig extends ConnectorConfig {

	@Override
	public void verifyToolingEndpoint() throws ConnectionException {
		
	}

	@Override
	public void verifyPartnerEndpoint() throws ConnectionException {
		
	}

}
