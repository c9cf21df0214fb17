/*
 * Disconnects whichever connection ConnectionService reports as current. When there is no current
 * connection, the command does nothing.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;

public class DisconnectHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        Connection connection = ConnectionService.INSTANCE.getCurrentConnection();

        if (connection != null) {
            connection.disconnect();
        }

    }

}
