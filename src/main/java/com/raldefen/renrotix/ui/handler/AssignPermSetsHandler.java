/*
 * Looks up the current connection from ConnectionService when the command executes; handle takes a
 * connection and has no body.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;

public class AssignPermSetsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        Connection conn = ConnectionService.INSTANCE.getCurrentConnection();
    }

    public void handle(Connection conn) {
    }
}
