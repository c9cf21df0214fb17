/*
 * Starts a manual installation through UpdateService when the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.update.UpdateService;

public class ManualInstallHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        UpdateService.INSTANCE.installManually();
    }

}
