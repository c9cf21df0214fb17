/*
 * Shows the license through LicenseService each time the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.LicenseService;

public class ManageLicenseHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseService.INSTANCE.viewLicense();
    }

}
