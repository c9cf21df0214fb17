/*
 * Adds a quick connection for a production org using OAuth authentication, once the license allows
 * another connection.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.ui.model.AuthType;

public class NewQuickProdOAuthConnectionHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		// Checked before the add, so a raising limit check creates no connection.
		LicenseLimits.instance.ensureCanAddNewConnection();
		
		ConnectionService.INSTANCE.addConnectionQuick(OrgType.production, AuthType.oauth);
	}

}
