/*
 * Asks the user to confirm, then cleans up logs through ActionsManager. Declining the question
 * leaves the logs untouched and does nothing else.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;

public class CleanupLogsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        if (Utils.openQuestion("Cleanup Logs?",
                "Are you sure you want to cleanup logs? Please note that it is suggested you restart Renrotix after cleaning up.")) {

            ActionsManager.instance.cleanupLogs();
        }
    }

}
