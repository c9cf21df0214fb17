/*
 * Starts an update check job on request, first flagging in Application that this check was
 * triggered manually.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.update.CheckForUpdatesJob;
import com.raldefen.renrotix.ui.Application;

public class CheckForUpdatesHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        Application.MANUAL_UPDATE_TRIGGERED = true;
        new CheckForUpdatesJob(true).schedule();

    }

}
