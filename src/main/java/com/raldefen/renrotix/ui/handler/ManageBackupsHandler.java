/*
 * Opens the backup management dialog only after LicenseLimits confirms backup and restore are
 * enabled; a throwing check stops it.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.sync.ManageBackupsDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class ManageBackupsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseLimits.instance.ensureBackupRestoreEnabled();
        new ManageBackupsDialog(Utils.getMainShell()).open();
    }

}
