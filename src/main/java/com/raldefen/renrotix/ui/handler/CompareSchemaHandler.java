/*
 * Guards the schema comparison command by showing an error when fewer than two connections are
 * configured.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.Utils;

public class CompareSchemaHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        // Zero or one connection fails the check; for example, a size of 1 satisfies 1 <= 1.
        if (ConnectionService.INSTANCE.getConnections().size() <= 1) {

            Utils.showError("Two Connections Required", "Compare Schema feature requires two Salesforce connections.");

        }

    }

}
